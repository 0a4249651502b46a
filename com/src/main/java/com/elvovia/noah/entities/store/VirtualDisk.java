package com.elvovia.noah.entities.store;

import com.elvovia.noah.common.tools.NoahFileTools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;

/** Abstraction for a virtual disk. A virtual disk lets a set of updates to a
 * file be performed under a transaction ID and then either "committed", or
 * "rolled back" so that the original file contents are unchanged.
 * 
 * The file is treated as an array of bytes. Before a range of bytes is changed,
 * its current contents (the "before image") are written to a log file that
 * belongs to the transaction. On rollback, or when active logs are found at
 * startup, the before images are written back into the file. There is no
 * checking as to whether any particular byte is in two active transactions.
 */
public class VirtualDisk {
  /**
   * Capacity of the direct buffer in VirtualDiskDirect. There, a single get, a single put or a
   * single logged range may span at most 131072 bytes.
   */
  public static final int MAX_BLOCK_SIZE = 128 * 1024;
  /** The filename of the file we are modeling. */
  File fileSpec;
  /** The mode of operation. */
  int mode;
  /** Our "file" */
  RandomAccessFile file;
  /** Channel to our file */
  protected FileChannel fileChannel;
  /** Our data buffer. */
  MappedByteBuffer buffer;
  /** Active log files. */
  LinkedHashMap<Long, VirtualDiskLog> activeLogs;
  /** Available log files (not in use). */
  ArrayList<VirtualDiskLog> availableLogs;
  /** The size to make each physical log file. */
  long physicalLogSize;
  /** Count of allocated log files. */
  int logCount;
  /**
   * When set we force the data buffer and the file to disk on each commit and
   * rollback, and log flushes are performed.
   */
  boolean maxReliability;

  public static VirtualDisk create(File vdiskFileSpec, long vdiskLen, int logBlkLen) throws IOException {
    // make vdisk of correct size.
    RandomAccessFile raf = new RandomAccessFile(vdiskFileSpec, "rw");
    // A length of zero or less leaves the file as it is, so an existing vdisk can be reopened
    // through create without changing its size.
    try {
      if (vdiskLen > 0) NoahFileTools.growFileUsingSeek(raf, vdiskLen);
    } finally {
      raf.close();
    }
    // then open it.
    return new VirtualDisk(vdiskFileSpec, logBlkLen);
  }

  protected VirtualDisk() {
  }
  /**
   * Open the virtual disk file, map it into memory and repair it from any
   * transaction logs that were left active.
   */
  public VirtualDisk(File vdiskFileSpec, int logBlkLen) throws IOException {
    fileSpec = vdiskFileSpec;
    // Open/create our file and map the whole thing.
    file = new RandomAccessFile(vdiskFileSpec, "rw");
    boolean opened = false;
    try {
      fileChannel = file.getChannel();
      // Now map in our file then load it into memory.
      buffer = mapFile();
      // Now, we need to get and initialize all of the transaction blocks.
      // This deals with any transactions that have not been appropriately "resolved"
      // before this machine was brought up.
      maxReliability = false;
      physicalLogSize = logBlkLen;
      // Must run after mapFile, because restoreLog writes the before images into buffer, which is
      // null until the file is mapped.
      findLogsAndRepair();
      opened = true;
    } finally {
      // If mapping or repair fails, the file and its channel are released before the exception
      // propagates.
      if (!opened) file.close();
    }
  }

  /** Map our whole file read/write and load it into memory. */
  protected MappedByteBuffer mapFile() {
    try {
      // The whole current file length is mapped once, so the vdisk cannot grow afterwards.
      // Positions at or past that length fail with an index exception. FileChannel.map also
      // refuses sizes above Integer.MAX_VALUE.
      MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, fileChannel.size());
      buffer.load();
      return buffer;
    } catch (Exception e) {
      // Mapping failures are rethrown unchecked, so the constructor fails before any repair runs.
      throw new RuntimeException(e);
    }
  }
  /** This is to create a variant of VirtualDiskLog if we choose "direct" mode. */
  protected VirtualDiskLog createLog(String name) throws IOException {
    return new VirtualDiskLog(new File(name));
  }
  /** This is to create a variant of VirtualDiskLog if we choose "direct" mode. */
  protected VirtualDiskLog createLog(File file, long logBlkLen) throws IOException {
    return new VirtualDiskLog(file, logBlkLen);
  }

  /**
   * Scan for all log files for this VirtualDisk and get them into our pool.
   * Log files are not removed -- we reuse them. Each log keeps its activation
   * status (the transaction UID in its header), which tells us whether it was
   * in use.
   * <p>
   * Logs that cannot be opened or are empty are deleted. If any of the logs are
   * marked as active when we find them, that means that some transaction is
   * pending; so we roll that transaction back.
   * @throws IOException
   */
  protected void findLogsAndRepair() throws IOException {
    // Both collections are rebuilt here, so after opening no log is active and every usable log is
    // available.
    activeLogs = new LinkedHashMap<Long, VirtualDiskLog>();
    availableLogs = new ArrayList<VirtualDiskLog>();
    // Get the filenames of all logs for this file.
    String[] logNames = getLogFileNames(fileSpec);
    // File.list returns null when the directory cannot be read; the disk then opens with no logs.
    if (logNames == null) return;
    // logCount counts every matching name, including those deleted below, and getLog uses it to
    // number the log files it creates later.
    logCount = logNames.length;
    if (logCount == 0) return;
    // Remove any "broken" logs.
    String prefix = fileSpec.getParent() + System.getProperty("file.separator");
    VirtualDiskLog[] logs = new VirtualDiskLog[logCount];
    for (int i = 0; i < logCount; i++) {
      String fname = prefix + logNames[i];
      boolean ok = false;
      try {
        logs[i] = createLog(fname);
        // A log whose file is empty has size 0 and is treated like one that failed to open.
        ok = logs[i].getSize() > 0;
      } catch (Exception e) {
      }
      if (!ok) {
        try {
          if (logs[i] != null) logs[i].close();
        } catch (Exception e) {
        }
        logs[i] = null;
        // The result of delete is ignored; a broken log that cannot be deleted is simply left out
        // of the pool.
        new File(fname).delete();
      }
    }
    // Sort logs by their transaction UID.
    Arrays.sort(logs, new Comparator<VirtualDiskLog>() {
      public boolean equals(Object o) {
        return false;
      }

      public int compare(VirtualDiskLog o1, VirtualDiskLog o2) {
        // Null slots (deleted logs) sort with UID -1, alongside inactive logs and ahead of every
        // active log. Active logs are therefore restored in ascending UID order.
        long t1 = o1 != null ? o1.getTransactionUID() : -1;
        long t2 = o2 != null ? o2.getTransactionUID() : -1;
        return t1 > t2 ? 1 : (t1 < t2 ? -1 : 0);
      }
    });
    // get the logs into our list.
    for (int i = 0; i < logCount; i++) {
      VirtualDiskLog log = logs[i];
      if (log == null) continue;
      // A UID of 0 or more in the header marks a transaction that neither committed nor rolled
      // back. Its before images are put back before the log is reused.
      if (log.getTransactionUID() >= 0) {
        restoreLog(buffer, log);
        log.deactivate();
      }
      availableLogs.add(log);
    }
  }

  /** Get the fileSpec for this table's main data file. */
  public File getFileSpec() {
    return fileSpec;
  }

  /**
   * Return all the File specs for all the logs of this file, active ones first.
   * These File specs should not be changed.
   */
  public File[] getLogFileSpecs() {
    // Active logs come first, in the order their transactions first wrote; available logs follow.
    ArrayList<File> files = new ArrayList<File>();
    for (VirtualDiskLog log : activeLogs.values()) {
      files.add(log.getFileSpec());
    }
    for (VirtualDiskLog log : availableLogs) {
      files.add(log.getFileSpec());
    }
    File[] results = new File[files.size()];
    for (int i = 0, z = results.length; i < z; i++) {
      results[i] = files.get(i);
    }
    return results;
  }

  /*########################################## Operations to Get ##############################################*/
  /** Get a byte. */
  public byte get(int pos) {
    return buffer.get(pos);
  }

  /** Get dest.length bytes into dest. */
  public VirtualDisk get(int pos, byte[] dest) {
    // The relative get methods move the shared buffer's position. The single-value getters use
    // absolute indexes and leave it alone.
    buffer.position(pos);
    buffer.get(dest, 0, dest.length);
    return this;
  }

  /** Get len bytes into the given range of the array. */
  public VirtualDisk get(int pos, byte[] dest, int start, int len) {
    buffer.position(pos);
    buffer.get(dest, start, len);
    return this;
  }

  /** Get a series of bytes matching the ByteBuffer. */
  public VirtualDisk get(int pos, ByteBuffer dest) {
    buffer.position(pos);
    // limit the copy to what dest can take.
    buffer.limit(pos + dest.remaining());
    dest.put(buffer);
    // restore limit
    buffer.limit(buffer.capacity());
    return this;
  }

  /** Get a FLAT char. */
  public char getChar(int pos) {
    // Mapped buffers are big-endian by default, the same order VirtualDiskDirect uses, so both
    // classes read the same bytes as the same values.
    return buffer.getChar(pos);
  }

  /** Get a FLAT double. */
  public double getDouble(int pos) {
    return buffer.getDouble(pos);
  }

  /** Get a FLAT float. */
  public float getFloat(int pos) {
    return buffer.getFloat(pos);
  }

  /** Get a FLAT int. */
  public int getInt(int pos) {
    return buffer.getInt(pos);
  }

  /** Get a FLAT long. */
  public long getLong(int pos) {
    return buffer.getLong(pos);
  }

  /** Get a FLAT short. */
  public short getShort(int pos) {
    return buffer.getShort(pos);
  }

  /*########################################## Operations to Put ##############################################*/
  /** Put a byte. */
  public VirtualDisk put(long transactionUID, int pos, byte val) throws IOException {
    // The before image must be logged before the byte changes. If the log is full, the IOException
    // leaves the file untouched.
    markDirty(transactionUID, buffer, pos, pos + 1);
    buffer.put(pos, val);
    return this;
  }

  /** Put a series of bytes. */
  public VirtualDisk put(long transactionUID, int pos, byte[] src) throws IOException {
    // Dispatches to the five-argument put, so a subclass overriding that one also covers this
    // call.
    return put(transactionUID, pos, src, 0, src.length);
  }

  /** Put a range of bytes to the file. */
  public VirtualDisk put(long transactionUID, int pos, byte[] src, int start, int len) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + len);
    buffer.position(pos);
    buffer.put(src, start, len);
    return this;
  }

  /** Put a series of bytes contained in the provided ByteBuffer. */
  public VirtualDisk put(long transactionUID, int pos, ByteBuffer src) throws IOException {
    // src.remaining() is read here, before buffer.put consumes src.
    markDirty(transactionUID, buffer, pos, pos + src.remaining());
    buffer.position(pos);
    buffer.put(src);
    return this;
  }

  /** Write a FLAT char to the file. */
  public VirtualDisk putChar(long transactionUID, int pos, char val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 2);
    buffer.putChar(pos, val);
    return this;
  }

  /** Write a FLAT double to the file. */
  public VirtualDisk putDouble(long transactionUID, int pos, double val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 8);
    buffer.putDouble(pos, val);
    return this;
  }

  /** Write a FLAT float to the file. */
  public VirtualDisk putFloat(long transactionUID, int pos, float val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 4);
    buffer.putFloat(pos, val);
    return this;
  }

  /** Write a FLAT int to the file. */
  public VirtualDisk putInt(long transactionUID, int pos, int val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 4);
    buffer.putInt(pos, val);
    return this;
  }

  /** Write a FLAT long to the file. */
  public VirtualDisk putLong(long transactionUID, int pos, long val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 8);
    buffer.putLong(pos, val);
    return this;
  }

  /** Put a FLAT short. */
  public VirtualDisk putShort(long transactionUID, int pos, short val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 2);
    buffer.putShort(pos, val);
    return this;
  }

  /** Mark the area we are about to change so we can undo it on rollback.
   * @param transactionUID the transaction making the change.
   * @param buffer the buffer being changed.
   * @param startAt the start location of the changed buffer.
   * @param endAt the end location (+1) of the changed buffer.
   */
  protected void markDirty(long transactionUID, MappedByteBuffer buffer, int startAt, int endAt) throws IOException {
    VirtualDiskLog log = getLog(transactionUID);
    // The slice covers startAt to endAt, e.g. 40 to 48 for a long at 40. log copies those 8 bytes,
    // so the log holds the old contents.
    buffer.position(startAt);
    buffer.limit(endAt);
    log.log(startAt, endAt, buffer.slice());
    // The limit goes back to capacity so that later positions past endAt stay valid.
    buffer.limit(buffer.capacity());
  }

  /** Get the transaction log for this specific transaction ID.  */
  protected VirtualDiskLog getLog(long transactionUID) throws IOException {
    Long no = new Long(transactionUID);
    // Each transaction UID owns at most one active log, and later writes append to it.
    VirtualDiskLog log = activeLogs.get(no);
    if (log == null) {
      String extension = ".";
      if (availableLogs.size() > 0) {
        // The most recently freed log is reused first.
        log = availableLogs.remove(availableLogs.size() - 1);
        log.activate(transactionUID);
      } else {
        // add a new file, adjust logs in set.
        while (new File(fileSpec.getAbsolutePath() + "." + logCount + ".log").exists()) logCount++;
        extension += logCount + ".log";
        logCount++;
        // Example: for /d/t.vd with logCount 2 the new log is /d/t.vd.2.log, a name
        // getLogFileNames matches on the next open. Its size is the logBlkLen given to the
        // constructor.
        log = createLog(new File(fileSpec.getAbsolutePath() + extension), physicalLogSize);
        log.activate(transactionUID);
      }
      activeLogs.put(no, log);
    }
    return log;
  }
  /* ---------------------------------------------------------------------------- */

  /** Set the flag to indicate whether commits are done with full durability (the
   * dirty pages are immediately written to the disk file) or with minimum durability,
   * where the pages are left for the system to write out later. */
  public void setMaxReliability(boolean tf) {
    maxReliability = tf;
  }

  /** Return the flag that indicates our durability state. */
  public boolean getMaxReliability() {
    return maxReliability;
  }
  /* ---------------------------------------------------------------------------- */

  public void flushLog(long transactionUID) throws IOException {
    // Without maxReliability, log data is left for the system to write out. Unknown UIDs are
    // ignored.
    if (!maxReliability) return;
    VirtualDiskLog log = activeLogs.get(transactionUID);
    if (log != null) log.flush();
  }
  /* ---------------------------------------------------------------------------- */

  public void commit(long transactionUID) throws IOException {
    Long no = new Long(transactionUID);
    VirtualDiskLog log = activeLogs.get(no);
    // An unknown UID is a no-op, for commit and rollback alike.
    if (log != null) {
      // Data is forced before the log is deactivated. If the process stops in between, the log is
      // still active and startup rolls the transaction back.
      if (maxReliability) {
        // buffer is null in VirtualDiskDirect, which writes through the channel instead.
        if (buffer != null) buffer.force();
        fileChannel.force(true);
      }
      log.deactivate();
      activeLogs.remove(no);
      availableLogs.add(log);
    }
  }
  /* ---------------------------------------------------------------------------- */

  public void rollback(long transactionUID) throws IOException {
    Long no = new Long(transactionUID);
    VirtualDiskLog log = activeLogs.get(no);
    if (log != null) {
      // Restore and force both happen before deactivate. A stop before the header is cleared makes
      // startup restore the same before images again.
      restoreLog(buffer, log);
      if (maxReliability) {
        // force changes to disk.
        if (buffer != null) buffer.force();
        fileChannel.force(true);
      }
      log.deactivate();
      activeLogs.remove(no);
      availableLogs.add(log);
    }
  }

  /** Undo all the changes done by this transaction. This reads in the log, writing
   * that info back to where it came from.
   * @param buffer the buffer to restore into.
   * @param log the transaction log to read.
   */
  protected void restoreLog(MappedByteBuffer buffer, VirtualDiskLog log) throws IOException {
    int start, end;
    log.buffer.position(0);
    // Skips the 8-byte transaction UID header; records start at byte 8.
    log.buffer.getLong() ;
    ArrayList<int[]> records = new ArrayList<int[]>();
    while (true) {
      // Get the start & end of the next chunk.
      try {
        start = log.buffer.getInt();
        end = log.buffer.getInt();
      } catch (BufferUnderflowException z) {
        // the end.
        break;
      }
      int len = end - start;
      // Reading ends at the first pair whose end is not above its start (unwritten zero bytes read
      // as 0 and 0), or whose length exceeds the log.
      if (len <= 0 || len > log.buffer.capacity()) break;
      records.add(new int[] {start, len, log.buffer.position()});
      log.buffer.position(log.buffer.position() + len);
    }
    // Records are applied newest first, so the oldest before image of a position is written last.
    for (int i = records.size() - 1; i >= 0; i--) {
      int[] r = records.get(i);
      // copy len bytes from log to buffer.
      int oldlimit = log.buffer.limit();
      // Narrowing the log's limit makes put copy exactly len bytes.
      log.buffer.limit(r[2] + r[1]);
      log.buffer.position(r[2]);
      buffer.position(r[0]);
      buffer.put(log.buffer);
      log.buffer.limit(oldlimit);
    }
  }

  /** Get a list of all file names in the same directory that start with this
   * file's name and end with ".log", so we can find its log files.
   */
  public static String[] getLogFileNames(File vdfFile) {
    final File spec = vdfFile;
    // getParentFile is null for a bare file name, so vdfFile needs a directory part.
    String[] results =
      vdfFile.getParentFile().list(
        new FilenameFilter() {
          // Any file in the same directory whose name starts with this file's name and ends in
          // .log is taken as a log.
          String prefix = spec.getName();
          String suffix = ".log";

          public boolean accept(File dir, String name) {
            return name.startsWith(prefix) && name.endsWith(suffix);
          }
        });
    return results;
  }

  /* ---------------------------------------------------------------------------- */

  /** Write out everything we have onto disk. Not allowed while any
   * transaction log is active.
   */
  public void checkpoint() throws IOException {
    // Refused while a transaction is active, so a checkpoint never writes out changes still open
    // to rollback.
    if (!activeLogs.isEmpty()) throw new IOException("cannot checkpoint while logs are active");
    // Make sure the data file is written out.
    if (buffer != null) buffer.force();
    fileChannel.force(true);
    fileSpec.setLastModified(System.currentTimeMillis());
  }

  /** Close ourselves and release everything. Close all the log files, close our data file.
   * The data file's last-modified time is set to the current time.
   */
  public void close() throws IOException {
    // close all the existing logs.
    for (Object key : activeLogs.keySet()) {
      // VirtualDiskLog.close deactivates the log, so changes of still-active transactions are
      // kept, not rolled back, and the next open will not restore them.
      activeLogs.get(key).close();
    }
    activeLogs.clear();
    activeLogs = null;
    for (int i = 0, z = availableLogs.size(); i < z; i++) {
      availableLogs.get(i).close();
    }
    availableLogs.clear();
    availableLogs = null;
    // Force the write out, then close the file channel
    if (buffer != null) buffer.force();
    fileChannel.force(true);
    fileChannel.close();
    file.close();
    fileChannel = null;
    file = null;
    buffer = null;
    // Last-modified is stamped after the file is closed.
    fileSpec.setLastModified(System.currentTimeMillis());
  }
}
