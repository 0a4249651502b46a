/*
 * Holds one monthly statistics row for a department, a doctor and a modality, with an exam counter
 * and a series counter. The three links are entity references resolved through the caller's
 * context. Both counters can be replaced or increased, which lets a caller add figures into the
 * same row, and the month and year setters keep a cached totalMonths in step with both values.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.reporting;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsStatisticalReporting extends AbstractEntity {

    private static final long serialVersionUID = 8131375777977690947L;

    /*=== Return the total number of months from 1970 up to the given year parameters */
    public static int getTotalMonths(int year, int month) {
		return ((year - 1970) * 12 + (month));
	}

    EntityRef<PtsDepartment> departmentRef;
    EntityRef<PtsModality> modalityRef;
	EntityRef<PtsDoctor> doctorRef;
	/**
	 * Starts at zero; calling increaseCounter(2) twice leaves 4, and a later setCounter(1) drops
	 * it to 1.
	 */
	int counter = 0;
	int seriesCounter = 0;
    int month, year, totalMonths;

    public PtsStatisticalReporting(NoahContext context, EntityCollection parentCollection) throws NoahException {
        super(context, parentCollection);
        departmentRef = new EntityRef<PtsDepartment>();
		doctorRef = new EntityRef<PtsDoctor>();
		modalityRef = new EntityRef<PtsModality>();
    }

    public PtsDepartment getDepartment(NoahContext context) throws NoahException { return departmentRef.get(context); }
    public void setDepartment(NoahContext context, PtsDepartment dpt) throws NoahException { departmentRef.set(context, dpt); }

	public PtsDoctor getDoctor(NoahContext context) throws NoahException { return doctorRef.get(context); }
    public void setDoctor(NoahContext context, PtsDoctor d) throws NoahException { doctorRef.set(context, d); }

	public PtsModality getModality(NoahContext context) throws NoahException { return modalityRef.get(context); }
    public void setModality(NoahContext context, PtsModality m) throws NoahException { modalityRef.set(context, m); }

    public int getCounter() { return counter; }
    public void increaseCounter(int c) { counter += c; }
    public void setCounter(int c) { counter = c; }

    public int getSeriesCounter() { return seriesCounter; }
    /**
     * Adds c to the current total, so a negative c lowers it.
     */
    public void increaseSeriesCounter(int c) { seriesCounter += c; }
    public void setSeriesCounter(int c) { seriesCounter = c; }

    public int getMonth() { return month; }
    public void setMonth(int m) { 
	    month = m;
		totalMonths = getTotalMonths(year, month);
	}

    public int getYear() { return year; }
    /**
     * Uses the month already set, which is 0 by default; setYear(2000) on its own gives 30 * 12 +
     * 0 = 360.
     */
    public void setYear(int y)  { 
	    year = y; 
		totalMonths = getTotalMonths(year, month);
	}

    public int getTotalMonths()  { return totalMonths; }

}
