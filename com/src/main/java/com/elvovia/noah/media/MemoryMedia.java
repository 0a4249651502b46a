package com.elvovia.noah.media;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.stream.BufferOutputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2InputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2StreamPool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Media content held in a memory buffer: bytes 0 to writePos are the content, readPos is the
 * play position. Serialized, the content is written in the encoded form of encodeMediaBuffer
 * and decoded on reading by decodeMediaBuffer, which the content type selects.
 */
public abstract class MemoryMedia implements Serializable {

	private static final long serialVersionUID = 1L;
	protected transient byte[] mediaBuffer;
	protected int bufferSize;
	protected int readPos;
	protected int writePos;
	protected String contentType;

	public MemoryMedia(int bufferSize, String contentType) {
		this.bufferSize = bufferSize;
		this.contentType = contentType;
	}

	/**
	 * Makes the media ready to play or record from its start.
	 */
	public void open() throws NoahException {
		if (mediaBuffer == null)
			mediaBuffer = new byte[bufferSize];
		readPos = 0;
	}

	/**
	 * Stops using the media; its content stays, to be saved or opened again.
	 */
	public void close() throws NoahException {
		readPos = 0;
	}

	public String getContentType() {
		return contentType;
	}

	public int getContentLength() {
		return writePos;
	}

	public boolean endOfStream() {
		return readPos >= writePos;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getReadPosition() {
		return readPos;
	}

	public void setReadPosition(int readPos) {
		this.readPos = readPos;
	}

	public int getWritePosition() {
		return writePos;
	}

	public void setWritePosition(int writePos) {
		this.writePos = writePos;
	}

	/**
	 * Appends content at the write position, growing the buffer when it does not fit.
	 */
	public void writeContent(byte[] buffer, int off, int len) {
		if (mediaBuffer == null || writePos + len > mediaBuffer.length) {
			mediaBuffer = Arrays.copyOf(mediaBuffer == null ? new byte[0] : mediaBuffer, Math.max(bufferSize, writePos + len));
			bufferSize = mediaBuffer.length;
		}
		System.arraycopy(buffer, off, mediaBuffer, writePos, len);
		writePos += len;
	}

	/**
	 * Restores mediaBuffer and writePos from the encoded content.
	 */
	protected abstract void decodeMediaBuffer(byte[] buffer) throws NoahException;

	/**
	 * The content gzip-compressed.
	 */
	protected byte[] encodeMediaBuffer() throws NoahException {
		try {
			BufferOutputStream output = new BufferOutputStream(Math.max(32, writePos / 2));
			GZIPOutputStream stream = new GZIPOutputStream(output);
			if (writePos > 0)
				stream.write(mediaBuffer, 0, writePos);
			stream.close();
			return output.toByteArrayCopy();
		} catch (Exception ex) {
			throw NoahException.toNoahException(ex);
		}
	}

	protected void decodeMediaBufferBZIP2(byte[] buffer) throws NoahException {
		CBZip2InputStream stream = null;
		try {
			stream = CBZip2StreamPool.getInstance().getInputStream(new ByteArrayInputStream(buffer));
			readMediaBuffer(stream);
		} catch (Exception ex) {
			throw NoahException.toNoahException(ex);
		} finally {
			if (stream != null)
				CBZip2StreamPool.getInstance().recycleStream(stream);
		}
	}

	protected void decodeMediaBufferGZIP(byte[] buffer) throws NoahException {
		try {
			readMediaBuffer(new GZIPInputStream(new ByteArrayInputStream(buffer)));
		} catch (Exception ex) {
			throw NoahException.toNoahException(ex);
		}
	}

	/**
	 * Reads the decoded content into mediaBuffer, up to its end, and sets writePos.
	 */
	private void readMediaBuffer(InputStream in) throws IOException {
		int n;
		writePos = 0;
		while (writePos < mediaBuffer.length && (n = in.read(mediaBuffer, writePos, mediaBuffer.length - writePos)) > 0)
			writePos += n;
		in.close();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		try {
			out.writeObject(encodeMediaBuffer());
		} catch (NoahException ex) {
			throw new IOException(ex);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] encoded = (byte[]) in.readObject();
		mediaBuffer = new byte[bufferSize];
		try {
			decodeMediaBuffer(encoded);
		} catch (NoahException ex) {
			throw new IOException(ex);
		}
	}
}
