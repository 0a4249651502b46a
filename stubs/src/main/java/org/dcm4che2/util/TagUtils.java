/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: tag text in the form (gggg,eeee).
 */
package org.dcm4che2.util;

public final class TagUtils {
    private TagUtils() {
    }

    public static StringBuffer toStringBuffer(int tag, StringBuffer sb) {
        return sb.append(String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF));
    }

    public static String toString(int tag) {
        return toStringBuffer(tag, new StringBuffer(11)).toString();
    }
}
