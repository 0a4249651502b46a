/*
 * Holds a print border identified by its name, and exposes the name in upper case as its DICOM
 * form. loadDefaultValues rebuilds the given collection with two borders whose names are the
 * localised black and white labels from the shared StringDictionary. Each border is added only if
 * no entity in the collection already has that name.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsPrintBorder extends AbstractEntity {

	private static final long serialVersionUID = -5989771173839212291L;
	/**
	 * One dictionary instance shared by all borders, used to resolve the default labels.
	 */
	protected final static StringDictionary dict = StringDictionary.getInstance();
	
	public PtsPrintBorder(NoahContext context, EntityCollection borders) 
			throws NoahException {
		super(context, borders);
	}
	
	String name;
	
	/**
	 * @return the border label taken from the StringDictionary
	 */
	public String getName() {
		return name;
	}
	
	public String getDicomName() {
		// Upper-cases the stored label, so a border named "black" yields "BLACK"; a border whose
		// name was never set throws NullPointerException here.
		return name.toUpperCase(); 
	}

	
	/**
	 * The context is accepted but not used; only the name field is assigned.
	 */
	public void setName(NoahContext context, String name) {
		this.name = name;
	}
	

	public static void loadDefaultValues(NoahContext context, EntityCollection borders) {
		try {
			// Empties the collection before adding the defaults, so the if-not-exists checks below
			// run against a fresh collection.
			borders.removeEntities(context, 
					borders.createConstraints(context), 
					false, false, false);
			//create black border
			PtsPrintBorder black = new PtsPrintBorder(context, borders);
			black.setName(context, dict.getString("Entity.pts.print.PrintBorder.black.label"));
			// Inserted only when no border with the same name exists; if both labels resolved to
			// the same text, only the first border would be kept.
			AbstractEntity.putEntityIfNotExists(context, borders, black, "name");
			//create white border
			PtsPrintBorder white = new PtsPrintBorder(context, borders);
			white.setName(context, dict.getString("Entity.pts.print.PrintBorder.white.label"));
			AbstractEntity.putEntityIfNotExists(context, borders, white, "name");
		} catch (NoahException e) {
			// Failures are logged and not rethrown, so a partial load may leave only the black
			// border.
			context.logException(e);
		}
	}
}
