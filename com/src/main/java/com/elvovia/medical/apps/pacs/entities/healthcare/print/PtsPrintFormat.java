/*
 * Stores one display format, a grid of image columns and rows, under a name written in the DICOM
 * "STANDARD\cols,rows" form. loadDefaultValues empties the collection and inserts every grid from
 * 1 to 6 rows by 1 to 6 columns, 36 formats in all, with the row count in the outer loop.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * Describes print format structure
 */
public class PtsPrintFormat extends AbstractEntity {

	private static final long serialVersionUID = 3684520755153046414L;
	protected static final StringDictionary dict = StringDictionary.getInstance();

	String name;
	int cols;
	int rows;
	
	/**
	 * The Java literal holds a single backslash, so getDicomFormat(2, 3) returns STANDARD\2,3.
	 */
	public static String getDicomFormat(int cols, int rows){
		return "STANDARD\\"+cols+","+rows;
	}

	public PtsPrintFormat(NoahContext context, EntityCollection collection) throws NoahException {
		super(context, collection);
	}

	public String getName() {
		return name;
	}

	public void setName(NoahContext context, String name) {
		this.name = name;
	}

	public int getCols() {
		// An unset (zero) column count is reported as 1, so a format that was never filled in acts
		// as a single-image layout.
		if(cols==0)return 1;
		return cols;
	}

	public void setCols(int cols) {
		this.cols = cols;
	}

	public int getRows() {
		if(rows==0)return 1;
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public static void loadDefaultValues(NoahContext context, EntityCollection collection) {
		try {
			PtsPrintFormat format;
			collection.removeEntities(context, collection.createConstraints(context),false,false,false);

			// Row counts run in the outer loop, so the insert order is STANDARD\1,1, STANDARD\2,1
			// and so on up to STANDARD\6,6.
			for(int r=1;r<=6;r++){
				for(int c=1;c<=6;c++){
					format = new PtsPrintFormat(context, collection);
					format.setName(context, getDicomFormat(c,r));
					format.setRows(r);
					format.setCols(c);
					AbstractEntity.putEntityIfNotExists(context, collection, format,"name");
				}
			}

		} catch (NoahException e) {
			context.logException(e);
		}
	}

}
