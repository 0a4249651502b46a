/*
 * Holds a print resolution as a dictionary-derived name paired with a numeric code that is the
 * dots-per-inch value. loadDefaultValues clears the collection and stores seven resolutions using
 * the DPI constants as codes. getValues later reads that same collection back, sorted by code, and
 * turns each entity into a PtsPrintOption built from its code and name. getDpi and getCode expose
 * the same stored number, one as int and one as long.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;

public class PtsPrintResolution extends AbstractEntity {

	private static final long serialVersionUID = 8926863490736655064L;
	
	/**
	 * The seven DPI constants are the codes stored by loadDefaultValues, so getDpi on a default
	 * entry returns one of them; adding a resolution means adding both a constant and a matching
	 * label key in the dictionary.
	 */
	public static final int DPI_72 = 72;
	public static final int DPI_100 = 100;
	public static final int DPI_150 = 150;
	public static final int DPI_200 = 200;
	public static final int DPI_300 = 300;
	public static final int DPI_600 = 600;
	public static final int DPI_1200 = 1200;

	protected static final StringDictionary dict = StringDictionary.getInstance();
	
	String name;
	/**
	 * Kept as a long while setCode only accepts an int, so any value set through this class fits
	 * in an int and the cast in getDpi loses nothing.
	 */
	long code;

	public PtsPrintResolution(NoahContext context, EntityCollection collection) throws NoahException {
		super(context, collection);
	}

	public String getName() {
		return name;
	}
	
	/**
	 * The stored code is the resolution in dots per inch, narrowed to int.
	 */
	public int getDpi(NoahContext context) {
		return (int) code;
	}

	public void setName(NoahContext context, String name) {
		this.name = name;
	}

	public long getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Replaces the collection with resolutions from 1200 down to 72 dpi. Each label is paired with
	 * its dpi as the code, and entries are keyed by name. Errors are logged, not rethrown.
	 */
	public static void loadDefaultValues(NoahContext context, EntityCollection collection) {
		try {
			PtsPrintResolution res;
			// Clearing first makes loading repeatable: running it twice leaves the same default
			// entries instead of relying on putEntityIfNotExists alone, and resolutions added by
			// other means are removed too.
			collection.removeEntities(context, collection.createConstraints(context),false,false,false);

			res = new PtsPrintResolution(context, collection);
			res.setName(context, dict.getString("Entity.pts.print.PrintResolutions.1200.label"));
			res.setCode(DPI_1200);
			AbstractEntity.putEntityIfNotExists(context, collection, res,"name");
			
			res = new PtsPrintResolution(context, collection);
			res.setName(context, dict.getString("Entity.pts.print.PrintResolutions.600.label"));
			res.setCode(DPI_600);
			AbstractEntity.putEntityIfNotExists(context, collection, res,"name");

			res = new PtsPrintResolution(context, collection);
			res.setName(context, dict.getString("Entity.pts.print.PrintResolutions.300.label"));
			res.setCode(DPI_300);
			AbstractEntity.putEntityIfNotExists(context, collection, res,"name");

			res = new PtsPrintResolution(context, collection);
			res.setName(context, dict.getString("Entity.pts.print.PrintResolutions.200.label"));
			res.setCode(DPI_200);
			AbstractEntity.putEntityIfNotExists(context, collection, res,"name");

			res = new PtsPrintResolution(context, collection);
			res.setName(context, dict.getString("Entity.pts.print.PrintResolutions.150.label"));
			res.setCode(DPI_150);
			AbstractEntity.putEntityIfNotExists(context, collection, res,"name");

			res = new PtsPrintResolution(context, collection);
			res.setName(context, dict.getString("Entity.pts.print.PrintResolutions.100.label"));
			res.setCode(DPI_100);
			AbstractEntity.putEntityIfNotExists(context, collection, res,"name");

			res = new PtsPrintResolution(context, collection);
			res.setName(context, dict.getString("Entity.pts.print.PrintResolutions.72.label"));
			res.setCode(DPI_72);
			AbstractEntity.putEntityIfNotExists(context, collection, res,"name");

		} catch (NoahException e) {
			context.logException(e);
		}
	}

	/**
	 * Returns the resolutions as PtsPrintOption objects sorted by code, so they come out in
	 * ascending dpi whatever the insertion order. Returns null when nothing is found or the lookup
	 * fails.
	 */
	public static Object[] getValues(NoahContext context) {
		Object[] at = null;
		try {
			EntityCollection collection = EntitiesSetup.getPtsBase(context).getEntityCollection(context,
					"pts.print.PrintResolutions");
			EntityFindConstraints cnst = collection.createConstraints(context);
			// Sorting on code rather than name keeps numeric order. With the defaults, the array
			// holds 72 at index 0 and 1200 at index 6, whereas name order would depend on label
			// text.
			cnst.getSorting().addOrderByField(new OrderByField("code"));

			EntityFindSet entities = collection.findEntities(context, cnst, 10);

			int length = entities.getSize();
			if (length > 0) {
				at = new Object[length];

				// Find-set indexes start at 1. The option's name passes through the dictionary
				// lookup in PtsPrintOption.setName.
				for (int ii = 1; ii <= entities.getSize(); ii++) {
					PtsPrintResolution entity = (PtsPrintResolution) entities.getEntityAt(context, ii);

					// getCode supplies the dpi as a long, so for the 300 dpi default the option is
					// built with 300 and that entry's label.
					PtsPrintOption option = new PtsPrintOption(entity.getCode(), entity.getName());
					at[ii - 1] = option;

					at[ii - 1] = option;
				}
			}
			return at;
		} catch (NoahException e) {
			context.logException(e);
			return null;
		}
	}

	/**
	 * Shows the stored label text, so lists that render entities through toString display the
	 * localized name; it returns null until setName is called.
	 */
	public String toString() {
		return name;
	}

}
