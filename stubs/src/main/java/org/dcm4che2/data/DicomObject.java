/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: a data set (PS3.5 7) with typed access to
 * its elements, iterated in ascending tag order.
 */
package org.dcm4che2.data;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

/**
 * Only part of dcm4che2's DicomObject methods are declared here; the library interface also has
 * others, such as subSet, vrOf and resolveTag.
 */
public interface DicomObject extends Serializable, Iterable<DicomElement> {
    Iterator<DicomElement> iterator();

    int size();

    boolean isEmpty();

    void clear();

    boolean contains(int tag);

    boolean containsValue(int tag);

    DicomElement get(int tag);

    DicomElement remove(int tag);

    DicomElement add(DicomElement e);

    String nameOf(int tag);

    SpecificCharacterSet getSpecificCharacterSet();

    DicomObject excludePrivate();

    DicomObject getNestedDicomObject(int tag);

    byte[] getBytes(int tag);

    int getInt(int tag);

    int getInt(int tag, int def);

    int[] getInts(int tag);

    float getFloat(int tag);

    float getFloat(int tag, float def);

    double getDouble(int tag);

    double getDouble(int tag, double def);

    double[] getDoubles(int tag);

    double[] getDoubles(int tag, double[] def);

    String getString(int tag);

    String getString(int tag, String def);

    String[] getStrings(int tag);

    Date getDate(int tag);

    Date getDate(int tag, Date def);

    Date getDate(int daTag, int tmTag);

    DateRange getDateRange(int tag);

    DicomElement putNull(int tag, VR vr);

    DicomElement putBytes(int tag, VR vr, byte[] b);

    DicomElement putBytes(int tag, VR vr, byte[] b, boolean bigEndian);

    DicomElement putString(int tag, VR vr, String s);

    DicomElement putStrings(int tag, VR vr, String[] s);

    DicomElement putInt(int tag, VR vr, int v);

    DicomElement putInts(int tag, VR vr, int[] v);

    DicomElement putFloat(int tag, VR vr, float v);

    DicomElement putDouble(int tag, VR vr, double v);

    DicomElement putDoubles(int tag, VR vr, double[] v);

    DicomElement putDate(int tag, VR vr, Date d);

    DicomElement putDateRange(int tag, VR vr, DateRange r);

    DicomElement putSequence(int tag);

    DicomElement putFragments(int tag, VR vr, boolean bigEndian);
}
