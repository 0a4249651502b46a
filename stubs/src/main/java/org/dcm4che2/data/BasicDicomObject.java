/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: the data set, a map of elements sorted by
 * unsigned tag. Values are encoded on put and decoded on get according to the element's VR, in the data set's Specific
 * Character Set (an item inherits the one of its parent).
 */
package org.dcm4che2.data;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Keeps elements in a TreeMap keyed by the tag as an unsigned long, so iteration runs in ascending
 * tag order even for tags at 0x80000000 and above. String puts encode through the VR in the
 * object's character set, falling back to the parent's and then to the default. Puts with no value
 * store an element whose bytes are null, except for SQ.
 */
public class BasicDicomObject implements DicomObject {
    private static final long serialVersionUID = 1L;
    private final TreeMap<Long, DicomElement> elements = new TreeMap<Long, DicomElement>();
    DicomObject parent;

    public BasicDicomObject() {
    }

    private static Long key(int tag) {
        return tag & 0xFFFFFFFFL;
    }

    public Iterator<DicomElement> iterator() {
        return elements.values().iterator();
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public void clear() {
        elements.clear();
    }

    public boolean contains(int tag) {
        return elements.containsKey(key(tag));
    }

    public boolean containsValue(int tag) {
        DicomElement e = get(tag);
        return e != null && !e.isEmpty();
    }

    public DicomElement get(int tag) {
        return elements.get(key(tag));
    }

    public DicomElement remove(int tag) {
        return elements.remove(key(tag));
    }

    public DicomElement add(DicomElement e) {
        elements.put(key(e.tag()), e);
        return e;
    }

    public String nameOf(int tag) {
        return ElementDictionary.nameOf(tag);
    }

    public SpecificCharacterSet getSpecificCharacterSet() {
        DicomElement e = get(Tag.SpecificCharacterSet);
        if (e != null)
            return SpecificCharacterSet.valueOf(e.getStrings(null, false));
        return parent != null ? parent.getSpecificCharacterSet() : null;
    }

    public DicomObject excludePrivate() {
        BasicDicomObject o = new BasicDicomObject();
        for (DicomElement e : this)
            if ((e.tag() & 0x10000) == 0)
                o.add(e);
        return o;
    }

    public DicomObject getNestedDicomObject(int tag) {
        DicomElement e = get(tag);
        return e == null || !e.hasDicomObjects() ? null : e.getDicomObject();
    }

    private DicomElement value(int tag) {
        DicomElement e = get(tag);
        return e == null || e.isEmpty() ? null : e;
    }

    public byte[] getBytes(int tag) {
        DicomElement e = get(tag);
        return e == null ? null : e.getBytes();
    }

    public int getInt(int tag) {
        return getInt(tag, 0);
    }

    public int getInt(int tag, int def) {
        DicomElement e = value(tag);
        return e == null ? def : e.getInt(false);
    }

    public int[] getInts(int tag) {
        DicomElement e = get(tag);
        return e == null ? null : e.getInts(false);
    }

    public float getFloat(int tag) {
        return getFloat(tag, 0f);
    }

    public float getFloat(int tag, float def) {
        DicomElement e = value(tag);
        return e == null ? def : e.getFloat(false);
    }

    public double getDouble(int tag) {
        return getDouble(tag, 0.0);
    }

    public double getDouble(int tag, double def) {
        DicomElement e = value(tag);
        return e == null ? def : e.getDouble(false);
    }

    public double[] getDoubles(int tag) {
        DicomElement e = get(tag);
        return e == null ? null : e.getDoubles(false);
    }

    public double[] getDoubles(int tag, double[] def) {
        DicomElement e = value(tag);
        return e == null ? def : e.getDoubles(false);
    }

    public String getString(int tag) {
        return getString(tag, null);
    }

    public String getString(int tag, String def) {
        DicomElement e = value(tag);
        String s = e == null ? null : e.getString(getSpecificCharacterSet(), false);
        return s == null ? def : s;
    }

    public String[] getStrings(int tag) {
        DicomElement e = get(tag);
        return e == null ? null : e.getStrings(getSpecificCharacterSet(), false);
    }

    public Date getDate(int tag) {
        return getDate(tag, null);
    }

    public Date getDate(int tag, Date def) {
        DicomElement e = value(tag);
        Date d = e == null ? null : e.getDate(false);
        return d == null ? def : d;
    }

    /** The day of the DA element at the time of day of the TM element. */
    public Date getDate(int daTag, int tmTag) {
        Date d = getDate(daTag), t = getDate(tmTag);
        if (d == null || t == null)
            return d;
        Calendar c = new GregorianCalendar(), ct = new GregorianCalendar();
        c.setTime(d);
        ct.setTime(t);
        for (int f : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND })
            c.set(f, ct.get(f));
        return c.getTime();
    }

    public DateRange getDateRange(int tag) {
        DicomElement e = value(tag);
        return e == null ? null : e.getDateRange(false);
    }

    private SpecificCharacterSet cs() {
        SpecificCharacterSet cs = getSpecificCharacterSet();
        return cs != null ? cs : SpecificCharacterSet.DEFAULT;
    }

    public DicomElement putNull(int tag, VR vr) {
        return vr == VR.SQ ? putSequence(tag) : putBytes(tag, vr, null);
    }

    public DicomElement putBytes(int tag, VR vr, byte[] b) {
        return putBytes(tag, vr, b, false);
    }

    public DicomElement putBytes(int tag, VR vr, byte[] b, boolean bigEndian) {
        return add(new SimpleDicomElement(tag, vr, bigEndian, b));
    }

    public DicomElement putString(int tag, VR vr, String s) {
        return putStrings(tag, vr, s == null ? null : new String[] { s });
    }

    public DicomElement putStrings(int tag, VR vr, String[] s) {
        return putBytes(tag, vr, vr.fromStrings(s, false, tag == Tag.SpecificCharacterSet ? null : cs()));
    }

    public DicomElement putInt(int tag, VR vr, int v) {
        return putInts(tag, vr, new int[] { v });
    }

    public DicomElement putInts(int tag, VR vr, int[] v) {
        return putBytes(tag, vr, vr.fromInts(v, false));
    }

    public DicomElement putFloat(int tag, VR vr, float v) {
        return putDoubles(tag, vr, new double[] { Double.parseDouble(Float.toString(v)) });
    }

    public DicomElement putDouble(int tag, VR vr, double v) {
        return putDoubles(tag, vr, new double[] { v });
    }

    public DicomElement putDoubles(int tag, VR vr, double[] v) {
        return putBytes(tag, vr, vr.fromDoubles(v, false));
    }

    public DicomElement putDate(int tag, VR vr, Date d) {
        return putBytes(tag, vr, d == null ? null : vr.fromDates(new Date[] { d }));
    }

    public DicomElement putDateRange(int tag, VR vr, DateRange r) {
        String s = r == null ? null : vr.formatDate(r.getStart()) + "-" + vr.formatDate(r.getEnd());
        return putString(tag, vr, s);
    }

    public DicomElement putSequence(int tag) {
        return add(new SequenceDicomElement(tag, this));
    }

    public DicomElement putFragments(int tag, VR vr, boolean bigEndian) {
        return add(new FragmentsDicomElement(tag, vr, bigEndian));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (DicomElement e : this)
            sb.append(e).append('\n');
        return sb.toString();
    }
}
