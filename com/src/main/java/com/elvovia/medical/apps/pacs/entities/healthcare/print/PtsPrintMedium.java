/*
 * Stores one print medium, identified only by its name. loadDefaultValues empties the collection
 * and inserts three entries named by the localized labels for dictionary keys 1 to 3, skipping any
 * whose name already exists.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * Describes print medium
 */
public class PtsPrintMedium extends AbstractEntity {

	private static final long serialVersionUID = 1617307210892421056L;
	
	String name;
	
	/**
	 * Unlike the sibling print entities, this class looks up the dictionary inside the method
	 * instead of holding it in a static field.
	 */
	public static void loadDefaultValues(NoahContext context, EntityCollection collection) {
		try {
			PtsPrintMedium medium;
			// Existing media are removed first, so any custom entries are lost whenever the
			// defaults are reloaded.
			collection.removeEntities(context, collection.createConstraints(context),false,false,false);
			StringDictionary dict = StringDictionary.getInstance();

			medium = new PtsPrintMedium(context, collection);
			medium.setName(context, dict.getString("Entity.pts.print.PrintMedium.1.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, medium,"name");

			medium = new PtsPrintMedium(context, collection);
			medium.setName(context, dict.getString("Entity.pts.print.PrintMedium.2.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, medium,"name");
			
			medium = new PtsPrintMedium(context, collection);
			medium.setName(context, dict.getString("Entity.pts.print.PrintMedium.3.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, medium,"name");

		} catch (NoahException e) {
			context.logException(e);
		}
	}

	public PtsPrintMedium(NoahContext context, EntityCollection collection) throws NoahException {
		super(context, collection);
	}

	public String getName() {
		return name;
	}

	public void setName(NoahContext context, String name) {
		this.name = name;
	}

}
