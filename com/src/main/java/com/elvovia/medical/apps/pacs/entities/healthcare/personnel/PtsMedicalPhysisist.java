/*
 * Models a medical physicist as a natural person whose first and last names must be non-empty on
 * insert and update. Departments are not held on the entity; they are looked up through
 * DptPhysisistRel rows whose medicalPhysisist field is this object. Before removal, any
 * examination pointing to this physicist is reported with code PTS0013. After removal, the
 * physicist's relation rows are deleted.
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

public class PtsMedicalPhysisist extends PtsPerson 
{
	private static final long serialVersionUID = -7445849933672642854L;
	
	public PtsMedicalPhysisist(NoahContext context, EntityCollection collection) 
		throws NoahException 
	{
		super(context, collection);
		setNatural(context, true);
	}

	
	public PtsDepartment[] getDepartments(NoahContext context)
		throws NoahException
	{
		//A physicist can work in multiple departments
		EntityCollection ec = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.personnel.DptPhysisistRel");
		EntityFindConstraints efc = ec.createConstraints(context);
		// Matches relation rows by the medicalPhysisist reference, so a physicist linked to three
		// departments yields three rows.
		efc.setExpression(efc.eq(context, "medicalPhysisist", this));

		EntityFindSet efs = ec.findEntities(context, efc, 0);
		PtsDepartment[] retVal = new PtsDepartment[efs.getSize()];
		
		// Find-set positions start at 1, so the loop runs from 1 to size and fills slot ii-1; with
		// no rows the result is an empty array, not null.
		for(int ii=1; ii<=efs.getSize(); ii++)
			retVal[ii-1] = ((PtsDptPhysisistRel)efs.getEntityAt(context, ii)).getDepartment(context);
		
		return retVal;
	}
	
	public String getType()
	{
		return StringDictionary.getInstance().getString("Entity.pts.personnel.MedicalPhysisist");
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
	 * onInsert and onUpdate both call this, so inserts and updates enforce the same two required
	 * fields.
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
		//do not allow deletion of physisist which is connected to an examination
    	EntityCollection ec = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.Examinations");
    	EntityFindConstraints efc = ec.createConstraints(context);
    	efc.setExpression(efc.eq(context, "medicalPhysisist", this));
    	// Only whether some examination matches matters here, so the size is compared with zero.
    	EntityFindSet efs = ec.findEntities(context, efc, 1);
    	if(efs.getSize() > 0)
    		context.handleException("PTS0013");
	}
	
	public void onAfterRemove(NoahContext context)
		throws NoahException
	{
		//delete the department relations of the removed physisist
		EntityCollection ec = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.personnel.DptPhysisistRel");
		EntityFindConstraints efc = ec.createConstraints(context);
		efc.setExpression(efc.eq(context, "medicalPhysisist", this));
		// Clears every department link of this physicist so that no relation row refers to the
		// removed person.
		ec.removeEntities(context, efc);
	}
}
