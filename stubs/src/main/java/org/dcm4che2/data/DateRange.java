/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: a date range of a range matching key (PS3.4
 * C.2.2.2.5); either end may be null (open).
 */
package org.dcm4che2.data;

import java.io.Serializable;
import java.util.Date;

public class DateRange implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Date start, end;

    public DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
