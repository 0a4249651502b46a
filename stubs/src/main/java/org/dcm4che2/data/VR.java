/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: value representations (PS3.5 6.2) with the
 * conversions between their encoded bytes and strings, numbers and dates.
 */
package org.dcm4che2.data;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public final class VR implements Serializable {
    private static final long serialVersionUID = 1L;
    static final int MULTI = 0, TEXT = 1, BIN = 2, RAW = 3, SEQ = 4;
    private static final HashMap<String, VR> BY_NAME = new HashMap<String, VR>();

    public static final VR AE = new VR("AE", MULTI, 0), AS = new VR("AS", MULTI, 0), AT = new VR("AT", BIN, 4),
            CS = new VR("CS", MULTI, 0), DA = new VR("DA", MULTI, 0), DS = new VR("DS", MULTI, 0),
            DT = new VR("DT", MULTI, 0), FL = new VR("FL", BIN, 4), FD = new VR("FD", BIN, 8),
            IS = new VR("IS", MULTI, 0), LO = new VR("LO", MULTI, 0), LT = new VR("LT", TEXT, 0),
            OB = new VR("OB", RAW, 1), OD = new VR("OD", RAW, 8), OF = new VR("OF", RAW, 4),
            OL = new VR("OL", RAW, 4), OV = new VR("OV", RAW, 8), OW = new VR("OW", RAW, 2),
            PN = new VR("PN", MULTI, 0), SH = new VR("SH", MULTI, 0), SL = new VR("SL", BIN, 4),
            SQ = new VR("SQ", SEQ, 0), SS = new VR("SS", BIN, 2), ST = new VR("ST", TEXT, 0),
            SV = new VR("SV", BIN, 8), TM = new VR("TM", MULTI, 0), UC = new VR("UC", MULTI, 0),
            UI = new VR("UI", MULTI, 0), UL = new VR("UL", BIN, 4), UN = new VR("UN", RAW, 1),
            UR = new VR("UR", TEXT, 0), US = new VR("US", BIN, 2), UT = new VR("UT", TEXT, 0),
            UV = new VR("UV", BIN, 8);

    private final String name;
    final int kind;
    /** bytes of one binary value; also the unit of byte swapping */
    final int size;

    private VR(String name, int kind, int size) {
        this.name = name;
        this.kind = kind;
        this.size = size;
        BY_NAME.put(name, this);
    }

    /** The VR of a two-letter code, null when unknown. */
    public static VR valueOf(String name) {
        return BY_NAME.get(name);
    }

    public int code() {
        return name.charAt(0) << 8 | name.charAt(1);
    }

    /** Explicit VR encoding uses a 4-byte value length (PS3.5 7.1.2). */
    public boolean hasLongLength() {
        return kind == RAW || kind == SEQ || this == UT || this == UC || this == UR || this == SV || this == UV;
    }

    /** The byte that pads a value to even length. */
    public int padding() {
        return (kind == MULTI || kind == TEXT) && this != UI ? ' ' : 0;
    }

    /** Unit of byte swapping between little and big endian: AT swaps its two 16-bit halves. */
    int swapUnit() {
        return this == AT ? 2 : (kind == BIN || kind == RAW) ? size : 1;
    }

    @Override
    public String toString() {
        return name;
    }

    private Object readResolve() throws ObjectStreamException {
        return BY_NAME.get(name);
    }

    // ---------------------------------------------------------------- decoding

    String[] toStrings(byte[] b, boolean be, SpecificCharacterSet cs) {
        if (b == null)
            return new String[0];
        switch (kind) {
        case MULTI:
        case TEXT: {
            String s = cs(cs).decode(b);
            if (s.trim().isEmpty() && s.indexOf('\\') < 0)
                return new String[0];
            String[] v = kind == MULTI ? s.split("\\\\", -1) : new String[] { s };
            for (int i = 0; i < v.length; i++)
                v[i] = kind == TEXT ? stripEnd(v[i]) : v[i].trim();
            return v;
        }
        case BIN: {
            int n = b.length / size;
            String[] v = new String[n];
            for (int i = 0; i < n; i++)
                v[i] = this == AT ? String.format("%08X", (int) bin(b, i, be))
                        : this == FL ? format(Double.parseDouble(Float.toString((float) dbl(b, i, be))))
                        : this == FD ? format(dbl(b, i, be)) : Long.toString(bin(b, i, be));
            return v;
        }
        case RAW:
            return this == UN && isText(b) ? LO.toStrings(b, be, cs) : null;
        default:
            return null;
        }
    }

    private static SpecificCharacterSet cs(SpecificCharacterSet cs) {
        return cs != null ? cs : SpecificCharacterSet.DEFAULT;
    }

    private static boolean isText(byte[] b) {
        for (byte x : b)
            if ((x & 0xff) < 0x20 && x != 0 && x != '\r' && x != '\n' && x != '\t' && x != 0x1b)
                return false;
        return b.length > 0;
    }

    private static String stripEnd(String s) {
        int n = s.length();
        while (n > 0 && (s.charAt(n - 1) <= ' '))
            n--;
        return s.substring(0, n);
    }

    /** Integer value i of a BIN or RAW value. */
    long bin(byte[] b, int i, boolean be) {
        int sz = size, off = i * sz;
        if (this == AT)
            return (bin16(b, off, be) << 16) | bin16(b, off + 2, be);
        long v = 0;
        for (int k = 0; k < sz; k++)
            v |= (b[off + k] & 0xffL) << (8 * (be ? sz - 1 - k : k));
        if (this == SS)
            return (short) v;
        if (this == SL)
            return (int) v;
        return v;
    }

    private static long bin16(byte[] b, int off, boolean be) {
        return be ? (b[off] & 0xff) << 8 | (b[off + 1] & 0xff) : (b[off + 1] & 0xff) << 8 | (b[off] & 0xff);
    }

    private double dbl(byte[] b, int i, boolean be) {
        long v = bin(b, i, be);
        if (this == FL || this == OF)
            return Float.intBitsToFloat((int) v);
        if (this == FD || this == OD)
            return Double.longBitsToDouble(v);
        return v;
    }

    int count(byte[] b) {
        return b == null ? 0 : b.length / size;
    }

    double[] toDoubles(byte[] b, boolean be, SpecificCharacterSet cs) {
        if (kind == BIN || kind == RAW) {
            double[] d = new double[count(b)];
            for (int i = 0; i < d.length; i++)
                d[i] = dbl(b, i, be);
            return d;
        }
        String[] s = toStrings(b, be, cs);
        double[] d = new double[s.length];
        for (int i = 0; i < d.length; i++)
            d[i] = s[i].isEmpty() ? 0 : Double.parseDouble(s[i]);
        return d;
    }

    int[] toInts(byte[] b, boolean be, SpecificCharacterSet cs) {
        int[] v;
        if (kind == BIN || kind == RAW) {
            v = new int[count(b)];
            for (int i = 0; i < v.length; i++)
                v[i] = this == FL || this == FD || this == OF || this == OD ? (int) dbl(b, i, be) : (int) bin(b, i, be);
        } else {
            String[] s = toStrings(b, be, cs);
            v = new int[s.length];
            for (int i = 0; i < v.length; i++)
                v[i] = s[i].isEmpty() ? 0 : parseInt(s[i]);
        }
        return v;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(s);
        }
    }

    Date[] toDates(byte[] b, SpecificCharacterSet cs) {
        String[] s = toStrings(b, false, cs);
        Date[] d = new Date[s.length];
        for (int i = 0; i < d.length; i++)
            d[i] = parseDate(s[i]);
        return d;
    }

    Date parseDate(String s) {
        if (s == null || s.isEmpty())
            return null;
        Calendar c = new GregorianCalendar();
        c.clear();
        if (this == TM) {
            c.set(1970, 0, 1);
            setTime(c, s);
        } else if (this == DT) {
            int z = Math.max(s.indexOf('+', 1), s.indexOf('-', 1));
            if (z > 0) {
                c.setTimeZone(TimeZone.getTimeZone("GMT" + s.substring(z, z + 3) + ":" + s.substring(z + 3)));
                s = s.substring(0, z);
            }
            c.set(num(s, 0, 4), s.length() >= 6 ? num(s, 4, 2) - 1 : 0, s.length() >= 8 ? num(s, 6, 2) : 1);
            if (s.length() > 8)
                setTime(c, s.substring(8));
        } else {
            s = s.replace(".", "").replace("-", "");
            c.set(num(s, 0, 4), num(s, 4, 2) - 1, num(s, 6, 2));
        }
        return c.getTime();
    }

    private static void setTime(Calendar c, String s) {
        s = s.replace(":", "");
        int dot = s.indexOf('.');
        String hms = dot < 0 ? s : s.substring(0, dot);
        c.set(Calendar.HOUR_OF_DAY, num(hms, 0, 2));
        c.set(Calendar.MINUTE, hms.length() >= 4 ? num(hms, 2, 2) : 0);
        c.set(Calendar.SECOND, hms.length() >= 6 ? num(hms, 4, 2) : 0);
        if (dot >= 0) {
            String f = (s.substring(dot + 1) + "000").substring(0, 3);
            c.set(Calendar.MILLISECOND, Integer.parseInt(f));
        }
    }

    private static int num(String s, int off, int len) {
        return Integer.parseInt(s.substring(off, off + len));
    }

    // ---------------------------------------------------------------- encoding

    byte[] fromStrings(String[] v, boolean be, SpecificCharacterSet cs) {
        if (v == null || v.length == 0)
            return new byte[0];
        if (kind == BIN || (kind == RAW && this != OB && this != UN)) {
            double[] d = new double[v.length];
            for (int i = 0; i < v.length; i++)
                d[i] = this == AT ? Long.parseLong(v[i].replaceAll("[(),]", ""), 16) : Double.parseDouble(v[i].trim());
            return fromDoubles(d, be);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            if (i > 0)
                sb.append('\\');
            if (v[i] != null)
                sb.append(v[i]);
        }
        return pad(cs(cs).encode(sb.toString()));
    }

    byte[] pad(byte[] b) {
        if ((b.length & 1) == 0)
            return b;
        byte[] p = new byte[b.length + 1];
        System.arraycopy(b, 0, p, 0, b.length);
        p[b.length] = (byte) padding();
        return p;
    }

    byte[] fromInts(int[] v, boolean be) {
        if (kind == BIN || kind == RAW) {
            int sz = size;
            byte[] b = new byte[v.length * sz];
            for (int i = 0; i < v.length; i++)
                if (this == FL || this == FD || this == OF || this == OD)
                    putDouble(b, i, v[i], be);
                else
                    putBin(b, i * sz, v[i], be);
            return b;
        }
        String[] s = new String[v.length];
        for (int i = 0; i < v.length; i++)
            s[i] = Integer.toString(v[i]);
        return fromStrings(s, be, null);
    }

    byte[] fromDoubles(double[] v, boolean be) {
        if (kind == BIN || kind == RAW) {
            int sz = size;
            byte[] b = new byte[v.length * sz];
            for (int i = 0; i < v.length; i++)
                if (this == FL || this == FD || this == OF || this == OD)
                    putDouble(b, i, v[i], be);
                else
                    putBin(b, i * sz, (long) v[i], be);
            return b;
        }
        String[] s = new String[v.length];
        for (int i = 0; i < v.length; i++)
            s[i] = this == IS ? Long.toString(Math.round(v[i])) : format(v[i]);
        return fromStrings(s, be, null);
    }

    private void putDouble(byte[] b, int i, double d, boolean be) {
        if (size == 4)
            putBin(b, i * 4, Float.floatToIntBits((float) d), be);
        else
            putBin(b, i * 8, Double.doubleToLongBits(d), be);
    }

    private void putBin(byte[] b, int off, long v, boolean be) {
        if (this == AT) {
            putBin2(b, off, v >>> 16, be);
            putBin2(b, off + 2, v, be);
            return;
        }
        for (int k = 0; k < size; k++)
            b[off + (be ? size - 1 - k : k)] = (byte) (v >>> (8 * k));
    }

    private static void putBin2(byte[] b, int off, long v, boolean be) {
        b[off + (be ? 1 : 0)] = (byte) v;
        b[off + (be ? 0 : 1)] = (byte) (v >>> 8);
    }

    byte[] fromDates(Date[] d) {
        String[] s = new String[d.length];
        for (int i = 0; i < d.length; i++)
            s[i] = formatDate(d[i]);
        return fromStrings(s, false, null);
    }

    String formatDate(Date d) {
        if (d == null)
            return "";
        String da = "%1$tY%1$tm%1$td", tm = "%1$tH%1$tM%1$tS.%1$tL";
        return String.format(this == DA ? da : this == TM ? tm : da + tm, d);
    }

    /** Decimal text of at most 16 characters (DS, PS3.5 6.2). */
    static String format(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        String s = Double.toString(d);
        for (int p = 15; s.length() > 16 && p > 0; p--) {
            BigDecimal bd = new BigDecimal(d).round(new MathContext(p)).stripTrailingZeros();
            s = bd.toPlainString().length() <= 16 ? bd.toPlainString() : bd.toString();
        }
        return s;
    }

    /** Splits a range value "a-b" (either end may be empty). */
    static String[] splitRange(String s) {
        int i = s.indexOf('-');
        return i < 0 ? new String[] { s, s } : new String[] { s.substring(0, i), s.substring(i + 1) };
    }
}
