/*
 * Models an operator as a natural person with required first and last names, checked on both
 * insert and update. An operator's departments come from DptOperatorRel rows filtered on the
 * operator field, each mapped to its department in find-set order. Removal is preceded by a lookup
 * in Examinations on the operator field and reports PTS0013 on any match. It is followed by
 * deletion of the operator's relation rows.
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

public class PtsOperator extends PtsPerson 
{
	static final long serialVersionUID = -8585415221976729334L;
	
	
	public PtsOperator(NoahContext context, EntityCollection collection) 
		throws NoahException 
	{
		super(context, collection);
		setNatural(context, true);
	}

	
	public PtsDepartment[] getDepartments(NoahContext context)
		throws NoahException
	{
		//an operator can be associated to multiple departments
		EntityCollection ec = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.personnel.DptOperatorRel");
		EntityFindConstraints efc = ec.createConstraints(context);
		// Filters relation rows to those whose operator reference is this entity.
		efc.setExpression(efc.eq(context, "operator", this));

		EntityFindSet efs = ec.findEntities(context, efc, 0);
		PtsDepartment[] retVal = new PtsDepartment[efs.getSize()];
		
		// Walks the find set from position 1 to its size and stores each department at index ii-1,
		// so the result has exactly one element per relation row.
		for(int ii=1; ii<=efs.getSize(); ii++)
			retVal[ii-1] = ((PtsDptOperatorRel)efs.getEntityAt(context, ii)).getDepartment(context);
		
		return retVal;
	}
	
	public String getType()
	{
		return StringDictionary.getInstance().getString("Entity.pts.personnel.Operator");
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
	 * Raises through assertNotEmpty when firstName or lastName is empty, blocking the insert or
	 * update that called it.
	 */
	private void validateRequiredFields(NoahContext context)
		throws NoahException
	{
		assertNotEmpty(context, "firstName");
		assertNotEmpty(context, "lastName");
	}
	
	
	public void onBeforeRemove(NoahContext context)
    	throws NoahException
	{
		//do not allow deletion of operator which is connected to an examination
    	EntityCollection ec = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.Examinations");
    	EntityFindConstraints efc = ec.createConstraints(context);
    	efc.setExpression(efc.eq(context, "operator", this));
    	// A non-zero size means at least one examination still refers to this operator.
    	EntityFindSet efs = ec.findEntities(context, efc, 1);
    	if(efs.getSize() > 0)
    		context.handleException("PTS0013");
	}
	
	public void onAfterRemove(NoahContext context)
		throws NoahException
	{
		//delete the department relations of the removed operator
		EntityCollection ec = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.personnel.DptOperatorRel");
		EntityFindConstraints efc = ec.createConstraints(context);
		efc.setExpression(efc.eq(context, "operator", this));
		// Removes the operator's department links after the operator itself is gone.
		ec.removeEntities(context, efc);
	}
}
