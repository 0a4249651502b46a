/*
 * Defines the twelve month-name drop-down items and seeds them into a collection. Each month has a
 * fixed code, spaced by 10 from 10 to 120. That code is also its sort order, so the list comes out
 * January to December, and it is the suffix of the dictionary key for the month's display name.
 * Each item is created and filled, then handed to putEntityIfNotExists with "code" as the field to
 * match on.
 */
package com.elvovia.medical.apps.pacs.entities.basic.scheduling;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsMonthName extends PtsDropDownListItem {

	public PtsMonthName(NoahContext context, EntityCollection coll) throws NoahException {
		super(context, coll);
	}

	public PtsMonthName(String displayName) {
		super(displayName);
	}

	private static final long serialVersionUID = -4250688727698493736L;
	
	/**
	 * The codes step by 10 rather than 1. Each one is both the stored code and a label-key suffix,
	 * so changing one alters both the stored value and the label it looks up.
	 */
	public static final int JANUARY = 10;
	public static final int FEBRUARY = 20;
	public static final int MARCH = 30;
	public static final int APRIL = 40;
	public static final int MAY = 50;
	public static final int JUNE = 60;
	public static final int JULY = 70;
	public static final int AUGUST = 80;
	public static final int SEPTEMBER = 90;
	public static final int OCTOBER = 100;
	public static final int NOVEMBER = 110;
	public static final int DECEMBER = 120;
	
	/**
	 * This is the prefix for the label keys: ROOT_STRING + MARCH gives
	 * "Entity.pts.basic.Scheduling.MonthName.30".
	 */
	public static final String ROOT_STRING = "Entity.pts.basic.Scheduling.MonthName.";
	
	public static void loadDefaultValues(NoahContext context, EntityCollection coll) {
		
		// A single try covers all twelve months. If creating April throws, January to March stay
		// added, the exception is logged, and May to December are skipped.
		try
		{
			PtsMonthName jan = new PtsMonthName(context, coll);
			jan.setCode(JANUARY);
			// dict is not declared in this class. The name is read from it with the key prefix
			// plus the code, here "...MonthName.10".
			jan.setName(dict.getString(ROOT_STRING + JANUARY));
			jan.setSortedOrder(JANUARY);
			// Existing entries are matched on the "code" field, so every month needs a distinct
			// code.
			AbstractEntity.putEntityIfNotExists(context, coll, jan, "code");
			
			PtsMonthName feb = new PtsMonthName(context, coll);
			feb.setCode(FEBRUARY);
			feb.setName(dict.getString(ROOT_STRING + FEBRUARY));
			feb.setSortedOrder(FEBRUARY);
			AbstractEntity.putEntityIfNotExists(context, coll, feb, "code");
			
			PtsMonthName march = new PtsMonthName(context, coll);
			march.setCode(MARCH);
			march.setName(dict.getString(ROOT_STRING + MARCH));
			march.setSortedOrder(MARCH);
			AbstractEntity.putEntityIfNotExists(context, coll, march, "code");
			
			PtsMonthName april = new PtsMonthName(context, coll);
			april.setCode(APRIL);
			april.setName(dict.getString(ROOT_STRING + APRIL));
			april.setSortedOrder(APRIL);
			AbstractEntity.putEntityIfNotExists(context, coll, april, "code");

			PtsMonthName may = new PtsMonthName(context, coll);
			may.setCode(MAY);
			may.setName(dict.getString(ROOT_STRING + MAY));
			may.setSortedOrder(MAY);
			AbstractEntity.putEntityIfNotExists(context, coll, may, "code");
			
			PtsMonthName june = new PtsMonthName(context, coll);
			june.setCode(JUNE);
			june.setName(dict.getString(ROOT_STRING + JUNE));
			june.setSortedOrder(JUNE);
			AbstractEntity.putEntityIfNotExists(context, coll, june, "code");
			
			PtsMonthName july = new PtsMonthName(context, coll);
			july.setCode(JULY);
			july.setName(dict.getString(ROOT_STRING + JULY));
			july.setSortedOrder(JULY);
			AbstractEntity.putEntityIfNotExists(context, coll, july, "code");
			
			PtsMonthName aug = new PtsMonthName(context, coll);
			aug.setCode(AUGUST);
			aug.setName(dict.getString(ROOT_STRING + AUGUST));
			aug.setSortedOrder(AUGUST);
			AbstractEntity.putEntityIfNotExists(context, coll, aug, "code");
			
			PtsMonthName sep = new PtsMonthName(context, coll);
			sep.setCode(SEPTEMBER);
			sep.setName(dict.getString(ROOT_STRING + SEPTEMBER));
			sep.setSortedOrder(SEPTEMBER);
			AbstractEntity.putEntityIfNotExists(context, coll, sep, "code");

			PtsMonthName oct = new PtsMonthName(context, coll);
			oct.setCode(OCTOBER);
			oct.setName(dict.getString(ROOT_STRING + OCTOBER));
			oct.setSortedOrder(OCTOBER);
			AbstractEntity.putEntityIfNotExists(context, coll, oct, "code");

			PtsMonthName nov = new PtsMonthName(context, coll);
			nov.setCode(NOVEMBER);
			nov.setName(dict.getString(ROOT_STRING + NOVEMBER));
			nov.setSortedOrder(NOVEMBER);
			AbstractEntity.putEntityIfNotExists(context, coll, nov, "code");

			PtsMonthName dec = new PtsMonthName(context, coll);
			dec.setCode(DECEMBER);
			dec.setName(dict.getString(ROOT_STRING + DECEMBER));
			dec.setSortedOrder(DECEMBER);
			AbstractEntity.putEntityIfNotExists(context, coll, dec, "code");

			
		}
		catch(NoahException ne)
		{
			context.logException(ne);			
		}
	}

}
