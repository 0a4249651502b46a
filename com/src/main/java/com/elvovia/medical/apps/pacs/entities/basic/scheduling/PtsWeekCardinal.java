/*
 * Defines the five week-of-month items, first to fourth plus last, and seeds them into a
 * collection. Each item's code doubles as its sort order and its label-key suffix. Each item also
 * carries a cron letter, held in an extra field with its own getter and setter.
 */
package com.elvovia.medical.apps.pacs.entities.basic.scheduling;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * The entity represents the week counted ordinaly in a month.
 * This is used to determine e.g. the second weekend of a month, etc.
 * 
 *
 */
public class PtsWeekCardinal extends PtsDropDownListItem {

	private static final long serialVersionUID = 6901378085114849725L;

	/**
	 * The codes step by 10, and LAST is 50, so it sorts after FOURTH.
	 */
	public static final int FIRST = 10;
	public static final int SECOND = 20;
	public static final int THIRD = 30;
	public static final int FOURTH = 40;
	public static final int LAST = 50;

	/**
	 * ROOT_STRING + SECOND yields the label key "Entity.pts.basic.Scheduling.WeekCardinal.20".
	 */
	public static final String ROOT_STRING = "Entity.pts.basic.Scheduling.WeekCardinal.";
	
	public PtsWeekCardinal(NoahContext context, EntityCollection coll) throws NoahException {
		super(context, coll);
	}

	public PtsWeekCardinal(String displayName) {
		super(displayName);
	}
	
	public static void loadDefaultValues(NoahContext context, EntityCollection coll) {
		
		// One try covers all five items. A failure on the third logs the exception, and fourth and
		// last are never added.
		try
		{
			PtsWeekCardinal first = new PtsWeekCardinal(context, coll);
			first.setCode(FIRST);
			first.setName(dict.getString(ROOT_STRING + FIRST));
			first.setSortedOrder(FIRST);
			// The cron letter is the digit of the week's position for the first four items and "L"
			// for the last one.
			first.setCronLetter("1");
			AbstractEntity.putEntityIfNotExists(context, coll, first, "code");
			
			PtsWeekCardinal second = new PtsWeekCardinal(context, coll);
			second.setCode(SECOND);
			second.setName(dict.getString(ROOT_STRING + SECOND));
			second.setSortedOrder(SECOND);
			second.setCronLetter("2");
			AbstractEntity.putEntityIfNotExists(context, coll, second, "code");
			
			PtsWeekCardinal third = new PtsWeekCardinal(context, coll);
			third.setCode(THIRD);
			third.setName(dict.getString(ROOT_STRING + THIRD));
			third.setSortedOrder(THIRD);
			third.setCronLetter("3");
			AbstractEntity.putEntityIfNotExists(context, coll, third, "code");
			
			PtsWeekCardinal fourth = new PtsWeekCardinal(context, coll);
			fourth.setCode(FOURTH);
			fourth.setName(dict.getString(ROOT_STRING + FOURTH));
			fourth.setSortedOrder(FOURTH);
			fourth.setCronLetter("4");
			AbstractEntity.putEntityIfNotExists(context, coll, fourth, "code");
			
			PtsWeekCardinal last = new PtsWeekCardinal(context, coll);
			last.setCode(LAST);
			last.setName(dict.getString(ROOT_STRING + LAST));
			last.setSortedOrder(LAST);
			last.setCronLetter("L");
			AbstractEntity.putEntityIfNotExists(context, coll, last, "code");			
			
		}
		catch(NoahException ne)
		{
			context.logException(ne);
		}
	}
	
	/**
	 * This field is package-private and not transient, so it is serialized with the item; it stays
	 * null unless set.
	 */
	String cronLetter;

	public String getCronLetter() {
		return cronLetter;
	}

	public void setCronLetter(String cronLetter) {
		this.cronLetter = cronLetter;
	}

}
