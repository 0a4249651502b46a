package com.elvovia.noah.common.stream.bzip;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * A reusable bzip2 decompressing stream (see CBZip2StreamPool): initializeStream starts reading
 * a new bzip2 stream from the given input.
 */
public class CBZip2InputStream extends InputStream
{
	private InputStream in;

	public CBZip2InputStream()
	{
	}

	public void initializeStream(InputStream is) throws IOException
	{
		in = new BZip2CompressorInputStream(is);
	}

	public int read() throws IOException
	{
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return in.read(b, off, len);
	}

	public void close() throws IOException
	{
		in.close();
	}
}
