package com.elvovia.noah.entities.store;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/** This class handles a transaction log for the VirtualDisk. Each transaction (update) uses
 * a log to record the contents of the areas of the file before they are updated (the
 * "before image"). If the transaction is rolled back, that data is used to restore the
 * file to the state it was in when the transaction was started.
 * <p>
 * If the transaction is committed, the log is deactivated and made available for reuse by
 * another transaction.
 * <p>
 * The log file starts with the 8-byte transaction UID (-1 when the log is not in use),
 * followed by records of the form <startpos> <endpos> <bytes>.
 */
public class VirtualDiskLog {
  /**
   * Message of the IOException thrown by log when a record would not fit.
   */
  public static final String LOG_FILE_IS_FULL = "noah.vdisk.log.isFull";
  /*########################################## Members ##########################################################*/
  /** The filename of the file we are modeling. */
  File fileSpec;
  /** The transaction unique ID we associate to this log file. */
  protected long transactionUID;
  /** Our "file". */
  RandomAccessFile file;
  /** Channel to our file */
  protected FileChannel fileChannel;
  /** Our data buffer (mapped to the file channel). */
  protected MappedByteBuffer buffer;
  /** The total logical size of the log. */
  protected long size;

  /*########################################## Methods ###########################################################*/
  protected VirtualDiskLog() {
  }

  /**
   * (Re)load the specified existing log file.
   * @param name the log file
   */
  public VirtualDiskLog(File name) throws IOException {
    fileSpec = name;
    // An empty file is not mapped: size is 0 and the UID -1, and findLogsAndRepair treats such a
    // log as broken and deletes it.
    if (name.length() > 0) {
      // Open/create our file and map the whole thing.
      file = new RandomAccessFile(name, "rw");
      fileChannel = file.getChannel();
      size = fileChannel.size();
      buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);
      // This relative read leaves the position at 8, the first record slot.
      transactionUID = buffer.getLong();
    } else {
      file = null;
      fileChannel = null;
      size = 0;
      buffer = null;
      transactionUID = -1;
    }
  }

  /** Return the size of the log; 0 if the file was empty.
   *
   * @return the logical size of the file.
   */
  public long getSize() {
    return size;
  }

  /** Create a new log file of size <len>. */
  public VirtualDiskLog(File fileSpec, long len) throws IOException {
    this.fileSpec = fileSpec;
    // Open/create our file and map the whole thing.
    file = new RandomAccessFile(fileSpec, "rw");
    fileChannel = file.getChannel();
    size = len;
    // Mapping beyond the current file length extends the file to len bytes.
    buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, len);
    transactionUID = -1;
    // A new log starts inactive (-1), so a stop before activate leaves nothing to restore.
    buffer.putLong(transactionUID);
  }

  /** Log the specific address range <startAt> to <endAt>. Buffer provide the data. Note that
   * this buffer might be a direct-buffer or it might be a mirror-buffer onto the "real" table file.
   * Either way, the data to be logged will be copied.
   * <p>
   * This method will add a new record into the log; if it does not fit, an IOException is thrown.
   *
   * @param startAt
   * @param endAt
   * @param buffer
   * @throws IOException
   */
  public void log(int startAt, int endAt, ByteBuffer buffer) throws IOException {
    // make certain we can fit (else abort).
    int nBytes = 8 + buffer.remaining();
    // Example: size 4096, position 4084 and a 4-byte value need 12 bytes. Since 4096 >= 4096 the
    // record is refused and the log stays unchanged, so the last byte is never used.
    if ((this.buffer.position() + nBytes) >= size) throw new IOException(LOG_FILE_IS_FULL);
    // than copy out the bytes.
    this.buffer.putInt(startAt);
    this.buffer.putInt(endAt);
    // This consumes the source, whose position ends at its limit.
    this.buffer.put(buffer);
    // caller can free the buffer at this time ; it isn't needed.
  }

  /** Flush the current contents of the log file to disk. */
  public void flush() throws IOException {
    this.buffer.force();
  }

  /** Close this log -- we won't use it anymore. */
  public void close() throws IOException {
    if (buffer != null) {
      // Mark the log as not in use.
      deactivate();
    }
    fileChannel.force(true);
    fileChannel.close();
    file.close();
    fileChannel = null;
    file = null;
    buffer = null;
    // The log file is removed when the JVM exits.
    fileSpec.deleteOnExit();
  }

  /** Deactivate is how we make the log usable by others ; the fact that the file
   * holds no (valid) before-images means that it can safely be reused by another
   * operation. The way we do this is to put an entry transactionUID in the first
   * 8 bytes of the log : if that transactionUID is >-1, then the log is still active,
   * and any opening of the log will have this transaction set to that "active".
   * If the transactionUID is -1, then we can reuse this log.
   *
   * <p> This code also explicitly "resets" the log information itself (setting location
   * at 8 afterward).
   *
   * @throws IOException
   */
  public void deactivate() throws IOException {
    // Only the 8-byte header is rewritten. Older records stay in the file, and the position is
    // left at 8.
    buffer.position(0);
    transactionUID = -1;
    buffer.putLong(transactionUID);
  }

  /** Activate is called when a transaction wants to start using this log ; it needs to
   * record the uid using this log (records are then written starting at byte 8).
   * @param transactionUID the Transaction id
   * @throws IOException
   */
  public void activate(long transactionUID) throws IOException {
    // Records of the new transaction overwrite from byte 8 on.
    buffer.position(0);
    this.transactionUID = transactionUID;
    buffer.putLong(transactionUID);
  }

  /** Return the transaction uid for this transaction. */
  public long getTransactionUID() {
    return transactionUID;
  }

  /** Get the fileSpec for this log. */
  public File getFileSpec() {
    return fileSpec;
  }
}
