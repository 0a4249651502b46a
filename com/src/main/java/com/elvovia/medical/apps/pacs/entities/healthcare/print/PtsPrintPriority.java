/*
 * Represents a print priority as an entity whose only state is its name. It seeds its collection
 * with high, medium and low entries whose names are localized dictionary labels, so the stored
 * text depends on the dictionary rather than on fixed values.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsPrintPriority extends AbstractEntity {

	private static final long serialVersionUID = 1154011848863127837L;
	
	String name;
	
	/**
	 * Replaces the collection with the high, medium and low priorities, named from dictionary
	 * labels. Entries are keyed by name, and a failure is logged and not rethrown.
	 */
	public static void loadDefaultValues(NoahContext context, EntityCollection collection) {
		try {
			PtsPrintPriority priority;
			// Clearing before adding means a successful run ends with only the default priorities;
			// any added by other means are removed.
			collection.removeEntities(context, collection.createConstraints(context),false,false,false);
			StringDictionary dict = StringDictionary.getInstance();

			// Each entity is created against the collection but only stored by
			// putEntityIfNotExists, so if two labels resolve to identical text, only the first is
			// kept.
			priority = new PtsPrintPriority(context, collection);
			priority.setName(context, dict.getString("Entity.pts.print.PrintPriorities.high.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, priority,"name");

			priority = new PtsPrintPriority(context, collection);
			priority.setName(context, dict.getString("Entity.pts.print.PrintPriorities.med.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, priority,"name");

			priority = new PtsPrintPriority(context, collection);
			priority.setName(context, dict.getString("Entity.pts.print.PrintPriorities.low.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, priority,"name");

		} catch (NoahException e) {
			context.logException(e);
		}
	}

	public PtsPrintPriority(NoahContext context, EntityCollection collection) throws NoahException {
		super(context, collection);
	}

	public String getName() {
		return name;
	}

	public void setName(NoahContext context, String name) {
		this.name = name;
	}

}
