/*
 * Compresses byte arrays into files and restores them, either with LZMA through the native LzmaLib
 * library loaded via JNA, or with GZIP from java.util.zip. An LZMA file holds a 4-byte big-endian
 * uncompressed size, then the property bytes returned by the compressor, then the compressed data.
 * writeSize and saveFile produce this layout, and readSize and loadFile parse it, expecting
 * exactly 5 property bytes. The LZMA methods rely on the library that the static initializer loads
 * into LZMA.
 */
package com.elvovia.medical.imaging.test;

import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * LZMA compression through the native LzmaLib, and GZIP compression, of files.
 */
public class FileZipper {

    static {
        // turn native memory faults into Java errors
        Native.setProtected(true);
        // Loaded once when the class initializes, and shared by every LZMA call after that.
        LZMA = Native.loadLibrary("LzmaLib", LzmaLib.class);
    }

    /**
     * Reads until size bytes are filled or the stream ends; a short file leaves the rest of the
     * array zero.
     */
    protected static byte[] loadBuffer(FileInputStream fis, int size) throws IOException {
        byte[] data = new byte[size];
        for (int o = 0, k = 0; o < size && (k = fis.read(data, o, size - o)) > 0; o += k);
        return data;
    }

    protected static LzmaFile loadFile(File source) throws IOException {
        // The data part is the file length minus the 4 size bytes and the 5 header bytes; for
        // example, a 1009-byte file gives 1000 bytes of data.
        int lenght = (int) source.length();
        LzmaFile lzmaFile = new LzmaFile();
        FileInputStream fis = new FileInputStream(source);
        try {
            lzmaFile.size = readSize(fis);
            lzmaFile.header = loadBuffer(fis, 5);
            lzmaFile.data = loadBuffer(fis, lenght - 5 - 4);
        } finally {
            fis.close();
        }
        return lzmaFile;
    }

    /**
     * Reads 4 bytes, most significant first: the bytes 00 01 02 03 give ((1 << 8) + 2) << 8, plus
     * 3, which is 66051.
     */
    protected static int readSize(FileInputStream fis) throws IOException {
        int tmp;
        int decompressSize = 0;

        // The byte cast turns values above 127 negative; adding 256 restores the range 0 to 255.
        tmp = (byte) (0xFF & (byte) fis.read());
        if (tmp < 0) tmp += 256;
        decompressSize = tmp << 8;

        tmp = (byte) (0xFF & (byte) fis.read());
        if (tmp < 0) tmp += 256;
        decompressSize = (decompressSize + tmp) << 8;

        tmp = (byte) (0xFF & (byte) fis.read());
        if (tmp < 0) tmp += 256;
        decompressSize = (decompressSize + tmp) << 8;

        tmp = (byte) (0xFF & (byte) fis.read());
        if (tmp < 0) tmp += 256;
        decompressSize += tmp;

        return decompressSize;
    }

    protected static void writeSize(FileOutputStream fos, int size) throws IOException {
        // Shifts of 24, 16, 8 and 0 write the most significant byte first, matching readSize.
        for (int i = 0, shift = 24; i < 4; i++, shift -= 8) {
            fos.write((byte) (0xFF & (size >> shift)));
        }
    }

    protected static void saveFile(int size, byte[] header, int propsLen, byte[] data, int len, File target) throws IOException {
        FileOutputStream fos = new FileOutputStream(target);
        try {
            writeSize(fos, size);
            // Only propsLen header bytes and len data bytes are written: the lengths read back
            // from the compressor.
            fos.write(header, 0, propsLen);
            fos.write(data, 0, len);
        } finally {
            fos.close();
        }
    }

    static LzmaLib LZMA;

    static class LzmaFile {
        int size;
        byte[] header;
        byte[] data;
    }

    public static void compressLZMA(byte[] data, File target) throws IOException {
        int sourceLen = data.length;

        // The output buffer leaves room for data that grows: 3000 input bytes get 3000 + 1000 +
        // 128 = 4128 bytes.
        byte[] lzmadata = new byte[data.length + data.length / 3 + 128];
        // Passed by reference; its value read after the call is the compressed length written to
        // the file.
        IntByReference lzmadataLen = new IntByReference(lzmadata.length);

        byte[] props = new byte[5];
        IntByReference propsSize = new IntByReference(props.length);

        int error = LZMA.LzmaCompress(lzmadata, lzmadataLen, data, sourceLen, props, propsSize, 6, 0x4000000, 3, 0, 2, 32, 2);
        if (error != 0) throw new IOException("LZMA-Compress - " + error);
        FileZipper.saveFile(sourceLen, props, propsSize.getValue(), lzmadata, lzmadataLen.getValue(), target);
    }

    public static byte[] uncompressLZMA(File source) throws IOException {
        LzmaFile lzmaFile = FileZipper.loadFile(source);

        byte[] lzmadata = lzmaFile.data;
        IntByReference lzmadataLen = new IntByReference(lzmadata.length);

        // The destination is sized from the stored size prefix, which therefore decides how many
        // bytes come back.
        byte[] destbuffer = new byte[lzmaFile.size];
        IntByReference destLen = new IntByReference(destbuffer.length);

        int error = LZMA.LzmaUncompress(destbuffer, destLen, lzmadata, lzmadataLen, lzmaFile.header, lzmaFile.header.length);
        if (error != 0) throw new IOException("LZMA-Compress - " + error);
        return destbuffer;
    }

    public static void compressGZIP(byte[] dcmData, File target) throws IOException {
        OutputStream gos = new GZIPOutputStream(new FileOutputStream(target));
        try {
            gos.write(dcmData);
        } finally {
            gos.close();
        }
    }

    public static byte[] uncompressGZIP(File source) throws IOException {
        // Starts with room for 700000 bytes and grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(700 * 1000);
        FileInputStream fis = new FileInputStream(source);
        InputStream gis;
        try {
            // If the GZIP header cannot be read, the file stream is closed here, because no GZIP
            // stream exists yet to close it.
            gis = new GZIPInputStream(fis);
        } catch (IOException e) {
            fis.close();
            throw e;
        }
        // The 65535-byte buffer is filled completely before it is copied out; offset counts the
        // bytes it holds.
        int len, offset = 0, size = 1024 * 64 - 1;
        byte[] buffer = new byte[size];
        try {
            while ((len = gis.read(buffer, offset, size - offset)) > 0) {
                if ((offset += len) == size) {
                    baos.write(buffer);
                    offset = 0;
                }
            }
            // Example: 150000 decompressed bytes give two full buffers of 65535 bytes, and the
            // remaining 18930 bytes are written here.
            if (offset > 0) {
                baos.write(buffer, 0, offset);
            }
        } finally {
            try {
                // Closing the GZIP stream also closes the file stream; a failure while closing is
                // ignored.
                gis.close();
            } catch (Exception ex) {
                //ignore exception
            }
        }

        return baos.toByteArray();
    }
}
