/*
 * Stores one smoothing level by its localized label and maps that label to the value written into
 * the DICOM print request. loadDefaultValues empties the collection and inserts the medium, sharp
 * and smooth labels in that order. getDicomValue compares the stored name against the current
 * dictionary labels, so names saved under different label text fall back to the default value.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsPrintSmoothing extends AbstractEntity {

	private static final long serialVersionUID = 481396541611823965L;
	protected static final StringDictionary dict = StringDictionary.getInstance();

	String name;

	public PtsPrintSmoothing(NoahContext context, EntityCollection collection) throws NoahException {
		super(context, collection);
	}

	public String getName() {
		return name;
	}

	public void setName(NoahContext context, String name) {
		this.name = name;
	}
	
	/**
	 * Returns "105" for the sharp label, "125" for the medium label and "195" for the smooth
	 * label; any other name also gets "125". Throws if the name is null.
	 */
	public String getDicomValue(){
		if(name.equals(dict.getString("Entity.pts.print.PrintSmoothing.sharp.label"))) return "105";
		if(name.equals(dict.getString("Entity.pts.print.PrintSmoothing.medium.label"))) return "125";
		if(name.equals(dict.getString("Entity.pts.print.PrintSmoothing.smooth.label"))) return "195";
		return "125";
	}

	public static void loadDefaultValues(NoahContext context, EntityCollection collection) {
		try {
			PtsPrintSmoothing smooth;
			// Removes all existing smoothing entries before inserting the three defaults.
			collection.removeEntities(context, collection.createConstraints(context),false,false,false);

			smooth = new PtsPrintSmoothing(context, collection);
			smooth.setName(context, dict.getString("Entity.pts.print.PrintSmoothing.medium.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, smooth,"name");

			smooth = new PtsPrintSmoothing(context, collection);
			smooth.setName(context, dict.getString("Entity.pts.print.PrintSmoothing.sharp.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, smooth,"name");

			smooth = new PtsPrintSmoothing(context, collection);
			smooth.setName(context, dict.getString("Entity.pts.print.PrintSmoothing.smooth.label"));
			AbstractEntity.putEntityIfNotExists(context, collection, smooth,"name");

		} catch (NoahException e) {
			context.logException(e);
		}
	}

}
