/*
 * Replacement, written for this project, of com.twmacinta.util.MD5 (the members the project calls), over
 * java.security.MessageDigest.
 */
package com.twmacinta.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/** The MD5 digest of the file's bytes. */
	public static byte[] getHash(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] buffer = new byte[65536];
		try (InputStream in = Files.newInputStream(file.toPath())) {
			for (int n; (n = in.read(buffer)) > 0;)
				md.update(buffer, 0, n);
		}
		return md.digest();
	}

	/** Lower-case hexadecimal, two digits a byte. */
	public static String asHex(byte[] hash) {
		StringBuilder sb = new StringBuilder(hash.length * 2);
		for (byte b : hash)
			sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		return sb.toString();
	}
}
