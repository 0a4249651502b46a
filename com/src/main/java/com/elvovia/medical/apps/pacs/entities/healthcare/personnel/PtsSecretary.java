/*
 * Models a secretary as a natural person whose first and last names must be filled on insert and
 * update. Its departments are read from DptSecretaryRel rows that reference this secretary through
 * the secretary field. Each row is turned into its department, keeping the order of the find set.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;

public class PtsSecretary extends PtsPerson 
{
	static final long serialVersionUID = -8585415221976729334L;

	
	public PtsSecretary(NoahContext context, EntityCollection collection) 
		throws NoahException 
	{
		super(context, collection);
		setNatural(context, true);
	}

	
	public PtsDepartment[] getDepartments(NoahContext context)
		throws NoahException
	{
		//a secretary can be associated to multiple departments
		EntityCollection ec = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.personnel.DptSecretaryRel");
		EntityFindConstraints efc = ec.createConstraints(context);
		// Selects only the relation rows pointing at this secretary, one per department.
		efc.setExpression(efc.eq(context, "secretary", this));

		EntityFindSet efs = ec.findEntities(context, efc, 0);
		PtsDepartment[] retVal = new PtsDepartment[efs.getSize()];
		
		// Positions in the find set are 1-based, so index ii maps to array slot ii-1; zero rows
		// give an empty array.
		for(int ii=1; ii<=efs.getSize(); ii++)
			retVal[ii-1] = ((PtsDptSecretaryRel)efs.getEntityAt(context, ii)).getDepartment(context);
		
		return retVal;
	}
	
	public String getType()
	{
		return StringDictionary.getInstance().getString("Entity.pts.personnel.Secretary");
	}
	
	public void onInsert(NoahContext context)
		throws NoahException
	{
		validateRequiredFields(context);
	}
	
	public void onUpdate(NoahContext context)
		throws NoahException
	{
		validateRequiredFields(context);
	}
	
	/**
	 * Called from both onInsert and onUpdate so the same two name fields are required on either
	 * path.
	 */
	private void validateRequiredFields(NoahContext context)
		throws NoahException
	{
		assertNotEmpty(context, "firstName");
		assertNotEmpty(context, "lastName");
	}
}
