package com.elvovia.noah.common.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamTools {
    /**
     * Copies the contents of an InputStream to an OutputStream
     *
     * @param inputStream  the input to copy from
     * @param outputStream the output to copy to
     * @throws IOException if IO goes wrong
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buf = new byte[4096];
        int bytesRead;
        // read blocks until at least one byte is available or the stream ends, so -1 is the only
        // end signal. Neither stream is closed.
        while ((bytesRead = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, bytesRead);
        }
    }

    /**
     * Copies a limited number of a bytes from an InputStream to an OutputStream.
     *
     * @param inputStream    the input to copy from
     * @param outputStream   the output to copy to
     * @param numberOfBytes the number of bytes to copy
     * @throws IOException if an IO problem occurs, or if fewer bytes were copied than required
     */
    public static void copy(InputStream inputStream, OutputStream outputStream, int numberOfBytes) throws IOException {
        byte[] buf = new byte[4096];
        int bytesRead;
        int bytesToRead = numberOfBytes;
        // Each read is capped at the bytes still owed, so nothing past numberOfBytes is consumed
        // from the input. Example: 10000 bytes are read as 4096, 4096 and 1808.
        while (bytesToRead > 0 && (bytesRead = inputStream.read(buf, 0, Math.min(buf.length,bytesToRead))) != -1) {
            outputStream.write(buf, 0, bytesRead);
            bytesToRead -= bytesRead;
        }
        // The input ended early; bytes already copied stay in the output.
        if (bytesToRead > 0) {
            throw new EOFException();
        }
    }

    /**
     * Reads an InputStream into a byte array. Reads to the end of the stream if numberOfBytes is less than 0.
     * Note that the InputStream is not closed upon completion.
     *
     * @param is            InputStream to read
     * @param numberOfBytes The number of bytes to read; if numberOfBytes i negative, then
     *                      the stream is read to end
     * @return the byte[]
     * @throws IOException if an IO problem occurs, or if fewer bytes were read than required
     */
    public static byte[] read(InputStream is, int numberOfBytes) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A negative count reads to the end. Zero returns an empty array without reading.
        if (numberOfBytes < 0) {
            copy(is, bos);
        } else {
            copy(is, bos, numberOfBytes);
        }
        return bos.toByteArray();
    }

    /**
     * Reads a file into a string using the specified encoding.
     *
     * @param file     the file to read
     * @param encoding the encoding to use
     * @return the String read
     * @throws IOException if an IO problem occurs
     */
    public static String read(File file, String encoding) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            // Exactly the length seen now is read. A file that shrinks meanwhile throws
            // EOFException, and bytes added later are ignored.
            byte[] bytes = read(is, (int) file.length());
            return new String(bytes, encoding);
        } finally {
            try {
                // A failed close is ignored so it cannot hide the result or an exception from the
                // read.
                is.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * writes a string to a file with the provided encoding, overwriting the previous content if the file already
     * exists
     *
     * @param output   the String to write to the file
     * @param file     the file to write
     * @param encoding the encoding to use
     * @throws IOException if an IO problem occurs
     */
    public static void write(String output, File file, String encoding) throws IOException {
        // FileOutputStream truncates an existing file before writing.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        try {
            os.write(output.getBytes(encoding));
            // Flushing here lets a write failure surface as IOException, since errors from close
            // are swallowed below.
            os.flush();
        } finally {
            try {
                os.close();
            } catch (IOException ignore) {
            }
        }
    }
}
