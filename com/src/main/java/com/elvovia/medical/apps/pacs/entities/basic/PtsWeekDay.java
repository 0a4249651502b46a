/*
 * Represents a day of the week by a code from 1 for Sunday to 7 for Saturday, with a name taken
 * from the string dictionary.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

@SuppressWarnings("serial")
public class PtsWeekDay extends AbstractEntity {
	
	private static final long serialVersionUID = -2557672274556177255L;
	
	public final static int MONDAY=2;
	public final static int TUESDAY=3;
	public final static int WEDNESDAY=4;
	public final static int THURSDAY=5;
	public final static int FRIDAY=6;
	public final static int SATURDAY=7;
	public final static int SUNDAY = 1;
	
	
	
	int code;
	String name;
	
	

	public PtsWeekDay(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
	}

	
	
	/**
	 * Returns the name last derived by setCode.
	 */
	public String getName(NoahContext context) {
		return name;
	}


	

	public int getCode(NoahContext context) {
		return code;
	}


	public void setCode(NoahContext context,int code) {
		this.code = code;
		// The name follows the code: code 2 builds the key
		// "Entity.pts.parameters.WeekDays.2.label". There is no name setter, so calling setCode is
		// how the name gets filled.
		this.name = StringDictionary.getInstance().getString("Entity.pts.parameters.WeekDays."+this.code +".label");
	}

	
	
	

}
