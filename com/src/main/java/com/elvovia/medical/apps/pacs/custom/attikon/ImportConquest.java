package com.elvovia.medical.apps.pacs.custom.attikon;

/**
 * Turns DICOM dates and times, as the Conquest database keeps them, into SQL literals.
 */
public class ImportConquest {

    /**
     * DICOM date "yyyyMMdd" (or the old "yyyy.MM.dd") to the SQL literal 'yyyyMMdd'; anything
     * else gives NULL.
     */
    public static String getSqlDate(String dicomDate) {
        String d = dicomDate == null ? "" : dicomDate.trim().replace(".", "");
        return d.matches("\\d{8}") ? "'" + d + "'" : "NULL";
    }

    /**
     * DICOM time "HHmmss.ffffff" (or "HH:mm:ss", with minutes and seconds optional) to the SQL
     * literal 'HH:mm:ss'; anything else gives NULL.
     */
    public static String getSqlTime(String dicomTime) {
        String t = dicomTime == null ? "" : dicomTime.trim().replace(":", "");
        int dot = t.indexOf('.');
        if (dot >= 0) t = t.substring(0, dot);
        if (!t.matches("\\d{2}|\\d{4}|\\d{6}")) return "NULL";
        t = (t + "0000").substring(0, 6);
        return "'" + t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6) + "'";
    }
}
