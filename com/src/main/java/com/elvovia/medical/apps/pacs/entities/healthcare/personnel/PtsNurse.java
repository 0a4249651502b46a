/*
 * Models a nurse as a natural person that needs a first and last name on every insert and update.
 * Departments are found indirectly, by querying DptNurseRel rows whose nurse field equals this
 * entity and reading each row's department. Removal is guarded by a check that no examination
 * references the nurse, which reports PTS0013. Once removal has happened, the nurse's department
 * relations are removed as well.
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

public class PtsNurse extends PtsPerson 
{
	private static final long serialVersionUID = -7445849933672642854L;
	
	public PtsNurse(NoahContext context, EntityCollection collection) 
		throws NoahException 
	{
		super(context, collection);
		setNatural(context, true);
	}

	
	public PtsDepartment[] getDepartments(NoahContext context)
		throws NoahException
	{
		//A nurse can work in multiple departments
		EntityCollection ec = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.personnel.DptNurseRel");
		EntityFindConstraints efc = ec.createConstraints(context);
		// Each matching relation row stands for one department, so a nurse in two departments
		// gives an array of length two.
		efc.setExpression(efc.eq(context, "nurse", this));

		EntityFindSet efs = ec.findEntities(context, efc, 0);
		PtsDepartment[] retVal = new PtsDepartment[efs.getSize()];
		
		// getEntityAt is addressed from 1 up to getSize, while the array is 0-based, hence the
		// ii-1 offset.
		for(int ii=1; ii<=efs.getSize(); ii++)
			retVal[ii-1] = ((PtsDptNurseRel)efs.getEntityAt(context, ii)).getDepartment(context);
		
		return retVal;
	}
	
	public String getType()
	{
		return StringDictionary.getInstance().getString("Entity.pts.personnel.Nurse");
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
	 * Kept in one place so the insert and update hooks cannot drift apart in what they require.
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
		//do not allow deletion of nurse which is connected to an examination
    	EntityCollection ec = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.Examinations");
    	EntityFindConstraints efc = ec.createConstraints(context);
    	efc.setExpression(efc.eq(context, "nurse", this));
    	// The examination query filters on the nurse field; a single match is enough to report the
    	// error.
    	EntityFindSet efs = ec.findEntities(context, efc, 1);
    	if(efs.getSize() > 0)
    		context.handleException("PTS0013");
	}
	
	public void onAfterRemove(NoahContext context)
		throws NoahException
	{
		//delete the department relations of the removed nurse
		EntityCollection ec = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.personnel.DptNurseRel");
		EntityFindConstraints efc = ec.createConstraints(context);
		efc.setExpression(efc.eq(context, "nurse", this));
		// Deletes all DptNurseRel rows for this nurse in one constrained call, without loading
		// them first.
		ec.removeEntities(context, efc);
	}
}
