package com.elvovia.noah.common.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * OutputStream for SocketChannel.
 * 
 * Data is first written to the buffer and flushed when the buffer is full.
 * 
 * The SocketChannel must be set to blocking mode. Currently this stream does
 * not support non-blocking mode.
 * 
 */
public class ChannelOutputStream extends OutputStream {

	SocketChannel channel;

	ByteBuffer outBuffer;

	/**
	 * Constructor.
	 * 
	 * @param channel
	 *            The channel to send data to
	 * @param outBuffer
	 *            Buffer to put written data into (until it is flushed)
	 */
	public ChannelOutputStream(SocketChannel channel, ByteBuffer outBuffer) {

		// initialize
		this.channel = channel;
		// The buffer must be in fill mode; anything before its position goes out on the first
		// flush.
		this.outBuffer = outBuffer;

	}

	/**
	 * Write one byte. The 24 high-order bits are ignored.
	 */
	public void write(int data) throws IOException {

		// buffer full?
		if (!outBuffer.hasRemaining()) {

			// write buffer data to channel
			doFlush();

		}

		// just put byte in buffer
		outBuffer.put((byte) data);

	}

	@Override
	public void write(byte[] buffer, int offset, int length)
			throws IOException {

		// sanity check
		if (buffer == null) {
			throw new NullPointerException();
		} else if ((offset < 0) || (offset > buffer.length) || (length < 0)
				|| ((offset + length) > buffer.length)
				|| ((offset + length) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (length == 0) {
			return;
		}

		// new data fits in buffer?
		if (length <= outBuffer.remaining()) {
			outBuffer.put(buffer, offset, length);
		}

		// too many bytes, but all bytes fit in buffer?
		else if (length <= outBuffer.capacity()) {

			// write current buffer data to channel
			doFlush();

			// add new data to buffer
			outBuffer.put(buffer, offset, length);

		}

		// writing more bytes than buffer can handle
		else {

			// is the buffer completely full?
			if (outBuffer.remaining() == 0) {

				// write buffered data to channel
				doFlush();

			}

			// Each pass fills the free space and flushes: capacity 8 with 3 buffered and 20 new
			// bytes sends 8, 8 and 7 bytes, leaving the buffer empty.
			int startIdx = offset;
			int endIdx = offset + length - 1;
			int bytesLeft = length;

			// write data to buffer and flush until all is flushed
			while (startIdx <= endIdx) {

				// write as much data as possible into buffer
				int restLength = (outBuffer.remaining() <= bytesLeft) ? outBuffer
						.remaining()
						: bytesLeft;

				outBuffer.put(buffer, startIdx, restLength);
				startIdx += restLength;
				bytesLeft -= restLength;

				// flush buffer
				doFlush();
			}

		}
	}

	@Override
	public void write(byte[] bytes) throws IOException {

		write(bytes, 0, bytes.length);
	}

	/**
	 * Does nothing; buffered data is written when the buffer is full or on
	 * close.
	 */
	public void flush() throws IOException {

	}

	/**
	 * Flush.
	 */
	protected void doFlush() throws IOException {

		// flip buffer:
		// new limit of buffer is current position
		// new position of buffer is 0
		outBuffer.flip();

		// write buffer data to channel
		while (outBuffer.hasRemaining()) {

			// write() need not take all remaining bytes, so it repeats until the buffer is
			// drained.
			channel.write(outBuffer);
		}

		// reset buffer for next write
		outBuffer.clear();

	}

	@Override
	public void close() throws IOException {

		// flush buffer
		doFlush();
		// doFlush runs first so buffered bytes are sent; the channel itself stays open.
		super.close();
	}
}
