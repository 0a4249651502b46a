/*
 * Holds one monthly exam-count row for a department, an exam category and a sub-category. The
 * three links are entity references that are read and written with the caller's context, and the
 * counter is a plain int. Month and year feed a cached totalMonths, which each of their setters
 * recomputes from both values.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.reporting;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsCategoryReporting extends AbstractEntity {

    private static final long serialVersionUID = 8131375777977690947L;

    /*=== Return the total number of months from 1970 up to the given year parameters */
    public static int getTotalMonths(int year, int month) {
		return ((year - 1970) * 12 + (month));
	}

    /**
     * All three references are built empty in the constructor, before any getter or setter can
     * reach them.
     */
    EntityRef<PtsDepartment> departmentRef;
    EntityRef<PtsExamCategory> categoryRef;
    EntityRef<PtsExamSubCategory> subCategoryRef;
	/**
	 * Starts at zero; setCounter replaces the value rather than adding to it.
	 */
	int counter = 0;
    int month, year, totalMonths;

    public PtsCategoryReporting(NoahContext context, EntityCollection parentCollection) throws NoahException {
        super(context, parentCollection);
        departmentRef = new EntityRef<PtsDepartment>();
		categoryRef = new EntityRef<PtsExamCategory>();
		subCategoryRef = new EntityRef<PtsExamSubCategory>();
    }

    public PtsDepartment getDepartment(NoahContext context) throws NoahException { return departmentRef.get(context); }
    public void setDepartment(NoahContext context, PtsDepartment dpt) throws NoahException { departmentRef.set(context, dpt); }

	public PtsExamCategory getCategory(NoahContext context) throws NoahException { return categoryRef.get(context); }
    public void setCategory(NoahContext context, PtsExamCategory c) throws NoahException { categoryRef.set(context, c); }

	public PtsExamSubCategory getSubCategory(NoahContext context) throws NoahException { return subCategoryRef.get(context); }
    public void setSubCategory(NoahContext context, PtsExamSubCategory c) throws NoahException { subCategoryRef.set(context, c); }

    public int getCounter() { return counter; }
    public void setCounter(int c) { counter = c; }

    public int getMonth() { return month; }
    public void setMonth(int m) { 
	    month = m;
		totalMonths = getTotalMonths(year, month);
	}

    public int getYear() { return year; }
    /**
     * Recomputes from the month already held, so the call order stops mattering once both are set:
     * setYear(2023) then setMonth(12) yields 636 and then 648.
     */
    public void setYear(int y)  { 
	    year = y; 
		totalMonths = getTotalMonths(year, month);
	}

    public int getTotalMonths()  { return totalMonths; }

}
