/*
 * Represents one general reporting group-by choice among six string codes, shown with a localized
 * label. getGroupBy finds the entry with a given code in a named entity collection. setCode both
 * stores the code and looks up its label.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.reporting;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;

public class PtsReportingGroupBySelection extends AbstractEntity {

    private static final long serialVersionUID = -2842553255715714197L;

    /**
     * Codes compared against the code field by getGroupBy; "5", for example, matches only an entry
     * whose code is exactly "5".
     */
    public static final String DEPARTMENT     = "0";
    public static final String DOCTOR         = "1";
    public static final String MODALITY       = "2";
	public static final String DPTDOCTOR      = "3";
	public static final String DOCTORDPT      = "4";
	public static final String DPTMODALITY    = "5";

	/**
	 * Gives null when no entry has the code, so callers must check the result before use; the cast
	 * assumes the collection holds this type.
	 */
	public static PtsReportingGroupBySelection getGroupBy(NoahContext context, 
	                                                      String code) throws NoahException {
	    EntityCollection connections = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.reporting.GroupBySelectionTypes");
		// look up the selection type by its code
		EntityFindConstraints f = connections.createConstraints(context);
		f.setExpression(f.eq(context, "code", code));
		EntityFindSet results = connections.findEntities(context, f, 1);
   
		if (results.getSize() > 0) {
			// Reads the first hit at position 1, which the size check above guarantees exists.
			return (PtsReportingGroupBySelection)(results.getEntityAt(context, 1));
	    } else
		    return null;
	}

	String code, name;

    public PtsReportingGroupBySelection(NoahContext context, EntityCollection parentCollection) throws NoahException {
        super(context, parentCollection);
	}

   	public String getName(NoahContext context) { return name; }

   	public String getCode(NoahContext context) { return code; }

   	/**
   	 * The key is built from the code, so code "2" looks up
   	 * "Entity.reporting.GroupBySelectionTypes.2.label"; the label changes only through this
   	 * method.
   	 */
   	public void setCode(NoahContext context, String c) { code = c; name = StringDictionary.getInstance().getString("Entity.reporting.GroupBySelectionTypes." + code + ".label"); }
}
