/*
 * Defines how a scheduled event repeats: daily, weekly, monthly or yearly. loadDefaultValues seeds
 * a collection given by the caller with these four patterns, using each constant as both code and
 * sort order. getPattern reads a pattern back by code from the
 * "pts.basic.scheduling.recurrencePatterns" collection of the pts base. Patterns seeded into some
 * other collection are therefore not found by getPattern.
 */
package com.elvovia.medical.apps.pacs.entities.basic.scheduling;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsEventRecurrencePattern extends PtsDropDownListItem{
	private static final long serialVersionUID = -6881435865835069841L;
	
	public static final int DAILY = 10;
	public static final int WEEKLY = 20;
	public static final int MONTHLY  = 30;
	public static final int YEARLY = 40;
	public static final String ROOT_STRING = "Entity.pts.basic.Scheduling.RecurrencePattern.";

	public PtsEventRecurrencePattern(NoahContext context,EntityCollection collection) throws NoahException {
		super(context, collection);
	}
	
	public PtsEventRecurrencePattern(String displayName) {
		super(displayName);
	}
	
	/**
	 * Existing codes are left as they are, so repeated calls do not duplicate entries. A
	 * NoahException is logged and the patterns after the failing one are skipped.
	 */
	public static void loadDefaultValues(NoahContext context,EntityCollection recurrencePatternCol){

		PtsEventRecurrencePattern newEntity = null;
		try{
		// DAILY
			newEntity = new PtsEventRecurrencePattern(context,recurrencePatternCol);
			newEntity.setCode(DAILY);
			// For DAILY the key is "Entity.pts.basic.Scheduling.RecurrencePattern.10".
			newEntity.setName(dict.getString(ROOT_STRING+ DAILY));
			newEntity.setSortedOrder(DAILY);
	
			AbstractEntity.putEntityIfNotExists(context, recurrencePatternCol, newEntity,"code");
		
		// WEEKLY	
			newEntity = new PtsEventRecurrencePattern(context,recurrencePatternCol);
			newEntity.setCode(WEEKLY);
			newEntity.setName(dict.getString(ROOT_STRING+ WEEKLY));
			newEntity.setSortedOrder(WEEKLY);
	
			AbstractEntity.putEntityIfNotExists(context, recurrencePatternCol, newEntity,"code");
	
		// MONTHLY	
			newEntity = new PtsEventRecurrencePattern(context,recurrencePatternCol);
			newEntity.setCode(MONTHLY);
			newEntity.setName(dict.getString(ROOT_STRING+ MONTHLY));
			newEntity.setSortedOrder(MONTHLY);
	
			AbstractEntity.putEntityIfNotExists(context, recurrencePatternCol, newEntity,"code");
			
		// YEARLY	
			newEntity = new PtsEventRecurrencePattern(context,recurrencePatternCol);
			newEntity.setCode(YEARLY);
			newEntity.setName(dict.getString(ROOT_STRING+ YEARLY));
			newEntity.setSortedOrder(YEARLY);
	
			AbstractEntity.putEntityIfNotExists(context, recurrencePatternCol, newEntity,"code");
		}
		catch(NoahException ne){
			context.logException(ne);
		}
	}
	
	/**
	 * Looks the pattern up by its code; for example, getPattern(ctx, WEEKLY) searches for code 20.
	 * The result of findEntity is cast directly, so the collection must hold
	 * PtsEventRecurrencePattern entities, or a ClassCastException follows.
	 */
	public static PtsEventRecurrencePattern getPattern(NoahContext ctx, int code) throws NoahException{
		Entity eCode = AbstractEntity.findEntity(ctx, 
				EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.basic.scheduling.recurrencePatterns"),
				"code", code);
		return (PtsEventRecurrencePattern) eCode;
	}
}
