/*
 * Round-trips files through gzip, bzip2 and LZMA to time each codec and measure how well it
 * compresses. Each compress method writes the source bytes to a new file named after the source
 * with a codec suffix added. Each decompress method writes to the archive's path with ".de" added,
 * so file1.dcm becomes file1.dcm.gz and then file1.dcm.gz.de. Every copy reads through a buffer
 * sized by the mutable static BUFFER_SIZE, which main sets before calling test. test times gzip
 * and LZMA on four fixed input files with StopWatch and prints each timing and ratio.
 */
package com.elvovia.medical.apps.pacs.test;

import com.elvovia.noah.common.stream.bzip.CBZip2InputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2OutputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2StreamPool;
import com.elvovia.noah.common.stream.lzma.lzma.Decoder;
import com.elvovia.noah.common.stream.lzma.lzma.Encoder;
import com.elvovia.noah.common.tools.StopWatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TestClassicCompression
{
	/**
	 * Read at each call, so changing it affects every later compress or decompress and the header
	 * printed by test; the LZMA methods also use it as the size of their buffered streams.
	 */
	public static int BUFFER_SIZE = 8192;
	
	public static File compressGzip(File srcFile) throws IOException
	{
		File cmpFile = new File(srcFile.getAbsoluteFile() + ".gz");
		FileInputStream in = new FileInputStream(srcFile);
		FileOutputStream out = new FileOutputStream(cmpFile);
		GZIPOutputStream gz = new GZIPOutputStream(out);
		byte[] buffer = new byte[BUFFER_SIZE];
		int nread;
		while ((nread = in.read(buffer)) > 0)
			gz.write(buffer, 0, nread);
		// finish writes the remaining deflated data and the gzip trailer into out, so it has to
		// come before out.close.
		gz.finish();
		out.close(); in.close();
		return cmpFile;
	}
	
	public static File decompressGZip(File cmpFile) throws IOException
	{
		File decFile = new File(cmpFile.getAbsoluteFile() + ".de");
		FileInputStream in = new FileInputStream(cmpFile);
		// The gzip header is read while this stream is built, so a file that is not gzip fails
		// with an IOException before the output file is created on the next line.
		GZIPInputStream gzi = new GZIPInputStream(in);
		FileOutputStream out = new FileOutputStream(decFile);
		byte[] buffer = new byte[BUFFER_SIZE];
		int nread;
		while ((nread = gzi.read(buffer)) > 0)
			out.write(buffer, 0, nread);
		// Closing gzi also closes the FileInputStream it wraps.
		out.close(); gzi.close();
		return decFile;
	}
	
	public static File compressBZip2(File srcFile) throws IOException
	{
		File cmpFile = new File(srcFile.getAbsoluteFile() + ".bz2");
		FileInputStream in = new FileInputStream(srcFile);
		FileOutputStream out = new FileOutputStream(cmpFile);
		// The bzip2 streams come from a shared pool rather than being constructed here, and each
		// one taken is handed back by recycleStream at the end.
		CBZip2OutputStream zo = CBZip2StreamPool.getInstance().getOutputStream(out);
		byte[] buffer = new byte[BUFFER_SIZE];
		int nread;
		while ((nread = in.read(buffer)) > 0)
			zo.write(buffer, 0, nread);
		zo.close();
		out.close(); in.close();
		// The pooled stream goes back only after it and both file streams are closed.
		CBZip2StreamPool.getInstance().recycleStream(zo);
		return cmpFile;
	}
	
	public static File decompressBZip2(File cmpFile) throws IOException
	{
		
		File decFile = new File(cmpFile.getAbsoluteFile() + ".de");
		FileInputStream in = new FileInputStream(cmpFile);
		CBZip2InputStream zi = CBZip2StreamPool.getInstance().getInputStream(in);
		FileOutputStream out = new FileOutputStream(decFile);
		byte[] buffer = new byte[BUFFER_SIZE];
		int nread;
		while ((nread = zi.read(buffer)) > 0)
			out.write(buffer, 0, nread);
		out.close(); zi.close();
		CBZip2StreamPool.getInstance().recycleStream(zi);
		return decFile;
	}
	
	public static File compressLZMA(File srcFile) throws IOException
	{
		File outFile = new File(srcFile.getAbsoluteFile() + ".lzma");
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile), BUFFER_SIZE);
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile), BUFFER_SIZE);
		
		Encoder encoder = new Encoder();
		encoder.SetAlgorithm(0);
		// The dictionary size is 1 << 28 = 268,435,456 bytes (256 MiB).
		encoder.SetDictionarySize(1 << 28);
		// With no end marker, the decoder has to learn the output length from the size field
		// written below.
		encoder.SetEndMarkerMode(false);
		// decompressLZMA reads this header back as 5 property bytes, followed by the 8-byte size.
		encoder.WriteCoderProperties(out);
		long fileSize;
		// The size is taken from the file length before encoding, so 10000 bytes (0x2710) is
		// written as 0x10, 0x27 and then six zero bytes.
		fileSize = srcFile.length();
		// uncompressed size, 8 bytes little-endian
		for (int i = 0; i < 8; i++)
			out.write((int)(fileSize >>> (8 * i)) & 0xFF);
		// Both size arguments are -1 and no progress listener is given; the stored length above is
		// what tells the decoder where to stop.
		encoder.Code(in, out, -1, -1, null);
		
		in.close();
		out.close();
		return outFile;
	}
	
	public static File decompressLZMA(File srcFile) throws IOException
	{
		File outFile = new File(srcFile.getAbsoluteFile() + ".de");
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile), BUFFER_SIZE);
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile), BUFFER_SIZE);
		Decoder decoder = new Decoder();
		long outSize;
		byte properties[] = new byte[5];
		// Rejects a file shorter than the 5-byte property header.
		if (in.read(properties, 0, 5) != 5)
			throw new IOException("input .lzma file is too short");
		decoder.SetDecoderProperties(properties);
		outSize = 0;
		// Rebuilds the little-endian size written by compressLZMA by shifting byte i left by 8*i,
		// so 0x10 followed by 0x27 gives 10000; a file that ends early fails here.
		for (int i = 0; i < 8; i++) {
			int v = in.read();
			if (v < 0) throw new IOException("LZMA: Can't read stream size");
			outSize |= ((long)v) << (8 * i);
		}
		// The stored size is passed because the stream carries no end marker.
		decoder.Code(in, out, outSize);
		in.close(); out.close();
		return outFile;
	}
	
	public static void test() throws IOException
	{
		File testFile, archFile;
		StopWatch stopWatch;
		
		System.out.println();
		System.out.println("================== Buffer: " + BUFFER_SIZE);
		System.out.println();
		
		// Each pass compresses fileN.dcm and prints the compress time and ratio on one line, then
		// decompresses the archive and adds the decompress time to that line.
		for (int i = 1; i <= 4; i++)
		{
			testFile = new File("C:\\temp\\compress\\file" + (i) + ".dcm");
			stopWatch = StopWatch.getStopWatch("compress gzip file-" + i);
			stopWatch.start();
			archFile = compressGzip(testFile);
			stopWatch.stop();
			System.out.print(stopWatch.getDurationMessage());
			// The ratio is original size over compressed size, so 1000 bytes compressed to 250
			// prints 1:4.0.
			System.out.print(" ratio 1:" + ((double)testFile.length() / (double)archFile.length()) + " // ");
			
			// restart gives the same StopWatch the decompress label, and start is still called
			// after it.
			stopWatch.restart("decompress gzip file-" + i);
			stopWatch.start();
			decompressGZip(archFile);
			stopWatch.stop();
			System.out.println(stopWatch.getDurationMessage());
		}
		
		System.out.println();
		
		for (int i = 1; i <= 4; i++)
		{
			testFile = new File("C:\\temp\\compress\\file" + (i) + ".dcm");
			stopWatch = StopWatch.getStopWatch("compress LZMA file-" + i);
			stopWatch.start();
			archFile = compressLZMA(testFile);
			stopWatch.stop();
			System.out.print(stopWatch.getDurationMessage());
			System.out.print(" ratio 1:" + ((double)testFile.length() / (double)archFile.length()) + " // ");
			
			stopWatch.restart("decompress LZMA file-" + i);
			stopWatch.start();
			decompressLZMA(archFile);
			stopWatch.stop();
			System.out.println(stopWatch.getDurationMessage());
		}
	}

	public static void main(String[] args) throws IOException
	{
		// Set before test so the printed header and every copy buffer use this size.
		BUFFER_SIZE = 8192;
		test();
	}
}
