package com.elvovia.noah.common.stream.lzma.lzma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMAInputStream;

/**
 * Raw LZMA decompression over org.tukaani:xz, with the 5 property bytes of the Encoder.
 */
public class Decoder
{
	private byte propsByte;
	private int dictSize;

	public boolean SetDecoderProperties(byte[] properties)
	{
		if (properties.length < 5)
			return false;
		propsByte = properties[0];
		dictSize = 0;
		for (int i = 0; i < 4; i++)
			dictSize |= (properties[1 + i] & 0xFF) << (8 * i);
		return true;
	}

	/**
	 * Decompresses outSize bytes (-1: up to the end marker) from in to out.
	 */
	public boolean Code(InputStream in, OutputStream out, long outSize) throws IOException
	{
		InputStream lzma = new LZMAInputStream(in, outSize, propsByte, dictSize);
		byte[] buf = new byte[65536];
		int n;
		while ((n = lzma.read(buf)) > 0)
			out.write(buf, 0, n);
		return true;
	}
}
