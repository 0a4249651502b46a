/*
 * Reads bytes straight from a caller-supplied array, without copying it, between a start offset
 * and an exclusive end index. setBuffer must run before any read, because it places pos and mark
 * at the offset and count at the end. Every read, skip and available call works against pos and
 * count, and reset returns pos to mark.
 */
package com.elvovia.noah.common.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fast optimal InputStream wrapper for byte buffers.
 */
public class BufferInputStream extends InputStream {

	protected byte buf[];

	protected int pos;

	protected int mark = 0;

	protected int count;

	/**
	 * Constructor
	 * 
	 */
	public BufferInputStream() {
		super();
		buf = null;
		pos = 0;
		mark = 0;
		count = 0;
	}

	/**
	 * Set buffer
	 * 
	 * @param buffer
	 */
	public void setBuffer(byte[] buffer) {
		setBuffer(buffer, 0, buffer.length);
	}

	/**
	 * Set buffer
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 */
	public void setBuffer(byte[] buffer, int offset, int length) {
		buf = buffer;
		pos = offset;
		mark = offset;
		// count is an end index rather than a length, and it is clamped to the array size: offset
		// 4 and length 10 on a 12-byte array give count 12.
		count = Math.min(offset + length, buf.length);
	}

	/**
	 * Get bytes from buffer
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	public byte[] getBufferBytes(int start, int end) {
		// end is inclusive, so start 2 and end 5 copy 4 bytes; pos and count are not consulted.
		int len = end - start + 1;
		byte[] result = new byte[len];
		System.arraycopy(buf, start, result, 0, len);
		return result;
	}

	@Override
	public int read() {
		return (pos < count) ? (buf[pos++] & 0xff) : -1;
	}

	@Override
	public int read(byte buffer[], int off, int len) {
		if (buffer == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > buffer.length) || (len < 0)
				|| ((off + len) > buffer.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}

		if (pos >= count)
			return -1;

		// With pos 8, count 10 and len 5, only 2 bytes are copied.
		if ((pos + len) > count)
			len = (count - pos);

		if (len <= 0)
			return 0;

		System.arraycopy(buf, pos, buffer, off, len);

		pos += len;
		return len;
	}

	@Override
	public long skip(long n) {
		if ((pos + n) > count)
			n = count - pos;
		if (n < 0)
			return 0;

		pos += n;
		return n;
	}

	@Override
	public int available() {
		return count - pos;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(int readAheadLimit) {
		mark = pos;
	}

	@Override
	public void reset() {
		pos = mark;
	}

	@Override
	public void close() throws IOException {
		// Nothing to do
	}

}
