package com.elvovia.noah.entities.store;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** The log of a VirtualDiskDirect: read at absolute positions, so that restoring its
 * before images leaves the log's own write position alone.
 */
public class VirtualDiskLogDirect extends VirtualDiskLog {

  /** (Re)load the specified existing log file. */
  public VirtualDiskLogDirect(String name) throws IOException {
    super(new File(name));
  }

  /** Create a new log file of size <len>. */
  public VirtualDiskLogDirect(File fileSpec, long len) throws IOException {
    super(fileSpec, len);
  }

  /** The int at pos; BufferUnderflowException past the end of the log. */
  public int getInt(int pos) {
    if (pos + 4 > size) throw new BufferUnderflowException();
    return buffer.getInt(pos);
  }

  /** Copy dst.remaining() bytes from pos into dst. */
  public void getBuffer(int pos, ByteBuffer dst) {
    if (pos + dst.remaining() > size) throw new BufferUnderflowException();
    ByteBuffer src = buffer.duplicate();
    src.position(pos);
    src.limit(pos + dst.remaining());
    dst.put(src);
  }
}
