/*
 * Represents one billing group-by choice, identified by a string code and shown with a localized
 * label. The static lookup searches a named entity collection for the row whose code matches.
 * setCode stores the code and also looks up the matching label.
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

public class PtsBillingReportingGroupBySelection extends AbstractEntity {

    private static final long serialVersionUID = -3168457618589597757L;

    /**
     * String codes held in the code field; passing one to getGroupBy finds the entry whose code
     * equals it.
     */
    public static final String DEPARTMENT     = "0";
    public static final String DOCTOR         = "1";
	public static final String DPTDOCTOR      = "2";
	public static final String DOCTORDPT      = "3";

	/**
	 * Returns the matching entry, or null when no entry in the collection has the given code; the
	 * cast requires that collection to hold this type.
	 */
	public static PtsBillingReportingGroupBySelection getGroupBy(NoahContext context, 
	                                                             String code) throws NoahException {
	    EntityCollection connections = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.reporting.BillingGroupBySelectionTypes");
		// look up the selection type by its code
		EntityFindConstraints f = connections.createConstraints(context);
		f.setExpression(f.eq(context, "code", code));
		EntityFindSet results = connections.findEntities(context, f, 1);
   
		if (results.getSize() > 0) {
			// Position 1 is read only after the size is known to be positive, so positions in the
			// result set start at 1.
			return (PtsBillingReportingGroupBySelection)(results.getEntityAt(context, 1));
	    } else
		    return null;
	}

	String code, name;

    public PtsBillingReportingGroupBySelection(NoahContext context, EntityCollection parentCollection) throws NoahException {
        super(context, parentCollection);
	}

   	public String getName(NoahContext context) { return name; }

   	public String getCode(NoahContext context) { return code; }

   	/**
   	 * Builds the label key from the code, so code "1" reads
   	 * "Entity.reporting.BillingGroupBySelectionTypes.1.label"; name stays null until this runs.
   	 */
   	public void setCode(NoahContext context, String c) { code = c; name = StringDictionary.getInstance().getString("Entity.reporting.BillingGroupBySelectionTypes." + code + ".label"); }
}
