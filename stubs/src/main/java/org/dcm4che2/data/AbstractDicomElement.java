/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: what all element kinds share; the
 * operations a kind does not support throw UnsupportedOperationException.
 */
package org.dcm4che2.data;

import java.util.Date;
import java.util.regex.Pattern;

import org.dcm4che2.util.TagUtils;

/**
 * Base for the element kinds. It keeps the tag, VR and byte order and gives empty defaults for
 * value reads: null, zero, or no items. Item and fragment edits throw
 * UnsupportedOperationException unless a subclass overrides them. getFloat and getFloats are
 * narrowed from the double reads. toStringBuffer prints the tag, VR, length and the joined string
 * values, cut at maxValLen.
 */
abstract class AbstractDicomElement implements DicomElement {
    private static final long serialVersionUID = 1L;
    protected final int tag;
    protected final VR vr;
    protected final boolean bigEndian;

    AbstractDicomElement(int tag, VR vr, boolean bigEndian) {
        this.tag = tag;
        this.vr = vr;
        this.bigEndian = bigEndian;
    }

    public int tag() {
        return tag;
    }

    public VR vr() {
        return vr;
    }

    public boolean bigEndian() {
        return bigEndian;
    }

    /**
     * Returns this for either byte order, unlike dcm4che2, which gives an element with its value
     * bytes swapped when the order differs.
     */
    public DicomElement bigEndian(boolean big) {
        return this;
    }

    public DicomElement share() {
        return this;
    }

    public DicomElement filterItems(DicomObject filter) {
        return this;
    }

    public boolean hasItems() {
        return false;
    }

    public boolean hasDicomObjects() {
        return false;
    }

    public boolean hasFragments() {
        return false;
    }

    public int countItems() {
        return 0;
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException();
    }

    public DicomObject getDicomObject() {
        return null;
    }

    public DicomObject getDicomObject(int index) {
        throw unsupported();
    }

    public DicomObject addDicomObject(DicomObject item) {
        throw unsupported();
    }

    public DicomObject addDicomObject(int index, DicomObject item) {
        throw unsupported();
    }

    public DicomObject setDicomObject(int index, DicomObject item) {
        throw unsupported();
    }

    public boolean removeDicomObject(DicomObject item) {
        throw unsupported();
    }

    public DicomObject removeDicomObject(int index) {
        throw unsupported();
    }

    public byte[] getFragment(int index) {
        throw unsupported();
    }

    public byte[] addFragment(byte[] b) {
        throw unsupported();
    }

    public byte[] addFragment(int index, byte[] b) {
        throw unsupported();
    }

    public byte[] setFragment(int index, byte[] b) {
        throw unsupported();
    }

    public boolean removeFragment(byte[] b) {
        throw unsupported();
    }

    public byte[] removeFragment(int index) {
        throw unsupported();
    }

    public byte[] getBytes() {
        return null;
    }

    public int getInt(boolean cache) {
        return 0;
    }

    public int[] getInts(boolean cache) {
        return null;
    }

    public float getFloat(boolean cache) {
        return (float) getDouble(cache);
    }

    public float[] getFloats(boolean cache) {
        double[] d = getDoubles(cache);
        if (d == null)
            return null;
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++)
            f[i] = (float) d[i];
        return f;
    }

    public double getDouble(boolean cache) {
        return 0;
    }

    public double[] getDoubles(boolean cache) {
        return null;
    }

    public String getString(SpecificCharacterSet cs, boolean cache) {
        return null;
    }

    public String[] getStrings(SpecificCharacterSet cs, boolean cache) {
        return null;
    }

    public Date getDate(boolean cache) {
        return null;
    }

    public Date[] getDates(boolean cache) {
        return null;
    }

    public DateRange getDateRange(boolean cache) {
        return null;
    }

    public Pattern getPattern(SpecificCharacterSet cs, boolean ignoreCase, boolean cache) {
        return null;
    }

    public StringBuffer toStringBuffer(StringBuffer sb, int maxValLen) {
        if (sb == null)
            sb = new StringBuffer();
        TagUtils.toStringBuffer(tag, sb).append(' ').append(vr).append(" #").append(length());
        String[] v = getStrings(null, false);
        if (v != null) {
            String s = String.join("\\", v);
            sb.append(" [").append(maxValLen > 0 && s.length() > maxValLen ? s.substring(0, maxValLen) + "..." : s)
                    .append(']');
        } else if (countItems() > 0)
            sb.append(" (").append(countItems()).append(hasFragments() ? " fragments)" : " items)");
        return sb;
    }

    @Override
    public String toString() {
        return toStringBuffer(null, 64).toString();
    }
}
