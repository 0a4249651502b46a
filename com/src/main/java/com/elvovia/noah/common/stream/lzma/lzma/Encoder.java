package com.elvovia.noah.common.stream.lzma.lzma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Raw LZMA compression over org.tukaani:xz: WriteCoderProperties writes the 5 property bytes,
 * Code the compressed data.
 */
public class Encoder
{
	private final LZMA2Options options = new LZMA2Options();
	private boolean endMarker;

	public boolean SetAlgorithm(int algorithm)
	{
		try {
			options.setMode(algorithm == 0 ? LZMA2Options.MODE_FAST : LZMA2Options.MODE_NORMAL);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sizes below the codec's minimum (4 KiB) are raised to it.
	 */
	public boolean SetDictionarySize(int dictionarySize)
	{
		try {
			options.setDictSize(Math.max(LZMA2Options.DICT_SIZE_MIN, dictionarySize));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public void SetEndMarkerMode(boolean endMarkerMode)
	{
		endMarker = endMarkerMode;
	}

	public void WriteCoderProperties(OutputStream out) throws IOException
	{
		out.write((options.getPb() * 5 + options.getLp()) * 9 + options.getLc());
		int dictSize = options.getDictSize();
		for (int i = 0; i < 4; i++)
			out.write(dictSize >>> (8 * i));
	}

	/**
	 * Compresses the whole input; the size arguments and the progress are not used.
	 */
	public void Code(InputStream in, OutputStream out, long inSize, long outSize, Object progress)
		throws IOException
	{
		LZMAOutputStream lzma = new LZMAOutputStream(out, options, endMarker);
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) > 0)
			lzma.write(buf, 0, n);
		lzma.finish();
	}
}
