/*
 * Stores one print trim option, identified only by its name. loadDefaultValues empties the
 * collection and inserts two entries named by the localized labels for the "PrintTriming" keys 1
 * and 2, using the name as the uniqueness key.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsPrintTrim extends AbstractEntity {

	private static final long serialVersionUID = 1344714422962760124L;
	/**
	 * Shared dictionary used only to resolve the two label keys in loadDefaultValues.
	 */
	protected static final StringDictionary dict = StringDictionary.getInstance();

	String name;

	public PtsPrintTrim(NoahContext context, EntityCollection collection) throws NoahException {
		super(context, collection);
	}

	public String getName() {
		return name;
	}

	public void setName(NoahContext context, String name) {
		this.name = name;
	}

	public static void loadDefaultValues(NoahContext context, EntityCollection collection) {
		try {
			PtsPrintTrim trim;
			// Existing trim entries are deleted before the two defaults are added, so reloading
			// replaces the table.
			collection.removeEntities(context, collection.createConstraints(context),false,false,false);

			trim = new PtsPrintTrim(context, collection);
			trim.setName(context, dict.getString("Entity.pts.print.PrintTriming.1.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, trim,"name");

			trim = new PtsPrintTrim(context, collection);
			trim.setName(context, dict.getString("Entity.pts.print.PrintTriming.2.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, trim,"name");

		} catch (NoahException e) {
			context.logException(e);
		}
	}

}
