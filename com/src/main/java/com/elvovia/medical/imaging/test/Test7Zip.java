/*
 * Benchmarks FileZipper's LZMA and GZIP compression on ct.dcm and mr.dcm in the working directory.
 * Each round loads the file, compresses it into a .lz or .gz file beside it, then decompresses
 * that file into a file ending in 2.dcm, timing both steps. test runs 30 rounds of each format and
 * prints the averaged ratios and times.
 */
package com.elvovia.medical.imaging.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Test7Zip {
	/**
	 * Every input and output file lives in the directory the program was started from.
	 */
	static File userDir = new File(System.getProperty("user.dir"));

	/**
	 * Fills an array the size of the file, looping because a single read may return fewer bytes
	 * than asked.
	 */
	protected static byte[] loadFile(File file) throws IOException {
		int lenght = (int) file.length();
		byte[] data = new byte[lenght];
		FileInputStream fis = new FileInputStream(file);
		try {
			int k;
			for (int o = 0, size = lenght; o < size && (k = fis.read(data, o, size - o)) > 0; o += k) {
				// keep reading till file's done.
			}
		} finally {
			fis.close();
		}
		return data;
	}

	protected static void saveFile(byte[] data, int len, File target) throws IOException {
		FileOutputStream fos = new FileOutputStream(target);
		try {
			fos.write(data, 0, len);
		} finally {
			fos.close();
		}
	}

	static class Result {
		long compressionTimeMS;
		long decompressionTimeMS;
		double ratio;
	}

	protected static Result testLZMA(String fname) throws IOException {
		Result result = new Result();
		File source = new File(userDir, fname + ".dcm");
		byte[] dcmData = loadFile(source);

		long startTime;
		File target = new File(userDir, fname + ".lz");
		startTime = System.nanoTime();
		FileZipper.compressLZMA(dcmData, target);
		// Nanoseconds divided twice by 1000 give whole milliseconds, truncated, so a step under 1
		// ms counts as 0.
		long compressionTime = (System.nanoTime() - startTime) / 1000 / 1000;
		result.compressionTimeMS = compressionTime;
		// The ratio is original size over compressed size: 1000000 bytes compressed to 400000 give
		// 2.5.
		double ratio = (source.length()) / (double) (target.length());
		result.ratio = ratio;

		source = target;
		startTime = System.nanoTime();
		byte[] fromZipData = FileZipper.uncompressLZMA(source);
		long decompressionTime = (System.nanoTime() - startTime) / 1000 / 1000;
		result.decompressionTimeMS = decompressionTime;
		// Both formats write this same restored file, so each round overwrites the one before.
		target = new File(userDir, fname + "2.dcm");
		saveFile(fromZipData, fromZipData.length, target);
		return result;
	}

	protected static Result testGZIP(String fname) throws IOException {
		Result result = new Result();
		File source = new File(userDir, fname + ".dcm");
		byte[] dcmData = loadFile(source);

		File target = new File(userDir, fname + ".gz");
		long startTime = System.nanoTime();
		FileZipper.compressGZIP(dcmData, target);
		long compressionTime = (System.nanoTime() - startTime) / 1000 / 1000;
		result.compressionTimeMS = compressionTime;
		double ratio = (source.length()) / (double) (target.length());
		result.ratio = ratio;

		source = target;
		startTime = System.nanoTime();
		byte[] fromZipData = FileZipper.uncompressGZIP(source);
		long decompressionTime = (System.nanoTime() - startTime) / 1000 / 1000;
		result.decompressionTimeMS = decompressionTime;
		target = new File(userDir, fname + "2.dcm");
		saveFile(fromZipData, fromZipData.length, target);
		return result;
	}

	public static void test(String fname) throws IOException {
		Result totalLZMA = new Result();
		Result totalGZIP = new Result();
		Result current;
		int count = 30;
		// Rounds alternate LZMA and GZIP on the same input file.
		for (int i = 0; i < count; i++) {
			current = testLZMA(fname);
			totalLZMA.compressionTimeMS += current.compressionTimeMS;
			totalLZMA.decompressionTimeMS += current.decompressionTimeMS;
			totalLZMA.ratio += current.ratio;

			current = testGZIP(fname);
			totalGZIP.compressionTimeMS += current.compressionTimeMS;
			totalGZIP.decompressionTimeMS += current.decompressionTimeMS;
			totalGZIP.ratio += current.ratio;
		}
		// The times are averaged with integer division and so are truncated to whole milliseconds;
		// the ratios are averaged in floating point.
		totalLZMA.compressionTimeMS /= count;
		totalLZMA.decompressionTimeMS /= count;
		totalLZMA.ratio /= count;
		System.out.println("LZMA");
		System.out.println("Compress: " + totalLZMA.ratio + " at " + totalLZMA.compressionTimeMS + " ms");
		System.out.println("Uncompress: " + totalLZMA.decompressionTimeMS + " ms");

		totalGZIP.compressionTimeMS /= count;
		totalGZIP.decompressionTimeMS /= count;
		totalGZIP.ratio /= count;
		System.out.println("GZIP");
		System.out.println("Compress: " + totalGZIP.ratio + " at " + totalGZIP.compressionTimeMS + " ms");
		System.out.println("Uncompress: " + totalGZIP.decompressionTimeMS + " ms");
	}

	public static void main(String[] args) throws Exception {
		System.out.println("CT");
		test("ct");
		System.out.println("---------------------------");
		System.out.println("MR");
		test("mr");
	}
}
