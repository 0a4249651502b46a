package com.elvovia.noah.common.stream.bzip;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * A reusable bzip2 compressing stream (see CBZip2StreamPool): initializeStream starts a new
 * bzip2 stream over the given output, close finishes it and closes that output.
 */
public class CBZip2OutputStream extends OutputStream
{
	private OutputStream out;

	public CBZip2OutputStream()
	{
	}

	public void initializeStream(OutputStream os) throws IOException
	{
		out = new BZip2CompressorOutputStream(os);
	}

	public void write(int b) throws IOException
	{
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	public void close() throws IOException
	{
		out.close();
	}
}
