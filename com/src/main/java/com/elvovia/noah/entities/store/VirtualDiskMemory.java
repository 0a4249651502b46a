package com.elvovia.noah.entities.store;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/** A VirtualDisk whose whole file is read into a heap array. Reads and writes touch only
 * that image: nothing is logged or written back, so commit, rollback and checkpoint have
 * nothing to do, and the image is dropped when the store switches back to its disk.
 */
public class VirtualDiskMemory extends VirtualDisk {
  /** The file image; it may be longer than the file when a buffer was reused. */
  byte[] data;
  /** The image as a buffer of the file's length (big-endian, like VirtualDisk). */
  ByteBuffer mem;

  /** Load the file, into reuseBuf if it is big enough. */
  public VirtualDiskMemory(File vdiskFileSpec, byte[] reuseBuf) throws IOException {
    fileSpec = vdiskFileSpec;
    int len = (int) vdiskFileSpec.length();
    data = (reuseBuf != null && reuseBuf.length >= len) ? reuseBuf : new byte[len];
    RandomAccessFile raf = new RandomAccessFile(vdiskFileSpec, "r");
    try {
      raf.readFully(data, 0, len);
    } finally {
      raf.close();
    }
    mem = ByteBuffer.wrap(data, 0, len).slice();
  }

  /** The image, to be reused by a later VirtualDiskMemory. */
  public byte[] getBuffer() {
    return data;
  }

  public byte get(int pos) {
    return mem.get(pos);
  }

  public VirtualDisk get(int pos, byte[] dest) {
    return get(pos, dest, 0, dest.length);
  }

  public VirtualDisk get(int pos, byte[] dest, int start, int len) {
    System.arraycopy(data, pos, dest, start, len);
    return this;
  }

  public VirtualDisk get(int pos, ByteBuffer dest) {
    dest.put(data, pos, dest.remaining());
    return this;
  }

  public char getChar(int pos) {
    return mem.getChar(pos);
  }

  public double getDouble(int pos) {
    return mem.getDouble(pos);
  }

  public float getFloat(int pos) {
    return mem.getFloat(pos);
  }

  public int getInt(int pos) {
    return mem.getInt(pos);
  }

  public long getLong(int pos) {
    return mem.getLong(pos);
  }

  public short getShort(int pos) {
    return mem.getShort(pos);
  }

  public VirtualDisk put(long transactionUID, int pos, byte val) {
    mem.put(pos, val);
    return this;
  }

  public VirtualDisk put(long transactionUID, int pos, byte[] src, int start, int len) {
    System.arraycopy(src, start, data, pos, len);
    return this;
  }

  public VirtualDisk put(long transactionUID, int pos, ByteBuffer src) {
    src.get(data, pos, src.remaining());
    return this;
  }

  public VirtualDisk putChar(long transactionUID, int pos, char val) {
    mem.putChar(pos, val);
    return this;
  }

  public VirtualDisk putDouble(long transactionUID, int pos, double val) {
    mem.putDouble(pos, val);
    return this;
  }

  public VirtualDisk putFloat(long transactionUID, int pos, float val) {
    mem.putFloat(pos, val);
    return this;
  }

  public VirtualDisk putInt(long transactionUID, int pos, int val) {
    mem.putInt(pos, val);
    return this;
  }

  public VirtualDisk putLong(long transactionUID, int pos, long val) {
    mem.putLong(pos, val);
    return this;
  }

  public VirtualDisk putShort(long transactionUID, int pos, short val) {
    mem.putShort(pos, val);
    return this;
  }

  public File[] getLogFileSpecs() {
    return new File[0];
  }

  public void flushLog(long transactionUID) {
  }

  public void commit(long transactionUID) {
  }

  public void rollback(long transactionUID) {
  }

  public void checkpoint() {
  }

  /** Keeps the image, which getBuffer hands on. */
  public void close() {
    mem = null;
  }
}
