/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: one data element (PS3.5 7.1): a plain
 * value, a sequence of items, or encapsulated fragments. length() is -1 for undefined length.
 */
package org.dcm4che2.data;

import java.io.Serializable;
import java.util.Date;
import java.util.regex.Pattern;

public interface DicomElement extends Serializable {
    int tag();

    VR vr();

    boolean bigEndian();

    DicomElement bigEndian(boolean bigEndian);

    int length();

    boolean isEmpty();

    int vm(SpecificCharacterSet cs);

    boolean hasItems();

    boolean hasDicomObjects();

    boolean hasFragments();

    int countItems();

    DicomObject getDicomObject();

    DicomObject getDicomObject(int index);

    DicomObject addDicomObject(DicomObject item);

    DicomObject addDicomObject(int index, DicomObject item);

    DicomObject setDicomObject(int index, DicomObject item);

    boolean removeDicomObject(DicomObject item);

    DicomObject removeDicomObject(int index);

    byte[] getFragment(int index);

    byte[] addFragment(byte[] b);

    byte[] addFragment(int index, byte[] b);

    byte[] setFragment(int index, byte[] b);

    boolean removeFragment(byte[] b);

    byte[] removeFragment(int index);

    DicomElement filterItems(DicomObject filter);

    DicomElement share();

    byte[] getBytes();

    int getInt(boolean cache);

    int[] getInts(boolean cache);

    float getFloat(boolean cache);

    float[] getFloats(boolean cache);

    double getDouble(boolean cache);

    double[] getDoubles(boolean cache);

    String getString(SpecificCharacterSet cs, boolean cache);

    String[] getStrings(SpecificCharacterSet cs, boolean cache);

    Date getDate(boolean cache);

    Date[] getDates(boolean cache);

    DateRange getDateRange(boolean cache);

    Pattern getPattern(SpecificCharacterSet cs, boolean ignoreCase, boolean cache);

    StringBuffer toStringBuffer(StringBuffer sb, int maxValLen);
}
