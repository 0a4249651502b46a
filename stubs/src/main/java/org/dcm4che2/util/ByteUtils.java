/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: integers and tags from little and big
 * endian bytes (a tag is two 16-bit numbers, group then element).
 */
package org.dcm4che2.util;

public final class ByteUtils {
    private ByteUtils() {
    }

    public static int bytesLE2int(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
    }

    public static int bytesBE2int(byte[] b, int off) {
        return b[off] << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    public static int bytesLE2tag(byte[] b, int off) {
        return (b[off + 1] & 0xff) << 24 | (b[off] & 0xff) << 16 | (b[off + 3] & 0xff) << 8 | (b[off + 2] & 0xff);
    }

    public static int bytesBE2tag(byte[] b, int off) {
        return bytesBE2int(b, off);
    }
}
