package com.elvovia.noah.common.tools;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class NoahFileTools extends FileTools {

    /**
     * Copies data between framework objects.
     * @param in input channel of data
     * @param out output channel containing the copied data
     * @param buffsize buffer size for data transfer
     * @throws java.io.IOException in the event that data cannot be copied
     */
    public static void copyChannel(ReadableByteChannel in, WritableByteChannel out, int buffsize) throws IOException {
        copyChannel(in, out, ByteBuffer.allocateDirect(buffsize));
    }

    public static void copyChannel(ReadableByteChannel in, WritableByteChannel out, ByteBuffer buffer) throws IOException {
        buffer.clear();
        // a read may return 0 bytes while data is still pending,
        // so keep reading until the end of the input channel is reached.
        while (in.read(buffer) != -1) {
            buffer.flip();
            while (buffer.hasRemaining()) {
                out.write(buffer);
            }
            buffer.clear();
        }
    }

    /**
     * Method to create a file of fixed length filled with 0s.
     * @param out file data stream
     * @param len file length
     * @throws java.io.IOException is file cannot be zero-filled.
     */
    public static void growFileUsingSeek(RandomAccessFile out, long len) throws IOException {
        out.seek(len - 1);
        if (out.read() == -1) {
            out.write(0);   // -1 indicates we are actually at EOF
        }
    }

    /**
     * Method to create a file of fixed length filled with 0s.
     * @param out file data stream
     * @param len file length
     * @throws java.io.IOException is file cannot be zero-filled.
     */
    public static void growFileUsingBuffer(RandomAccessFile out, long len) throws IOException {
        // get size of buffer, max 128KB = 131072
        int bsize = (int) Math.max(1, Math.min((double) len / 10.0d, 128 * 1024));

        ByteBuffer buf = ByteBuffer.allocateDirect(bsize);
        FileChannel fc = out.getChannel();
        long pos = 0;

        // build file contents by starting at beginning and writing sucessive buffers
        // until we reach the end of the desired file length.
        while (pos + bsize <= len) {
            fc.write(buf);
            pos += bsize;
            // no need to flip as there is no actual data in buf
            buf.clear();
        }

        if (pos < len) {
            // need to write one more time without overloading the buffer
            int finc = (int) (len - pos);
            if (finc > 0) {
                buf.limit(finc);
                fc.write(buf);
            }
        }

        fc.force(true);
        fc.close();
        fc = null;
    }
}
