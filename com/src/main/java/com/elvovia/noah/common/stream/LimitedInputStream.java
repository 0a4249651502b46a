package com.elvovia.noah.common.stream;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A limited input stream is a bounded substream of an input stream.
 * 
 */
public class LimitedInputStream extends FilterInputStream {

	private transient long limit;

	private transient long read;

	/**
	 * -1 means no mark yet; reset() then throws.
	 */
	private transient long mark;

	/**
	 * When true, the wrapped stream ending before limit bytes raises an IOException instead of
	 * returning -1.
	 */
	private transient boolean fatalUnderflow;

	/**
	 * Set while a call is delegated to the wrapped stream; a read or skip re-entering this object
	 * meanwhile leaves read unchanged, so each byte is counted once.
	 */
	private transient boolean alreadycounting;

	/**
	 * Create from instream and a limit
	 */
	public LimitedInputStream(InputStream in, long maxLength) {
		this(in, maxLength, false);
	}

	/**
	 * Create from instream and a limit
	 */
	public LimitedInputStream(InputStream in, long maxLength,
			boolean fatalUnderflow) {
		super(in);
		limit = maxLength;
		mark = -1;
		read = 0;
		this.fatalUnderflow = fatalUnderflow;
		alreadycounting = false;
	}

	/**
	 * A descriptive string, helping for generating useful log results
	 * 
	 * @return a descriptive string
	 */
	public String toString() {
		if (null == in)
			return "closed/" + super.toString();
		if (in instanceof ByteArrayInputStream)
			return in.getClass().getName() + "@"
					+ System.identityHashCode(in) + "/" + super.toString()
					+ ":" + read + "-" + limit;

		return in.toString() + "/" + super.toString() + ":" + read + "-"
				+ limit;
	}

	/**
	 * Close stream.
	 * 
	 * @exception IOException
	 */
	public void close() throws IOException {
		// Do not call super, as it should just close without chaining the
		// stream.
		in = null;
	}

	/**
	 * Number of readable bytes.
	 * 
	 * @return the number of readable bytes as int, the min of the available and
	 *         the remainingBytes
	 */
	public int available() throws IOException {
		// in is null only after close(), which detaches without closing the wrapped stream.
		if (null == in)
			throw new IOException("Stream has been closed.");
		// The result never exceeds super.available(), an int, and read never passes limit, so the
		// cast keeps the value.
		return (int) Math.min(super.available(), limit - read);
	}

	/**
	 * @see java.io.InputStream#mark(int)
	 */
	public void mark(int readlimit) {
		// Since this stream is intended to be chained, dont throw exception if
		// it has been closed
		if (null == in)
			return;
		super.mark(readlimit);
		// The wrapped stream is marked too, so reset() rewinds it and the count together.
		mark = read;
	}

	/**
	 * implements InputStream. Resets to state before last mark; a reset()
	 * without a mark() throws an IOException.
	 * 
	 * @throws IOException
	 */
	public void reset() throws IOException {
		// Since this stream is intended to be chained, should throw exception
		// if it has been closed
		if (null == in)
			throw new IOException("Stream has been closed.");
		if (-1 == mark)
			throw new IOException(
					"reset() without mark(), or I dont know where mark is");
		super.reset();
		read = mark;
	}

	/**
	 * Skip n bytes
	 * 
	 * @param n
	 *            number bytes to be skipped
	 * @return the number of skipped bytes
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public long skip(long n) throws IOException {
		if (null == in)
			throw new IOException("Stream has been closed.");
		// With limit 100 and 90 read, skip(50) becomes a request for 10.
		n = Math.min(n, limit - read);
		boolean wasCounting = alreadycounting;
		alreadycounting = true;
		long skipped = super.skip(n);
		alreadycounting = wasCounting;
		if (-1 != skipped && !alreadycounting)
			read += skipped;
		return skipped;
	}

	/**
	 * Read one byte.
	 * 
	 * @return result
	 */
	public int read() throws IOException {
		// Since this stream is intended to be chained, should throw exception
		// if it has been closed
		if (null == in)
			throw new IOException("Stream has been closed.");
		// Have we reached end of defined stream? If so - end! Dont really like
		// relying on that the chained stream actually has 0 bytes left.
		if (read >= limit)
			return -1;
		// read one byte
		boolean wasCounting = alreadycounting;
		alreadycounting = true;
		int result = super.read();
		alreadycounting = wasCounting;
		if (!alreadycounting) {
			if (-1 != result)
				read++;
			else {
				// Reaching here means the wrapped stream ended before limit.
				if (fatalUnderflow && read != limit)
					throw new IOException(
							"Underflow in read, stream EOFed at " + read
									+ " before limit of " + limit);
			}
		}
		return result;
	}

	/**
	 * Read up to len number bytes.
	 * 
	 * @return result
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		// Since this stream is intended to be chained, should throw exception
		// if it has been closed
		if (null == in)
			throw new IOException("Stream has been closed.");
		// Have we reached end of defined stream? If so - end! Dont really like
		// relying on that the chained stream actually has 0 bytes left.
		if (read >= limit)
			return -1;
		// With limit 100, 96 read and len 10, the wrapped stream is asked for 4; the min fits an
		// int since len does.
		int toRead = (int) Math.min(len, limit - read);
		// now, if this proceeds, we are definitely before the end of stream to
		// read
		boolean wasCounting = alreadycounting;
		alreadycounting = true;
		int result = super.read(b, off, toRead);
		alreadycounting = wasCounting;
		if (!alreadycounting) {
			if (-1 != result)
				read += (long)result;
			else {
				if (fatalUnderflow && read != limit)
					throw new IOException("Underflow while tring to read "
							+ toRead + ", stream EOFed at " + read
							+ " before limit of " + limit);
			}
		}
		return result;
	}

}
