/*
 * Holds one monthly billing-report row that ties a department and a doctor to three revenue
 * figures. The department and doctor are stored as entity references and are read and written with
 * the caller's context. Month and year are plain fields, and each of their setters recomputes the
 * cached totalMonths from both of them, so the cached value is meaningful only once both have been
 * set.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.reporting;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsBillingReporting extends AbstractEntity {

    private static final long serialVersionUID = 775215914582252382L;

    /*=== Return the total number of months from 1970 up to the given year parameters */
    public static int getTotalMonths(int year, int month) {
		return ((year - 1970) * 12 + (month));
	}

    /**
     * Both references are created empty in the constructor, so their getters and setters never
     * reach a null field.
     */
    EntityRef<PtsDepartment> departmentRef;
	EntityRef<PtsDoctor> doctorRef;
	/**
	 * All three revenue values start at zero and are set independently; setting one leaves the
	 * other two unchanged.
	 */
	double totalRevenue = 0;
	double hospitalRevenue = 0;
	double doctorRevenue = 0;
    int month, year, totalMonths;

    public PtsBillingReporting(NoahContext context, EntityCollection parentCollection) throws NoahException {
        super(context, parentCollection);
        departmentRef = new EntityRef<PtsDepartment>();
		doctorRef = new EntityRef<PtsDoctor>();
    }

    public PtsDepartment getDepartment(NoahContext context) throws NoahException { return departmentRef.get(context); }
    public void setDepartment(NoahContext context, PtsDepartment dpt) throws NoahException { departmentRef.set(context, dpt); }

	public PtsDoctor getDoctor(NoahContext context) throws NoahException { return doctorRef.get(context); }
    public void setDoctor(NoahContext context, PtsDoctor doctor) throws NoahException { doctorRef.set(context, doctor); }

    public int getMonth() { return month; }
    /**
     * Uses whatever year is held, which is 0 until setYear runs; setMonth(3) on its own gives (0 -
     * 1970) * 12 + 3 = -23637.
     */
    public void setMonth(int m) { 
	    month = m;
		totalMonths = getTotalMonths(year, month);
	}

    public int getYear() { return year; }
    public void setYear(int y)  { 
	    year = y; 
		totalMonths = getTotalMonths(year, month);
	}

    public int getTotalMonths()  { return totalMonths; }

    public double getDoctorRevenue() { return doctorRevenue; }
    public void setDoctorRevenue(double v) { doctorRevenue = v; }

    public double getHospitalRevenue() { return hospitalRevenue; }
    public void setHospitalRevenue(double v) { hospitalRevenue = v; }

    public double getTotalRevenue() { return totalRevenue; }
    public void setTotalRevenue(double v) { totalRevenue = v; }

}
