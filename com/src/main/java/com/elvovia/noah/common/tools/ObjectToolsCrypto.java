package com.elvovia.noah.common.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ObjectToolsCrypto {

    /**
     * Serializes and encrypts an <code>Object</code> to a <code>byte</code> array
     *
     * @param password Password for encryption
     * @param p Object to serialize
     * @return encrypted result of serialization
     * @throws IOException If an I/O or encryption error occurs
     */
    public static byte[] objectToBuffer(String password, Object p) throws IOException {
        byte[] buf = null;
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 310000, 256);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            SecretKeySpec key = new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), "AES");
            keySpec.clearPassword();
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // output layout: salt, then IV, then ciphertext
            bos.write(salt);
            bos.write(iv);
            CipherOutputStream cos = new CipherOutputStream(bos, cipher);
            ObjectOutputStream os = new ObjectOutputStream(cos);

            // write object to output stream
            os.writeObject(p);

            os.close();
            cos.close();
            buf = bos.toByteArray();
            bos.close();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return buf;
    }

    /**
     * Serializes and encrypts an <code>Object</code> and returns the ciphertext
     * for that encrypted result as a String.
     *
     * @param o Object to serialize
     * @param pass encryption password
     * @return String output encoded in ISO-8859-1
     * @throws IOException If an I/O error occurs
     */
    public static String objectToString(Object o, String pass) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(objectToBuffer(pass, o));
        CharBuffer cb = Charset.forName("ISO-8859-1").decode(bb);
        return cb.toString();
    }

    /**
     * Serializes an <code>Object</code> to an <code>OutputStream</code>.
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
     * Decrypts and deserializes an <code>Object</code> from a <code>byte</code> array
     * written by objectToBuffer
     *
     * @param password Password for decryption
     * @param buf Buffer to deserialize
     * @return Object output result of deserialization
     * @throws IOException If an I/O or decryption error occurs
     */
    public static Object bufferToObject(String password, byte[] buf) throws IOException {
        try {
            // input layout as objectToBuffer writes it: salt, then IV, then ciphertext
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), Arrays.copyOfRange(buf, 0, 16), 310000, 256);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            SecretKeySpec key = new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), "AES");
            keySpec.clearPassword();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, buf, 16, 12));
            return streamToObject(new ByteArrayInputStream(cipher.doFinal(buf, 28, buf.length - 28)));
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Decrypts and deserializes an <code>Object</code> from a <code>String</code>
     * written by objectToString
     *
     * @param s input String
     * @param pass decryption password
     * @return Object output result of deserialization
     * @throws IOException If an I/O or decryption error occurs
     */
    public static Object stringToObject(String s, String pass) throws IOException {
        // NOTE: use ISO-8859-1 because it is guaranteed to not perform
        // conversions on any binary byte values (0-255).
        CharBuffer cb = CharBuffer.wrap(s);
        ByteBuffer bb = Charset.forName("ISO-8859-1").encode(cb);
        return bufferToObject(pass, bb.array());
    }

    /**
     * Deserializes an <code>Object</code> from an <code>InputStream</code>
     *
     * @param in InputStream to deserialize
     * @return deserialized Object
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
