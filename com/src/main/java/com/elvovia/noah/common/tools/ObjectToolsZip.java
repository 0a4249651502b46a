package com.elvovia.noah.common.tools;

import com.elvovia.noah.common.stream.base64.FastBase64InputStream;
import com.elvovia.noah.common.stream.base64.FastBase64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ObjectToolsZip {

    /**
     * The classes that messages, entities, image models and image attributes are made of, and the
     * exceptions that an error reply carries as causes, from whatever library threw them. A stream
     * read from the network takes this filter, which refuses any other class.
     */
    public static final ObjectInputFilter CLASS_FILTER = new ObjectInputFilter() {
        final ObjectInputFilter classes = ObjectInputFilter.Config.createFilter(
                "com.elvovia.**;java.lang.*;java.util.*;java.math.*;java.sql.*;java.io.*;java.awt.*;java.awt.geom.*;"
                + "javax.vecmath.*;org.joda.time.Duration;org.joda.time.base.BaseDuration;org.dcm4che2.data.*;!*");

        public Status checkInput(FilterInfo info) {
            return info.serialClass() != null && Throwable.class.isAssignableFrom(info.serialClass())
                    ? Status.ALLOWED : classes.checkInput(info);
        }
    };

    /**
     * Serializes an <code>Object</code> to a <code>byte</code> array
     * and compresses the output with GZIP.
     *
     * @param size initial size of the output buffer
     * @param o Object to serialize
     * @return byte[] output result of serialization
     * @throws IOException If an I/O error occurs
     */
    public static byte[] objectToBuffer(int size, Object o) throws IOException {
        byte[] buf = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream(size);
        ObjectOutputStream objOut =
                new ObjectOutputStream(new GZIPOutputStream(bout));
        try {
            objOut.writeObject(o);
        } finally {
            objOut.close();
        }
        buf = bout.toByteArray();
        bout.close();
        return buf;
    }

    /**
     * Serializes an object, compresses the resulting byte array, encodes it,
     * and returns a String containing the encoded representation of the
     * zipped object.
     * @param size the size of the internal output buffer, in bytes.
     * @param o the object to serialize.
     * @return the encoded string.
     * @throws IOException in the event of a serialization error.
     */
    public static String objectToString(int size, Object o) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(objectToBuffer(size, o));
        CharBuffer cb = Charset.forName("ISO-8859-1").decode(bb);
        return cb.toString();
    }

    /**
     * Serializes an object to an output stream with data optionally encoded with <code>FastBase64OutputStream</code>.
     * @param o the object to serialize.
     * @param out the output stream to write the serialized data.
     * @param b64enc true if base64 encoding should be used.
     * @throws IOException in the event of a serialization error.
     */
    public static void objectToStream(Object o, OutputStream out, boolean b64enc) throws IOException {
        if (b64enc) {
            // encoding of binary data causes it to grow 4/3rds of its original size
            out = new FastBase64OutputStream(out);
        }
        ObjectOutputStream objOut =
                new ObjectOutputStream(new GZIPOutputStream(out));
        try {
            objOut.writeObject(o);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } finally {
            objOut.close();
        }
    }

    /**
     * Deserializes an <code>Object</code> result from a <code>byte</code> array
     *
     * @param buf Buffer to deserialize
     * @return Object output result of deserialization
     * @throws IOException If an I/O error occurs
     */
    public static Object bufferToObject(byte[] buf) throws IOException {
        return (streamToObject(new ByteArrayInputStream(buf), false));
    }

    /**
     * Decompresses a string encoded in ISO-8859-1, and deserializes the object it contains.
     * @param s the string to decode.
     * @return the deserialized object.
     * @throws IOException in the event of a deserialization error.
     */
    public static Object stringToObject(String s) throws IOException {
        // NOTE: use ISO-8859-1 because it is guaranteed to not perform
        // conversions on any binary byte values (0-255).
        CharBuffer cb = CharBuffer.wrap(s);
        ByteBuffer bb = Charset.forName("ISO-8859-1").encode(cb);
        return bufferToObject(bb.array());
    }

    /**
     * Reads compressed, serialized data from an input stream with optional decoding.
     * @param in the input stream containing serialized data.
     * @param b64 true if base64 is used.
     * @return the object that was serialized in <code>in</code>
     * @throws IOException in the event of a deserialization error.
     */
    public static Object streamToObject(InputStream in, boolean b64) throws IOException {
        Object obj = null;
        // optionally decode base64 input
        if (b64) {
            in = new FastBase64InputStream(in);
        }
        GZIPInputStream gzIn = new GZIPInputStream(in);
        ObjectInputStream objIn;
        try {
            objIn = new ObjectInputStream(gzIn);
            objIn.setObjectInputFilter(CLASS_FILTER);
        } catch (IOException e) {
            gzIn.close();
            throw e;
        }
        try {
            obj = objIn.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } finally {
            objIn.close();
        }
        return obj;
    }
}
