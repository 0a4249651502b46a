package com.elvovia.noah.common.tools;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Various mathematical functions not found in
 * <code>java.lang.Math</code>
 */
public class MathTools {
    /**
     * Mapping of number of decimal places to factor by which rounding will
     * be done
     */
    static double[] round_factor = {0.0, 10.0, 100.0, 1000.0, 10000.0,
                                    100000.0, 1000000.0, 10000000.0,
                                    100000000.0, 1000000000.0};
    /** Equivalent to 0.5 represented as a BigDecimal */
    protected static final BigDecimal HALF = new BigDecimal("0.5");
    /** Map of hexdecimal digits where array index is numeric value */
    protected static final char[] hexDigit = {'0', '1', '2', '3', '4', '5',
                                              '6', '7', '8', '9', 'A', 'B',
                                              'C', 'D', 'E', 'F'};

    //==================================== Rounding =======================================
    /**
     * Returns a <code>double</code> value after being rounded to a given number
     * of places past the decimal point.
     *
     * @param value <code>double</code> value to be rounded
     * @param places number of places past decimal point to round at
     * @return rounded value
     */
    public static double round(double value, int places) {
        if (places > 0 && places < round_factor.length) {
            return ((double) Math.round(value * round_factor[places])) /
                   round_factor[places];
        } else if (places == 0) {
            return Math.round(value);
        } else {
            return value;
        }
    }

    /**
     * Rounds the value of a <code>BigDecimal</code> half up to the given number
     * of places past the decimal point, then constrains the result to a
     * maximum precision.
     * @param value value to be rounded
     * @param precision maximum precision
     * @param scale number of places past decimal point to round value.
     * @return new rounded value whose precision does not exceed the given limit.
     */
    public static BigDecimal round(BigDecimal value, int precision, int scale) {
        // strategy is to create a new unscaled value and set the desired scale
        MathContext m = new MathContext(precision);
        BigInteger unscaled = value.setScale(scale, RoundingMode.HALF_UP).unscaledValue();
        return new BigDecimal(unscaled, scale, m);
    }

    /**
     * Compares two <code>double</code> for equality
     *
     * @param a <code>double</code> to compare
     * @param b <code>double</code> to compare
     * @param places number of digits after decimal point to use for precision of comparison
     * @return true if a is equal to b
     */
    public static boolean equals(double a, double b, int places) {
        double diff = a - b;
        if (diff < 0.0d) {
            diff *= -1;
        }
        double roundedDiff = MathTools.round(diff, places);
        if (places > 0 && places < round_factor.length) {
            return (roundedDiff < (1.0 / round_factor[places]));
        } else if (places == 0) {
            return (a == b);
        } else {
            return false;
        }
    }

    //===================================== Integers, hexadecimal, etc. ==================================
    /**
     * Converts an integer from 0-15 to hexadecimal representation
     * from '0' to '9' or 'A' to 'F'
     *
     * @param num integer from 0 to 15
     * @return hexadecimal representation
     */
    public static char nibbleToHex(int num) {
        return hexDigit[num & 0x0F];
    }

    /**
     * Converts an unsigned byte (integer represented as value 0-255)
     * to hexadecimal equivalent
     *
     * @param b & 0xff
     * @return String of 2 characters from '0' to '9' or 'A' to 'F'
     */
    public static String byteToHex(int b) {
        return String.valueOf(hexDigit[(b >> 4) & 0x0F]) + hexDigit[b & 0x0F];
    }

    /**
     * Converts two bytes of data to hexadecimal equivalent
     *
     * @param b the two least significant bytes of the int are used to represent the hex
     * @return String of 4 characters from '0' to '9' or 'A' to 'F'
     */
    public static String shortToHex(int b) {
        return byteToHex((b >> 8) & 0x0FF) + byteToHex(b & 0x0FF);
    }

    /**
     * Converts a byte array to a hexadecimal equivalent
     *
     * @param b the bytes to convert to hex
     * @return string of size (2 * b.length) 2 characters for each byte
     */
    public static String bytesToHex(byte[] b) {
        int len = b.length;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < len; i++) {
            buf.append(byteToHex(b[i]));
        }
        return buf.toString();
    }

    /**
     * Generates an MD5 hash
     *
     * @param message message to be hashed
     * @return hash digest
     */
    public static String getMD5Digest(String message) {
        String hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] b = md.digest();
            hash = MathTools.bytesToHex(b);
        } catch (NoSuchAlgorithmException e) {
        }
        return hash;
    }

    /**
     * Truncates a <code>double</code> value past the given number
     * of places past the decimal point.
     *
     * @param value <code>double</code> value to be truncated
     * @param places number of places past decimal point to truncate at
     * @return truncated value
     */
    public static double truncate(double value, int places) {
        if (places > 0 && places < round_factor.length) {
            return ((value < 0 ? Math.ceil(value * round_factor[places])
                                        : Math.floor(value * round_factor[places]))) /
                   round_factor[places];
        } else if (places == 0) {
            return value < 0 ? Math.ceil(value) : Math.floor(value);
        } else {
            return value;
        }
    }

    /**
     * Returns the exponent of the power of 2 that is equal to or greater than given number.
     *
     * @param value input value
     * @return n such that 2**n is equal to or closest to, but not
     * less than <code>value</code>
     */
    public static int closestPowerOfTwo(int value) {
        return (int) Math.ceil(Math.log(value) / Math.log(2.0));
    }

    /**
     * Returns a larger or equal number that is a power of 2.
     *
     * @param value input value such that 0 &lt; num &lt; 2147483648 (int max)
     * @return integer that is a power of 2, such that the power is
     * equal to or closest to, but not less than <code>value</code>
     */
    public static int ensurePowerOfTwo(int value) {
        return (int) Math.pow(2.0, 32 - Integer.numberOfLeadingZeros(value - 1));
    }

    //===================================== Byte Array Conversions ==================================
    /**
     * Converts 2 bytes to a <code>short</code>
     *
     * @param buffer Bytes to convert
     * @return short value for bytes
     */
    public static short bytesToShort(byte[] buffer) {
        return (short) ( (((short) (buffer[0] < 0
                             ? buffer[0] + 256
                             : buffer[0])) << 8) +
                        ((short) (buffer[1] < 0
                                  ? buffer[1] + 256
                                  : buffer[1])));
    }

    /**
     * Converts 2 bytes in a <code>byte</code> array
     * beginning at <code>offset</code> into a <code>short</code>
     *
     * @param buffer Bytes to convert
     * @param offset position of first byte in buffer
     * @return short value for bytes
     */
    public static short bytesToShort(byte[] buffer, int offset) {
        return (short) ( (((short) (buffer[offset + 0] < 0
                             ? buffer[offset + 0] + 256
                             : buffer[offset + 0])) << 8) +
                        ((short) (buffer[offset + 1] < 0
                                  ? buffer[offset + 1] + 256
                                  : buffer[offset + 1])));
    }

    /**
     * Converts 4 bytes to a <code>int</code>
     *
     * @param buffer Bytes to convert
     * @return int value for bytes
     */
    public static int bytesToInt(byte[] buffer) {
        return (  (  (  ( (buffer[0] < 0
                             ? buffer[0] + 256
                             : buffer[0]) << 8) +
                        (buffer[1] < 0
                                  ? buffer[1] + 256
                                  : buffer[1]) << 8) +
                     (buffer[2] < 0
                                  ? buffer[2] + 256
                                  : buffer[2]) << 8) +
                    (buffer[3] < 0
                                  ? buffer[3] + 256
                                  : buffer[3]) );
    }

    /**
     * Converts 4 bytes in a <code>byte</code> array
     * beginning at <code>offset</code> into a <code>int</code>
     *
     * @param buffer Bytes to convert
     * @param offset position of first byte in buffer
     * @return int value for bytes
     */
    public static int bytesToInt(byte[] buffer, int offset) {
        return (  (  (  ( (buffer[offset + 0] < 0
                             ? buffer[offset + 0] + 256
                             : buffer[offset + 0]) << 8) +
                        (buffer[offset + 1] < 0
                                  ? buffer[offset + 1] + 256
                                  : buffer[offset + 1]) << 8) +
                     (buffer[offset + 2] < 0
                                  ? buffer[offset + 2] + 256
                                  : buffer[offset + 2]) << 8) +
                    (buffer[offset + 3] < 0
                                  ? buffer[offset + 3] + 256
                                  : buffer[offset + 3]) );
    }

    /**
     * Converts 8 bytes to a <code>long</code>
     *
     * @param buffer Bytes to convert
     * @return long value for bytes
     */
    public static long bytesToLong(byte[] buffer) {
        return (  (  (  (  (  (  (  ( (buffer[0] < 0
                             ? (long) (buffer[0] + 256)
                             : buffer[0]) << 8) +
                        (buffer[1] < 0
                                  ? (long) (buffer[1] + 256)
                                  : buffer[1]) << 8) +
                     (buffer[2] < 0
                                  ? (long) (buffer[2] + 256)
                                  : buffer[2]) << 8) +
                    (buffer[3] < 0
                                  ? (long) (buffer[3] + 256)
                                  : buffer[3]) << 8) +
                   (buffer[4] < 0
                                  ? (long) (buffer[4] + 256)
                                  : buffer[4]) << 8) +
                  (buffer[5] < 0
                                  ? (long) (buffer[5] + 256)
                                  : buffer[5]) << 8) +
                 (buffer[6] < 0
                                  ? (long) (buffer[6] + 256)
                                  : buffer[6]) << 8) +
                (buffer[7] < 0
                                  ? (long) (buffer[7] + 256)
                                  : buffer[7]) );
    }

    /**
     * Converts 8 bytes in a <code>byte</code> array
     * beginning at <code>offset</code> into a <code>long</code>
     *
     * @param buffer Bytes to convert
     * @param offset position of first byte in buffer
     * @return long value for bytes
     */
    public static long bytesToLong(byte[] buffer, int offset) {
        return (  (  (  (  (  (  (  ( (buffer[offset + 0] < 0
                             ? (long) (buffer[offset + 0] + 256)
                             : buffer[offset + 0]) << 8) +
                        (buffer[offset + 1] < 0
                                  ? (long) (buffer[offset + 1] + 256)
                                  : buffer[offset + 1]) << 8) +
                     (buffer[offset + 2] < 0
                                  ? (long) (buffer[offset + 2] + 256)
                                  : buffer[offset + 2]) << 8) +
                    (buffer[offset + 3] < 0
                                  ? (long) (buffer[offset + 3] + 256)
                                  : buffer[offset + 3]) << 8) +
                   (buffer[offset + 4] < 0
                                  ? (long) (buffer[offset + 4] + 256)
                                  : buffer[offset + 4]) << 8) +
                  (buffer[offset + 5] < 0
                                  ? (long) (buffer[offset + 5] + 256)
                                  : buffer[offset + 5]) << 8) +
                 (buffer[offset + 6] < 0
                                  ? (long) (buffer[offset + 6] + 256)
                                  : buffer[offset + 6]) << 8) +
                (buffer[offset + 7] < 0
                                  ? (long) (buffer[offset + 7] + 256)
                                  : buffer[offset + 7]) );
    }

    /**
     * Places a <code>short</code> into a <code>byte</code> array
     *
     * @param v Short value
     * @param buffer Buffer to store bytes (must be at least 2 bytes long)
     * @return buffer
     */
    public static byte[] shortToBytes(short v, byte[] buffer) {
        for (int i = 0, s = 8; i < 2; i++, s -= 8) {
            buffer[i] = (byte) (0xFF & (v >> s));
        }
        return buffer;
    }

    /**
     * Places a <code>short</code> into a <code>byte</code> array
     * beginning at <code>offset</code>
     *
     * @param v Short value
     * @param buffer Buffer to store bytes
     * @param offset offset to begin storage of short value in buffer
     * @return buffer
     */
    public static byte[] shortToBytes(short v, byte[] buffer, int offset) {
        for (int i = 0, s = 8; i < 2; i++, s -= 8) {
            buffer[offset + i] = (byte) (0xFF & (v >> s));
        }
        return buffer;
    }

    /**
     * Places an <code>int</code> into a <code>byte</code> array
     *
     * @param v int value
     * @param buffer Buffer to store bytes (must be at least 4 bytes long)
     * @return buffer
     */
    public static byte[] intToBytes(int v, byte[] buffer) {
        for (int i = 0, s = 24; i < 4; i++, s -= 8) {
            buffer[i] = (byte) (0xFF & (v >> s));
        }
        return buffer;
    }

    /**
     * Places an <code>int</code> into a <code>byte</code> array
     * beginning at <code>offset</code>
     *
     * @param v int value
     * @param buffer Buffer to store bytes
     * @param offset offset to begin storage of int value in buffer
     * @return buffer
     */
    public static byte[] intToBytes(int v, byte[] buffer, int offset) {
        for (int i = 0, s = 24; i < 4; i++, s -= 8) {
            buffer[offset + i] = (byte) (0xFF & (v >> s));
        }
        return buffer;
    }

    /**
     * Places a <code>long</code> into a <code>byte</code> array
     *
     * @param v long value
     * @param buffer Buffer to store bytes (must be at least 8 bytes long)
     * @return buffer
     */
    public static byte[] longToBytes(long v, byte[] buffer) {
        for (int i = 0, s = 56; i < 8; i++, s -= 8) {
            buffer[i] = (byte) (0xFF & (v >> s));
        }
        return buffer;
    }

    /**
     * Places a <code>long</code> into a <code>byte</code> array
     * beginning at <code>offset</code>
     *
     * @param v long value
     * @param buffer Buffer to store bytes
     * @param offset offset to begin storage of long value in buffer
     * @return buffer
     */
    public static byte[] longToBytes(long v, byte[] buffer, int offset) {
        for (int i = 0, s = 56; i < 8; i++, s -= 8) {
            buffer[offset + i] = (byte) (0xFF & (v >> s));
        }
        return buffer;
    }

    //===================================== Geometry ==================================
    /**
     * Returns the point of intersection between two lines.
     * Returns null when lines are parallel.
     *
     * @param l1 line 1
     * @param l2 line 2
     * @return point of intersection between two lines
     */
    public static Point2D.Double intersection(Line2D.Double l1, Line2D.Double l2) {
        if (l1 == null || l2 == null) {
            return null;
        }
        double x1, y1, x2, y2, x3, y3, x4, y4;
        x1 = l1.x1;
        y1 = l1.y1;
        x2 = l1.x2;
        y2 = l1.y2;
        x3 = l2.x1;
        y3 = l2.y1;
        x4 = l2.x2;
        y4 = l2.y2;

        double a1 = y2 - y1;
        double b1 = x1 - x2;
        double c1 = x2 * y1 - x1 * y2;

        double a2 = y4 - y3;
        double b2 = x3 - x4;
        double c2 = x4 * y3 - x3 * y4;
        double denom = a1 * b2 - a2 * b1;

        // check if two lines are parallel
        if (denom == 0) {
            return null;
        }

        Point2D.Double p = new Point2D.Double();
        p.x = (b1 * c2 - b2 * c1) / denom;
        p.y = (a2 * c1 - a1 * c2) / denom;
        return p;
    }

    /**
     * Computes distance between two points.
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return distance
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt( (y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));
    }

    /**
     * Return distance between a point and a line.
     * @param lx1    line x1
     * @param ly1    line y1
     * @param lx2    line x2
     * @param ly2    line y2
     * @param x      point x
     * @param y      point y
     */
    public static double distanceToLine(double lx1, double ly1, double lx2, double ly2,
                                        double x, double y) {
        return
                Math.abs( (lx2 - lx1) * (ly1 - y) - (lx1 - x) * (ly2 - ly1)) /               // numerator
                Math.sqrt( (ly2 - ly1) * (ly2 - ly1) + (lx2 - lx1) * (lx2 - lx1)); // denominator
    }

    /**
     * Computes whether a point is near a line segment given a tolerance.
     * @param x1 line x1
     * @param y1 line y1
     * @param x2 line x2
     * @param y2 line y2
     * @param x  point x
     * @param y  point y
     * @param tolerance tolerance (distance from line)
     * @return true if point is near line
     */
    public static boolean pointNearLineSegment(double x1, double y1, double x2, double y2,
                                               double x, double y, double tolerance) {
        double dist = distanceToLine(x1, y1, x2, y2, x, y);
        if (x1 > x2) {
            double t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y1 > y2) {
            double t = y1;
            y1 = y2;
            y2 = t;
        }
        return
                ( (x >= (x1 - tolerance) && x <= (x2 + tolerance)) ||
                 (x >= (x2 - tolerance) && x <= (x1 + tolerance)) ) &&
                ( (y >= (y1 - tolerance) && y <= (y2 + tolerance)) ||
                 (y >= (y2 - tolerance) && y <= (y1 + tolerance)) ) &&
                dist < (tolerance / 2.0d);
    }

    /**
     * Computes whether a point is on a line segment given a tolerance.
     * @param x1 line x1
     * @param y1 line y1
     * @param x2 line x2
     * @param y2 line y2
     * @param x  point x
     * @param y  point y
     * @param tolerance tolerance (distance from line)
     * @return true if point is on line
     */
    public static boolean pointOnLineSegment(double x1, double y1, double x2, double y2,
                                             double x, double y, double tolerance) {
        return
                ( (x >= x1 && x <= x2) ||
                 (x >= x2 && x <= x1) ) &&
                ( (y >= y1 && y <= y2) ||
                 (y >= y2 && y <= y1) ) &&
                // the cross product is the point's distance from the line times the segment's length
                Math.abs( (x2 - x1) * (y - y1) - (x - x1) * (y2 - y1)) <= tolerance * distance(x1, y1, x2, y2);
    }

    /**
     * Converts an array of <code>BigDecimal</code> to an equivalent array of <code>double</code>
     * @param d input array of <code>BigDecimal</code>
     * @return output array of <code>double</code>
     */
    public static double[] bigDecimalToDouble(BigDecimal[] d) {
        if (d == null) {
            return null;
        }
        int len = d.length;
        double[] result = new double[len];
        for (int i = 0; i < len; i++) {
            result[i] = d[i].doubleValue();
        }
        return result;
    }
}
