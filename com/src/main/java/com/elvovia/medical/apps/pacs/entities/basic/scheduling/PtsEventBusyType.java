/*
 * Names the kinds of busy time, such as vacation, holidays, sick days, maintenance, off hours and
 * repair, each stored as an entity with only a name. loadDefaults fills a given collection with
 * the seven standard kinds, reading each name from the string dictionary.
 */
package com.elvovia.medical.apps.pacs.entities.basic.scheduling;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsEventBusyType extends AbstractEntity{
	private static final long serialVersionUID = 2501002125230169972L;
	
	String name;

	public PtsEventBusyType(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
	}
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * There is no code field, so entries are matched on "name", which holds the dictionary text;
	 * which entries count as already existing therefore depends on the current dictionary strings.
	 * A NoahException is thrown to the caller rather than logged, and the entries added before it
	 * stay in place.
	 */
	public static void loadDefaults(NoahContext ctx, EntityCollection col) throws NoahException{
		StringDictionary dict = StringDictionary.getInstance();
		
		PtsEventBusyType newType = null;
		
		newType = new PtsEventBusyType(ctx, col);
		newType.setName( dict.getString("Entity.pts.basic.EventBusyType.vacation"));
		// putEntityIfNotExists is inherited from AbstractEntity, so it is called here without the
		// class prefix used in the drop-down loaders.
		putEntityIfNotExists(ctx, col, newType, "name");		
				
		newType = new PtsEventBusyType(ctx, col);
		newType.setName(dict.getString("Entity.pts.basic.EventBusyType.nationalHoliday"));
		putEntityIfNotExists(ctx, col, newType, "name");

		newType = new PtsEventBusyType(ctx, col);
		newType.setName(dict.getString("Entity.pts.basic.EventBusyType.holiday"));
		putEntityIfNotExists(ctx, col, newType, "name");
		
		newType = new PtsEventBusyType(ctx, col);
		newType.setName(dict.getString("Entity.pts.basic.EventBusyType.sickDay"));
		putEntityIfNotExists(ctx, col, newType, "name");
		
		newType = new PtsEventBusyType(ctx, col);
		newType.setName(dict.getString("Entity.pts.basic.EventBusyType.maintenance"));
		putEntityIfNotExists(ctx, col, newType, "name");		
				
		newType = new PtsEventBusyType(ctx, col);
		newType.setName(dict.getString("Entity.pts.basic.EventBusyType.offHours"));
		putEntityIfNotExists(ctx, col, newType, "name");

		newType = new PtsEventBusyType(ctx, col);
		newType.setName(dict.getString("Entity.pts.basic.EventBusyType.repair"));
		putEntityIfNotExists(ctx, col, newType, "name");

	}
}
