package com.elvovia.noah.common.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class NoahObjectTools extends ObjectTools {
    protected static final String STRING_ENCODING = "ISO-8859-1";

    // i use ISO-8859-1 (LATIN-1) because it retains all values 0-255
    // (for byte-level serialization)
    // and there are no errors returned when the value is not known
    /**
     * Serializes an <code>Object</code> and returns a <code>String</code>
     * to represent the serialized <code>Object</code>
     *
     * @param size initial size of the output buffer
     * @param o Object to serialize
     * @return String output result of serialization
     * @throws IOException If an I/O error occurs
     */
    public static String objectToString(int size, Object o) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(objectToBuffer(size, o));
        CharBuffer cb = Charset.forName(STRING_ENCODING).decode(bb);
        return cb.toString();
    }

    /**
     * Serializes an <code>Object</code> to an <code>OutputStream</code>
     *
     * @param o Object to serialize
     * @param out OutputStream to receive the serialized Object
     * @throws IOException If an I/O error occurs
     */
    public static void objectToStream(Object o, OutputStream out) throws IOException {
        ObjectOutputStream objOut =
                new ObjectOutputStream(out);
        try {
            objOut.writeObject(o);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            objOut.close();
        }
    }

    /**
     * Deserializes an <code>Object</code> result from a <code>String</code>
     *
     * @param s String input to deserialize
     * @return Object output result of deserialization
     * @throws IOException If an I/O error occurs
     */
    public static Object stringToObject(String s) throws IOException {
        CharBuffer cb = CharBuffer.wrap(s);
        ByteBuffer bb = Charset.forName(STRING_ENCODING).encode(cb);
        byte[] buffer = bb.array();
        return bufferToObject(buffer);
    }

    /**
     * Deserializes an <code>Object</code> from an <code>InputStream</code>
     *
     * @param in InputStream containing serialized object data
     * @return Object output result of deserialization
     * @throws IOException If an I/O error occurs
     */
    public static Object streamToObject(InputStream in) throws IOException {
        Object obj = null;
        ObjectInputStream objIn =
                new ObjectInputStream(in);
        try {
            obj = objIn.readObject();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            objIn.close();
        }
        return obj;
    }

}
