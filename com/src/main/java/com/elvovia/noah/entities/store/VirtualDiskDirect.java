package com.elvovia.noah.entities.store;

import com.elvovia.noah.common.tools.NoahFileTools;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

/** A VirtualDisk that does not map its data file. All reads and writes go
 * through the file channel using a direct byte buffer (not in the memory heap).
 */
public class VirtualDiskDirect extends VirtualDisk {
  /**
   * One buffer of MAX_BLOCK_SIZE bytes serves every read, write and before image. No single
   * transfer may exceed 131072 bytes, and calls must not overlap.
   */
  protected java.nio.ByteBuffer directBuffer;

  /*########################################## Methods ###########################################################*/
  public static VirtualDisk create(File vdiskFileSpec, long vdiskLen, int logBlkLen) throws IOException {
    // make vdisk of correct size.
    RandomAccessFile raf = new RandomAccessFile(vdiskFileSpec, "rw");
    // Same as VirtualDisk.create, except the returned instance reads and writes through the
    // channel.
    try {
      if (vdiskLen > 0) NoahFileTools.growFileUsingSeek(raf, vdiskLen);
    } finally {
      raf.close();
    }
    // then open it.
    return new VirtualDiskDirect(vdiskFileSpec, logBlkLen);
  }

  public VirtualDiskDirect(File vdiskFileSpec, int logBlkLen) throws IOException {
    // Mirrors the VirtualDisk constructor but maps nothing.
    fileSpec = vdiskFileSpec;
    // Open/create our file; it is not mapped.
    file = new RandomAccessFile(vdiskFileSpec, "rw");
    fileChannel = file.getChannel();
    // Allocated before findLogsAndRepair, whose restoreLog copies each before image through this
    // buffer.
    directBuffer = java.nio.ByteBuffer.allocateDirect(VirtualDisk.MAX_BLOCK_SIZE);
    // Stays null; the inherited commit, rollback, checkpoint and close skip buffer.force when it
    // is null.
    buffer = null;
    // Now, we need to get and initialize all of the transaction blocks.
    // This deals with any transactions that have not been appropriately "resolved"
    // before this machine was brought up.
    maxReliability = false;
    physicalLogSize = logBlkLen;
    boolean repaired = false;
    try {
      findLogsAndRepair();
      repaired = true;
    } finally {
      if (!repaired) {
        try {
          file.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /** Because we're a direct version, we pull from the disk by copying data
   * into the direct buffer from the file channel.
   * <p>
   * This class has no mapped buffer (the inherited buffer stays null).
   */
  public byte get(int pos) {
    try {
      directBuffer.position(0);
      directBuffer.limit(1);
      fileChannel.read(directBuffer, pos);
      directBuffer.flip();
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    // A read at or past the end of the file transfers nothing. The flipped limit is then 0, and
    // get(0) throws IndexOutOfBoundsException.
    return directBuffer.get(0);
  }

  /** Get data.length bytes into data. */
  public VirtualDisk get(int pos, byte[] data) {
    int len = data.length;
    try {
      directBuffer.position(0);
      // data.length must not exceed MAX_BLOCK_SIZE, or limit throws IllegalArgumentException.
      directBuffer.limit(len);
      while (directBuffer.remaining() > 0) {
        if (fileChannel.read(directBuffer, (long) pos + directBuffer.position()) < 0) throw new EOFException();
      }
      directBuffer.flip();
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    directBuffer.get(data, 0, len);
    return this;
  }

  /** Get len bytes into the given range of the array. */
  public VirtualDisk get(int pos, byte[] data, int offset, int len) {
    try {
      directBuffer.position(0);
      directBuffer.limit(len);
      while (directBuffer.remaining() > 0) {
        if (fileChannel.read(directBuffer, (long) pos + directBuffer.position()) < 0) throw new EOFException();
      }
      directBuffer.flip();
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    directBuffer.get(data, offset, len);
    return this;
  }

  /** Get a series of bytes matching the ByteBuffer. */
  public VirtualDisk get(int pos, ByteBuffer dest) {
    try {
      // One read goes straight into dest. Its position advances by the count read, which can be
      // fewer than dest.remaining() near the end of the file.
      fileChannel.read(dest, pos);
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return this;
  }

  /** Treat as BIGENDIAN. */
  public char getChar(int pos) {
    // Direct buffers default to big-endian, matching the mapped buffer of VirtualDisk, so values
    // written by either class read back the same in the other.
    try {
      directBuffer.position(0);
      directBuffer.limit(2);
      fileChannel.read(directBuffer, pos);
      directBuffer.flip();
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return directBuffer.getChar(0);
  }

  /** Treat as BIGENDIAN. */
  public double getDouble(int pos) {
    try {
      directBuffer.position(0);
      directBuffer.limit(8);
      fileChannel.read(directBuffer, pos);
      directBuffer.flip();
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return directBuffer.getDouble(0);
  }

  /** Treat as BIGENDIAN. */
  public float getFloat(int pos) {
    try {
      directBuffer.position(0);
      directBuffer.limit(4);
      fileChannel.read(directBuffer, pos);
      directBuffer.flip();
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return directBuffer.getFloat(0);
  }

  /** Treat as BIGENDIAN. */
  public int getInt(int pos) {
    try {
      directBuffer.position(0);
      directBuffer.limit(4);
      fileChannel.read(directBuffer, pos);
      directBuffer.flip();
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return directBuffer.getInt(0);
  }

  /** Treat as BIGENDIAN. */
  public long getLong(int pos) {
    try {
      directBuffer.position(0);
      directBuffer.limit(8);
      fileChannel.read(directBuffer, pos);
      directBuffer.flip();
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return directBuffer.getLong(0);
  }

  /** Treat as BIGENDIAN. */
  public short getShort(int pos) {
    try {
      directBuffer.position(0);
      directBuffer.limit(2);
      fileChannel.read(directBuffer, pos);
      directBuffer.flip();
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return directBuffer.getShort(0);
  }

  /*########################################## Operations to Put ##############################################*/
  /** Put a byte. */
  public VirtualDisk put(long transactionUID, int pos, byte val) throws IOException {
    // markDirty first uses directBuffer for the old bytes. log copies them, so the buffer can then
    // be refilled with the new value.
    markDirty(transactionUID, buffer, pos, pos + 1);
    try {
      directBuffer.position(0);
      directBuffer.limit(1);
      directBuffer.put(val);
      directBuffer.flip();
      fileChannel.write(directBuffer, pos);
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return this;
  }

  /** Put a range of bytes to the file. */
  public VirtualDisk put(long transactionUID, int pos, byte[] data, int start, int len) throws IOException {
    // No three-argument byte[] put is needed here, because the inherited one calls this override.
    markDirty(transactionUID, buffer, pos, pos + len);
    try {
      directBuffer.position(0);
      directBuffer.limit(len);
      directBuffer.put(data, start, len);
      directBuffer.flip();
      while (directBuffer.remaining() > 0) fileChannel.write(directBuffer, pos);
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return this;
  }

  /** Put a series of bytes contained in the provided ByteBuffer. */
  public VirtualDisk put(long transactionUID, int pos, ByteBuffer data) throws IOException {
    // data.remaining() is taken before the write loop consumes data.
    markDirty(transactionUID, buffer, pos, pos + data.remaining());
    try {
      while (data.remaining() > 0) fileChannel.write(data, pos);
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return this;
  }

  /** Write a FLAT char to the file. */
  public VirtualDisk putChar(long transactionUID, int pos, char val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 2);
    try {
      directBuffer.position(0);
      directBuffer.limit(2);
      directBuffer.putChar(val);
      directBuffer.flip();
      fileChannel.write(directBuffer, pos);
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return this;
  }

  /** Write a FLAT double to the file. */
  public VirtualDisk putDouble(long transactionUID, int pos, double val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 8);
    try {
      directBuffer.position(0);
      directBuffer.limit(8);
      directBuffer.putDouble(val);
      directBuffer.flip();
      fileChannel.write(directBuffer, pos);
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return this;
  }

  /** Write a FLAT float to the file. */
  public VirtualDisk putFloat(long transactionUID, int pos, float val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 4);
    try {
      directBuffer.position(0);
      directBuffer.limit(4);
      directBuffer.putFloat(val);
      directBuffer.flip();
      fileChannel.write(directBuffer, pos);
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return this;
  }

  /** Write a FLAT int to the file. */
  public VirtualDisk putInt(long transactionUID, int pos, int val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 4);
    try {
      directBuffer.position(0);
      directBuffer.limit(4);
      directBuffer.putInt(val);
      directBuffer.flip();
      fileChannel.write(directBuffer, pos);
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return this;
  }

  /** Write a FLAT long to the file. */
  public VirtualDisk putLong(long transactionUID, int pos, long val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 8);
    try {
      directBuffer.position(0);
      directBuffer.limit(8);
      directBuffer.putLong(val);
      directBuffer.flip();
      fileChannel.write(directBuffer, pos);
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return this;
  }

  /** Put a FLAT short. */
  public VirtualDisk putShort(long transactionUID, int pos, short val) throws IOException {
    markDirty(transactionUID, buffer, pos, pos + 2);
    try {
      directBuffer.position(0);
      directBuffer.limit(2);
      directBuffer.putShort(val);
      directBuffer.flip();
      fileChannel.write(directBuffer, pos);
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    return this;
  }

  /**
   * The mapped buffer argument is null here and ignored; the old bytes are read from the file
   * instead.
   */
  protected void markDirty(long transactionUID, MappedByteBuffer buffer, int startAt, int endAt) throws IOException {
    VirtualDiskLog log = getLog(transactionUID);
    try {
      directBuffer.position(0);
      // Example: a putLong at 40 reads bytes 40 to 47 as the before image. The range must not
      // exceed MAX_BLOCK_SIZE.
      directBuffer.limit(endAt - startAt);
      fileChannel.read(directBuffer, startAt);
      directBuffer.flip();
    } catch (Exception z) {
      throw new RuntimeException(z);
    }
    // If the log is full, log throws before anything is written to the file, so the caller's write
    // never happens.
    log.log(startAt, endAt, directBuffer);
  }

  /*########################################## Internal Methods ##################################################*/
  protected VirtualDiskLog createLog(String name) throws IOException {
    // restoreLog casts every log to VirtualDiskLogDirect, so both createLog variants must return
    // that type.
    return new VirtualDiskLogDirect(name);
  }

  /** This is to create a variant of VirtualDiskLog if we choose "direct" mode. */
  protected VirtualDiskLog createLog(File file, long logBlkLen) throws IOException {
    return new VirtualDiskLogDirect(file, logBlkLen);
  }

  /** Write the before images in the log back to the file through the channel. */
  protected void restoreLog(MappedByteBuffer buffer, VirtualDiskLog log) throws IOException {
    VirtualDiskLogDirect dlog = (VirtualDiskLogDirect) log;
    int start, end;
    // Records start after the 8-byte UID header. rpos advances past each 8-byte pair and then its
    // len bytes.
    int rpos = 8;
    ArrayList<int[]> records = new ArrayList<int[]>();
    while (true) {
      // Get the start & end of the next chunk.
      try {
        start = dlog.getInt(rpos);
        rpos += 4;
        end = dlog.getInt(rpos);
        rpos += 4;
      } catch (BufferUnderflowException z) {
        // the end.
        break;
      }
      int len = end - start;
      // Same stop rule as VirtualDisk.restoreLog: a pair whose end is not above its start, or a
      // length beyond the log size.
      if (len <= 0 || len > dlog.size) break;
      records.add(new int[] {start, len, rpos});
      rpos += len;
    }
    // Records are applied newest first, so the oldest before image of a position is written last.
    for (int i = records.size() - 1; i >= 0; i--) {
      int[] r = records.get(i);
      try {
        // copy len bytes from log to directBuffer.
        directBuffer.position(0);
        // len is also bounded by MAX_BLOCK_SIZE here; a longer record makes limit throw.
        directBuffer.limit(r[1]);
        dlog.getBuffer(r[2], directBuffer);
        directBuffer.flip();
        // dump raw data to disk.
        fileChannel.write(directBuffer, r[0]);
      } catch (Exception z) {
        throw new RuntimeException(z);
      }
    }
  }

  /*########################################## Public Methods ####################################################*/
  /** Close ourselves and release everything. Close all the log files, close our data file,
   * then release the direct buffer.
   */
  public void close() throws IOException {
    super.close();
    // clear only resets position and limit. Dropping the reference lets the direct memory be
    // reclaimed with the object.
    directBuffer.clear();
    directBuffer = null;
  }
}
