/*
 * Stores one print magnification type, identified only by its name. loadDefaultValues empties the
 * collection and then inserts four entries whose names are the localized labels for dictionary
 * keys 1 to 4. getDicomName derives the value sent to the printer by uppercasing that stored
 * label, so the DICOM value depends on the dictionary text at load time.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsPrintMagnificationType extends AbstractEntity {

	private static final long serialVersionUID = 721104414902245478L;
	/**
	 * Shared dictionary used to resolve the label keys when the default rows are created.
	 */
	protected static final StringDictionary dict = StringDictionary.getInstance();

	String name;

	public PtsPrintMagnificationType(NoahContext context, EntityCollection collection) throws NoahException {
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
			PtsPrintMagnificationType magnificationType;
			// Clears all existing magnification types before inserting, so the collection
			// afterwards holds only the four labels below.
			collection.removeEntities(context, collection.createConstraints(context),false,false,false);

			magnificationType = new PtsPrintMagnificationType(context, collection);
			magnificationType.setName(context, dict.getString("Entity.pts.print.PrintMagnificationType.1.label"));
			// The uniqueness check is keyed on the name, so if two keys resolve to the same label
			// text only the first is stored.
			AbstractEntity.putEntityIfNotExists(context, collection, magnificationType,"name");

			magnificationType = new PtsPrintMagnificationType(context, collection);
			magnificationType.setName(context, dict.getString("Entity.pts.print.PrintMagnificationType.2.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, magnificationType,"name");

			magnificationType = new PtsPrintMagnificationType(context, collection);
			magnificationType.setName(context, dict.getString("Entity.pts.print.PrintMagnificationType.3.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, magnificationType,"name");

			magnificationType = new PtsPrintMagnificationType(context, collection);
			magnificationType.setName(context, dict.getString("Entity.pts.print.PrintMagnificationType.4.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, magnificationType,"name");

		} catch (NoahException e) {
			context.logException(e);
		}
	}

	/**
	 * Uppercases the stored label, so a label of "Bilinear" would yield "BILINEAR"; throws if the
	 * name was never set.
	 */
	public String getDicomName() {
		return name.toUpperCase();
	}

}
