package com.elvovia.noah.common.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Fast optimal OutputStream wrapper for byte buffers.
 */
public class BufferOutputStream extends ByteArrayOutputStream {

	int markPos;

	/**
	 * Constructor
	 * 
	 */
	public BufferOutputStream() {
		markPos = -1;
	}

	/**
	 * Constructor with specific buffer size
	 * 
	 * @param size
	 *            Initial buffer size
	 */
	public BufferOutputStream(int size) {
		super(size);
		markPos = -1;
	}

	/**
	 * Constructor with specific buffer
	 * 
	 * @param buf
	 */
	public BufferOutputStream(byte[] buf) {
		super();
		// The given array is filled from index 0 and kept until a write outgrows it.
		this.buf = buf;
		markPos = -1;
	}

	@Override
	public void write(int b) {
		int newcount = count + 1;
		if (newcount > buf.length) {
			// Capacity at least doubles, so a full 32-byte buffer grows to 64 on the next byte;
			// newcount wins when one write needs more.
			byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
			System.arraycopy(buf, 0, newbuf, 0, count);
			buf = newbuf;
		}
		buf[count] = (byte) b;
		count = newcount;
	}

	@Override
	public void write(byte b[], int off, int len) {
		if ((off < 0) || (off > b.length) || (len < 0)
				|| ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		int newcount = count + len;
		if (newcount > buf.length) {
			byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
			System.arraycopy(buf, 0, newbuf, 0, count);
			buf = newbuf;
		}
		System.arraycopy(b, off, buf, count, len);
		count = newcount;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(buf, 0, count);
	}

	public void mark() {
		markPos = count;
	}

	@Override
	public void reset() {
		if (markPos >= 0)
			count = markPos;
		else
			count = 0;
		return;
	}

	@Override
	public byte[] toByteArray() {
		// The backing array itself is returned, usually longer than the data; only the first
		// size() bytes were written.
		return buf;
	}

	/**
	 * Return a copy of the written bytes
	 * 
	 * @return
	 */
	public byte[] toByteArrayCopy() {
		byte[] newBuf = new byte[count];
		System.arraycopy(buf, 0, newBuf, 0, count);
		return newBuf;
	}

	/**
	 * Set the written bytes as the buffer of the given input stream
	 * 
	 * @param stream
	 */
	public void toInputStream(BufferInputStream stream) {
		stream.setBuffer(buf, 0, count);
	}

	/**
	 * Write the written bytes to the given output stream
	 * 
	 * @param stream
	 */
	public void toOutputStream(OutputStream stream) throws IOException {
		stream.write(buf, 0, count);
	}


}
