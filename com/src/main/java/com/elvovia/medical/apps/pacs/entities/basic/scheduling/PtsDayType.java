/*
 * Seeds and represents the two day types, weekday and weekend, as drop-down list items. Each
 * item's code doubles as its sort order, and its label is looked up under ROOT_STRING plus the
 * code.
 */
package com.elvovia.medical.apps.pacs.entities.basic.scheduling;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsDayType extends PtsDropDownListItem {
	private static final long serialVersionUID = 739424663625888680L;

	public static final int WEEKDAY = 10;
	public static final int WEEKEND = 20;
	public static final String ROOT_STRING = "Entity.pts.basic.Scheduling.DayType.";

	public PtsDayType(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
	}
	
	public PtsDayType(String displayName) {
		super(displayName);
	}

	/**
	 * Uses putEntityIfNotExists on "code", so repeat runs add nothing for codes already present. A
	 * NoahException is logged and ends the run, so if the weekday entry fails, the weekend entry
	 * is never tried.
	 */
	public static void loadDefaultValues(NoahContext context,EntityCollection dayTypeCol){
		PtsDayType newEntity = null;
		
		try{
		// WeekDay	
			newEntity = new PtsDayType(context,dayTypeCol);
			newEntity.setCode(WEEKDAY);
			// For WEEKDAY the key becomes "Entity.pts.basic.Scheduling.DayType.10".
			newEntity.setName(dict.getString(ROOT_STRING+ WEEKDAY));
			newEntity.setSortedOrder(WEEKDAY);
					
			AbstractEntity.putEntityIfNotExists(context, dayTypeCol,newEntity,"code");
			
		// WeekEnd	
			newEntity = new PtsDayType(context,dayTypeCol);
			newEntity.setCode(WEEKEND);
			newEntity.setName(dict.getString(ROOT_STRING+ WEEKEND));
			newEntity.setSortedOrder(WEEKEND);
					
			AbstractEntity.putEntityIfNotExists(context, dayTypeCol,newEntity,"code");
		}
		catch(NoahException ne){
			context.logException(ne);
		}
		
	}
}
