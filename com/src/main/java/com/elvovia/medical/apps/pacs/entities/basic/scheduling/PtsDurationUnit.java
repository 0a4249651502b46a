/*
 * Lists the units a duration can be given in, minutes and hours, as drop-down list items.
 * loadDefaultValues adds each one keyed by code, with the code also used as sort order so that
 * minutes come before hours.
 */
package com.elvovia.medical.apps.pacs.entities.basic.scheduling;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsDurationUnit extends PtsDropDownListItem {
	private static final long serialVersionUID = -5102921030250359608L;
	
	public static final int MINUTES = 10;
	public static final int HOURS = 20;
	public static final String ROOT_STRING = "Entity.pts.basic.Scheduling.DurationUnit.";

	public PtsDurationUnit(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
	}
	public PtsDurationUnit(String displayName) {
		super(displayName);
	}

	/**
	 * An existing entry with the same code is kept rather than duplicated. Any NoahException is
	 * only logged, and if it comes from the minutes step it stops the hours entry from being
	 * added.
	 */
	public static void loadDefaultValues(NoahContext context,EntityCollection durationUnitCol){

		PtsDurationUnit  newEntity = null;
		try{
		// MINUTES
			newEntity = new PtsDurationUnit(context, durationUnitCol);
			newEntity.setCode(MINUTES);
			newEntity.setName(dict.getString(ROOT_STRING+ MINUTES));
			newEntity.setSortedOrder(MINUTES);
	
			AbstractEntity.putEntityIfNotExists(context, durationUnitCol, newEntity,"code");
		
		// HOURS	
			newEntity = new PtsDurationUnit(context, durationUnitCol);
			newEntity.setCode(HOURS);
			// Key for HOURS: "Entity.pts.basic.Scheduling.DurationUnit.20".
			newEntity.setName(dict.getString(ROOT_STRING+ HOURS));
			newEntity.setSortedOrder(HOURS);
	
			AbstractEntity.putEntityIfNotExists(context, durationUnitCol, newEntity,"code");
		}
		catch(NoahException ne){
			context.logException(ne);
		}
	}
	
}
