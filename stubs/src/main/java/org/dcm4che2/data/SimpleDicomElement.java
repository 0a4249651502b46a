/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: an element with a plain value held as its
 * encoded bytes, converted on access according to its VR.
 */
package org.dcm4che2.data;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Every getter here ignores its cache argument and decodes the stored bytes again on each call,
 * whereas dcm4che2 keeps the decoded value in the element when cache is true.
 */
class SimpleDicomElement extends AbstractDicomElement {
    private static final long serialVersionUID = 1L;
    private final byte[] value;

    SimpleDicomElement(int tag, VR vr, boolean bigEndian, byte[] value) {
        super(tag, vr, bigEndian);
        this.value = value != null ? value : new byte[0];
    }

    @Override
    public DicomElement bigEndian(boolean big) {
        if (big == bigEndian || vr.swapUnit() == 1)
            return big == bigEndian ? this : new SimpleDicomElement(tag, vr, big, value);
        int u = vr.swapUnit();
        byte[] b = new byte[value.length];
        for (int i = 0; i + u <= value.length; i += u)
            for (int k = 0; k < u; k++)
                b[i + k] = value[i + u - 1 - k];
        return new SimpleDicomElement(tag, vr, big, b);
    }

    public int length() {
        return (value.length + 1) & ~1;
    }

    public boolean isEmpty() {
        return value.length == 0;
    }

    public int vm(SpecificCharacterSet cs) {
        if (value.length == 0)
            return 0;
        if (vr.kind == VR.BIN)
            return vr.count(value);
        String[] s = vr.toStrings(value, bigEndian, cs);
        return s == null || vr.kind == VR.RAW ? 1 : s.length;
    }

    @Override
    public byte[] getBytes() {
        return value;
    }

    @Override
    public int getInt(boolean cache) {
        int[] v = getInts(cache);
        return v.length == 0 ? 0 : v[0];
    }

    @Override
    public int[] getInts(boolean cache) {
        return vr.toInts(value, bigEndian, null);
    }

    @Override
    public double getDouble(boolean cache) {
        double[] v = getDoubles(cache);
        return v.length == 0 ? 0 : v[0];
    }

    @Override
    public double[] getDoubles(boolean cache) {
        return vr.toDoubles(value, bigEndian, null);
    }

    @Override
    public String getString(SpecificCharacterSet cs, boolean cache) {
        String[] v = getStrings(cs, cache);
        return v == null || v.length == 0 ? null : v[0];
    }

    @Override
    public String[] getStrings(SpecificCharacterSet cs, boolean cache) {
        return vr.toStrings(value, bigEndian, cs);
    }

    @Override
    public Date getDate(boolean cache) {
        Date[] d = getDates(cache);
        return d.length == 0 ? null : d[0];
    }

    @Override
    public Date[] getDates(boolean cache) {
        return vr.toDates(value, null);
    }

    @Override
    public DateRange getDateRange(boolean cache) {
        String s = getString(null, cache);
        if (s == null)
            return null;
        String[] r = VR.splitRange(s);
        return new DateRange(vr.parseDate(r[0]), vr.parseDate(r[1]));
    }

    /** The C-FIND wildcard matching of a key value (PS3.4 C.2.2.2.4): '*' any run, '?' any character. */
    @Override
    public Pattern getPattern(SpecificCharacterSet cs, boolean ignoreCase, boolean cache) {
        String s = getString(cs, cache);
        if (s == null)
            return null;
        StringBuilder re = new StringBuilder();
        for (String part : s.split("(?<=[*?])|(?=[*?])"))
            re.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
        return Pattern.compile(re.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    }
}
