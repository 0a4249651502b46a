/*
 * Defines the day choices for schedules, from single days of the week to groups for every day,
 * weekdays and weekend, as drop-down list items that each carry a cron day name. loadDefaultValues
 * seeds a collection with all ten entries. It uses each constant both as the stored code and as
 * the sort order, and takes the display names from the dictionary under ROOT_STRING.
 */
package com.elvovia.medical.apps.pacs.entities.basic.scheduling;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsDayName extends PtsDropDownListItem {
	private static final long serialVersionUID = -1910430620402248614L;
	public static final String ROOT_STRING = "Entity.pts.basic.Scheduling.DayName.";
	
	/**
	 * Codes step by ten and double as sort order, so the list sorts DAY, WEEKDAY, WEEKEND, then
	 * Monday through Sunday.
	 */
	public static final int DAY = 10;
	public static final int WEEKDAY = 20;
	public static final int WEEKEND = 30;
	public static final int MONDAY  = 40;
	public static final int TUESDAY = 50;
	public static final int WEDNESDAY = 60;
	public static final int THURSDAY = 70;
	public static final int FRIDAY = 80;
	public static final int SATURDAY = 90;
	public static final int SUNDAY = 100;
	
	/**
	 * Holds "DAY", "WDY" or "END" for the groups, and a digit from "1" for Sunday to "7" for
	 * Saturday for single days, the same numbering as PtsWeekDay.
	 */
	String cronDayName;
	
	public PtsDayName(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
	}
	
	/**
	 * Builds an item from a display name only, without a context or collection.
	 */
	public PtsDayName(String displayName) {
		super(displayName);
	}

	
	/**
	 * Each entry is stored with putEntityIfNotExists keyed on "code", so running this again skips
	 * codes already present instead of adding copies. A NoahException in any step is logged, not
	 * thrown. The entries after it are then not stored, while those put before it remain.
	 */
	public static void loadDefaultValues(NoahContext context, EntityCollection dayNameCol) {
		PtsDayName newEntity = null;
		
		try{
		// DAY
			newEntity = new PtsDayName(context, dayNameCol);
			newEntity.setCode(DAY);
			// The key is ROOT_STRING plus the code, here "Entity.pts.basic.Scheduling.DayName.10".
			newEntity.setName(dict.getString(ROOT_STRING+ DAY));
			newEntity.setSortedOrder(DAY);
			newEntity.setCronDayName("DAY");
	
			AbstractEntity.putEntityIfNotExists(context, dayNameCol, newEntity,"code");
	
		// WeekDay	
			newEntity = new PtsDayName(context, dayNameCol);
			newEntity.setCode(WEEKDAY);
			newEntity.setName(dict.getString(ROOT_STRING+ WEEKDAY));
			newEntity.setSortedOrder(WEEKDAY);
			newEntity.setCronDayName("WDY");
	
			AbstractEntity.putEntityIfNotExists(context, dayNameCol, newEntity,"code");
	
		// WeekEND	
			newEntity = new PtsDayName(context, dayNameCol);
			newEntity.setCode(WEEKEND);
			newEntity.setName(dict.getString(ROOT_STRING+ WEEKEND));
			newEntity.setSortedOrder(WEEKEND);
			newEntity.setCronDayName("END");
	
			AbstractEntity.putEntityIfNotExists(context, dayNameCol, newEntity,"code");
	
		// MONDAY
			newEntity = new PtsDayName(context, dayNameCol);
			newEntity.setCode(MONDAY);
			newEntity.setName(dict.getString(ROOT_STRING+ MONDAY));
			newEntity.setSortedOrder(MONDAY);
			// Monday is "2" because this cron numbering starts with Sunday as "1", as set for
			// SUNDAY below.
			newEntity.setCronDayName("2");
	
			AbstractEntity.putEntityIfNotExists(context, dayNameCol, newEntity,"code");
	
		// TUESDAY
			newEntity = new PtsDayName(context, dayNameCol);
			newEntity.setCode(TUESDAY);
			newEntity.setName(dict.getString(ROOT_STRING+ TUESDAY));
			newEntity.setSortedOrder(TUESDAY);
			newEntity.setCronDayName("3");
	
			AbstractEntity.putEntityIfNotExists(context, dayNameCol, newEntity,"code");
	
		// WEDNESDAY
			newEntity = new PtsDayName(context, dayNameCol);
			newEntity.setCode(WEDNESDAY);
			newEntity.setName(dict.getString(ROOT_STRING+ WEDNESDAY));
			newEntity.setSortedOrder(WEDNESDAY);
			newEntity.setCronDayName("4");
	
			AbstractEntity.putEntityIfNotExists(context, dayNameCol, newEntity,"code");
	
		// THURSDAY
			newEntity = new PtsDayName(context, dayNameCol);
			newEntity.setCode(THURSDAY);
			newEntity.setName(dict.getString(ROOT_STRING+ THURSDAY));
			newEntity.setSortedOrder(THURSDAY);
			newEntity.setCronDayName("5");
	
			AbstractEntity.putEntityIfNotExists(context, dayNameCol, newEntity,"code");
	
		// FRIDAY
			newEntity = new PtsDayName(context, dayNameCol);
			newEntity.setCode(FRIDAY);
			newEntity.setName(dict.getString(ROOT_STRING+ FRIDAY));
			newEntity.setSortedOrder(FRIDAY);
			newEntity.setCronDayName("6");
	
			AbstractEntity.putEntityIfNotExists(context, dayNameCol, newEntity,"code");
	
		// SATURDAY	
			newEntity = new PtsDayName(context, dayNameCol);
			newEntity.setCode(SATURDAY);
			newEntity.setName(dict.getString(ROOT_STRING+SATURDAY));
			newEntity.setSortedOrder(SATURDAY);
			newEntity.setCronDayName("7");
	
			AbstractEntity.putEntityIfNotExists(context, dayNameCol, newEntity,"code");
	
		// SUNDAY
			newEntity = new PtsDayName(context, dayNameCol);
			newEntity.setCode(SUNDAY);
			newEntity.setName(dict.getString(ROOT_STRING+SUNDAY));
			newEntity.setSortedOrder(SUNDAY);
			newEntity.setCronDayName("1");
	
			AbstractEntity.putEntityIfNotExists(context, dayNameCol, newEntity,"code");
		}
		catch(NoahException ne){
			context.logException(ne);
		}
			
	}
	

	public String getCronDayName() {
		return cronDayName;
	}

	public void setCronDayName(String cronDayName) {
		this.cronDayName = cronDayName;
	}

	
}
