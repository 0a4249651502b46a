package com.elvovia.noah.common.stream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * InputStream for SocketChannel.
 * 
 * 
 *         The SocketChannel must be set to blocking mode. Currently the stream
 *         does not support non-blocking mode.
 * 
 */
public class ChannelInputStream extends InputStream {

	SocketChannel channel;

	ByteBuffer inBuffer;

	boolean eofReached;

	/**
	 * Constructor.
	 * 
	 * @exception IOException
	 *                thrown if the channel is in non-blocking mode
	 */
	public ChannelInputStream(SocketChannel channel, ByteBuffer buffer)
			throws IOException {

		// channel must be set to blocking mode
		if (!channel.isBlocking()) {
			throw new IOException("non-blocking mode not supported");
		}

		// initialize
		this.channel = channel;
		// read() first consumes whatever lies between the buffer's position and limit, so pass it
		// empty or holding unread data.
		inBuffer = buffer;
		eofReached = false;

	}

	/**
	 * Read byte from buffer.
	 */
	public final int read() throws IOException {

		// already reached EOF?
		if (eofReached) {
			return -1;
		}

		// all bytes are consumed?
		if (!inBuffer.hasRemaining()) {

			// clear buffer
			inBuffer.clear();

			// read new bytes into buffer
			eofReached = (channel.read(inBuffer) <= 0);

			// EOF reached?
			if (eofReached) {
				return -1;
			}

			// adjust to look back into the buffer
			inBuffer.flip();
		}

		// get next data byte and extend (fill out) to integer
		return inBuffer.get() & 0xff;
	}

	/**
	 * Read several bytes from buffer.
	 */
	public int read(byte[] buffer, int offset, int len) throws IOException {

		// InputStream's default loops over read(), one byte per call.
		return super.read(buffer, offset, len);
	}

}
