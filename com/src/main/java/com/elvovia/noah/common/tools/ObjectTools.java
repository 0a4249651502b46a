package com.elvovia.noah.common.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;

public class ObjectTools {

    /**
     * Performs an equals comparison of two <code>Object</code> references,
     * treating two nulls as equal
     *
     * @param o1 Object reference
     * @param o2 Object reference
     * @return true if both are null or
     *         (<code>o1.equals(o2)</code>)
     */
    public static boolean safeEquals(Object o1, Object o2) {
        if (o1 == null) {
            return (o2 == null);
        } else if (o2 == null) {
            return false;
        } else {
            return o1.equals(o2);
        }
    }

    /**
     * Performs a compareTo comparison of two <code>Comparable</code>
     * references, treating null as less than any non-null value
     *
     * @param c1 Object reference
     * @param c2 Object reference
     * @return 0 if both are null, -1 if only c1 is null, 1 if c2 is null
     * or <code>c1.compareTo(c2)</code>
     */
    public static <T extends Comparable<? super T>>
            int safeCompare(T c1, T c2) {
        if (c1 == null) {
            if (c2 == null) {
                return 0;
            } else {
                return -1;
            }
        } else if (c2 == null) {
            return 1;
        } else {
            return c1.compareTo(c2);
        }
    }

    /**
     * Serializes an <code>Object</code> to a <code>byte</code> array
     *
     * @param size initial size of the output buffer
     * @param o Object to serialize
     * @return byte[] output result of serialization
     * @throws IOException If an I/O error occurs
     */
    public static byte[] objectToBuffer(int size, Object o) throws IOException {
        byte[] buffer = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream(size);
        ObjectOutputStream objOut =
                new ObjectOutputStream(bout);
        objOut.writeObject(o);
        objOut.close();
        buffer = bout.toByteArray();
        bout.close();
        return buffer;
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
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } finally {
            objOut.close();
        }
    }

    /**
     * Deserializes an <code>Object</code> result from a <code>byte</code> array
     *
     * @param buffer Buffer to deserialize
     * @return Object output result of deserialization
     * @throws IOException If an I/O error occurs
     */
    public static Object bufferToObject(byte[] buffer) throws IOException {
        Object obj = null;
        ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
        ObjectInputStream objIn =
                new ObjectInputStream(bin);
        try {
            obj = objIn.readObject();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        objIn.close();
        return obj;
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
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } finally {
            objIn.close();
        }
        return obj;
    }

    /**
     * Creates a deep copy of an object by serializing and then
     * deserializing the object.
     *
     * @param obj Object to clone
     * @return new cloned object
     */
    public static Object deepClone(Object obj) {
        if (obj == null) {
            return null;
        }
        Object clone = null;
        try {
            clone = bufferToObject(objectToBuffer(2048, obj));
        } catch (Exception e) {
            throw new RuntimeException("Unable to deep clone object", e);
        }
        return clone;
    }

    /**
     * Gets info on Memory used by this Java VM
     *
     * @return String
     */
    public static String getMemoryStatus() {
        MemoryUsage mem = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long used = mem.getUsed();
        long total = mem.getCommitted();

        StringBuffer sb = new StringBuffer();
        DecimalFormat fmt = new DecimalFormat("#,##0.00");

        sb.append("----- Memory ----------");
        sb.append("\nUsed : ");
        sb.append(fmt.format(used / 1024D / 1024D) + " MB (" + String.valueOf(used * 100 / total) + "%)");
        sb.append("\nTotal: ");
        sb.append(fmt.format(total / 1024D / 1024D) + " MB");
        sb.append("\nMax  : ");
        sb.append(fmt.format(mem.getMax() / 1024D / 1024D) + " MB");
        return sb.toString();
    }
}
