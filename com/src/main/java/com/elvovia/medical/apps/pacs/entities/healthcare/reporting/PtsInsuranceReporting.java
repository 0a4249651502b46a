/*
 * Stores one monthly row that pairs a department and an insurance institute with an amount and a
 * count. Both links are entity references resolved with the caller's context. The amount and count
 * are plain values that their setters replace whole, and the month and year setters each recompute
 * the cached totalMonths from both fields.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.reporting;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsInsuranceInstitute;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsInsuranceReporting extends AbstractEntity {

    private static final long serialVersionUID = 8436878146234910381L;

    /*=== Return the total number of months from 1970 up to the given year parameters */
    public static int getTotalMonths(int year, int month) {
		return ((year - 1970) * 12 + (month));
	}

    EntityRef<PtsDepartment> departmentRef;
	EntityRef<PtsInsuranceInstitute> insuranceRef;
	/**
	 * Both start at zero and are replaced, not added to, by their setters.
	 */
	double amount = 0;
	int count = 0;
    int month, year, totalMonths;

    public PtsInsuranceReporting(NoahContext context, EntityCollection parentCollection) throws NoahException {
        super(context, parentCollection);
        departmentRef = new EntityRef<PtsDepartment>();
		insuranceRef = new EntityRef<PtsInsuranceInstitute>();
    }

    public PtsDepartment getDepartment(NoahContext context) throws NoahException { return departmentRef.get(context); }
    public void setDepartment(NoahContext context, PtsDepartment dpt) throws NoahException { departmentRef.set(context, dpt); }

	public PtsInsuranceInstitute getInsurance(NoahContext context) throws NoahException { return insuranceRef.get(context); }
    public void setInsurance(NoahContext context, PtsInsuranceInstitute ins) throws NoahException { insuranceRef.set(context, ins); }

    public int getMonth() { return month; }
    public void setMonth(int m) { 
	    // Until setYear is called, year is still 0, so this alone leaves a large negative
	    // totalMonths of -23640 plus the month.
	    month = m;
		totalMonths = getTotalMonths(year, month);
	}

    public int getYear() { return year; }
    public void setYear(int y)  { 
	    year = y; 
		totalMonths = getTotalMonths(year, month);
	}

    public int getTotalMonths()  { return totalMonths; }

    public double getAmount() { return amount; }
    public void setAmount(double v) { amount = v; }

    public int getCount() { return count; }
    public void setCount(int v) { count = v; }
}
