/*
 * Links a medical physisist to a department through two entity references. The department is
 * pre-filled when the relation is created under a PtsDepartment parent. Before insert and before
 * update, both the department and the medicalPhysisist properties must be non-empty. Removal adds
 * nothing beyond the base class.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * Relation between a medical physisist and a department
 *
 */
public class PtsDptPhysisistRel extends AbstractEntity 
{
	private static final long serialVersionUID = -2956760091513341774L;


	/** 
	 * The department to which the physisist belongs
	 */
	EntityRef<PtsDepartment> departmentRef;
	
	/** 
	 * The physisist that belongs to the department
	 */
	EntityRef<PtsMedicalPhysisist> medicalPhysisistRef;
	
	/**
	 * Any parent other than a department, including null, leaves both references empty for the
	 * caller to fill.
	 */
	public PtsDptPhysisistRel(NoahContext ctx, EntityCollection coll, Entity parent)
			throws NoahException {
		super(ctx, coll);
		departmentRef = new EntityRef<PtsDepartment>();
		medicalPhysisistRef = new EntityRef<PtsMedicalPhysisist>();
		if(parent instanceof PtsDepartment)
		{
			setDepartment(ctx, (PtsDepartment)parent);
		}
	}
	
	/**
	 * Takes the name directly from the linked physisist, so that reference must be set before
	 * calling.
	 */
	public String getFullName(NoahContext ctx) throws NoahException
	{
		return getMedicalPhysisist(ctx).getFullName();
	}
	
	public PtsMedicalPhysisist getMedicalPhysisist(NoahContext ctx) throws NoahException {
		return this.medicalPhysisistRef.get(ctx);
	}
	
	public void setMedicalPhysisist(NoahContext ctx, PtsMedicalPhysisist medicalPhysisist) throws NoahException {
		this.medicalPhysisistRef.set(ctx, medicalPhysisist);
	}
	
	public PtsDepartment getDepartment(NoahContext ctx) throws NoahException {
		return this.departmentRef.get(ctx);
	}
	
	public void setDepartment(NoahContext ctx, PtsDepartment department) throws NoahException {
		this.departmentRef.set(ctx, department);
	}
	
	public void onBeforeInsert(NoahContext ctx) throws NoahException 
	{
		validateRequiredFields(ctx);
	}
	
	public void onBeforeUpdate(NoahContext ctx) throws NoahException 
	{
		validateRequiredFields(ctx);
	}



	/**
	 * Shared by the insert and update hooks so both paths reject a relation missing either side.
	 */
	private void validateRequiredFields(NoahContext ctx) throws NoahException
	{
		assertNotEmpty(ctx, "department");
		assertNotEmpty(ctx, "medicalPhysisist");
	}

	/**
	 * Only delegates to the base class; no relation-specific check is made before removal.
	 */
	@Override
	public void onBeforeRemove(NoahContext ctx) throws NoahException {
		
		super.onBeforeRemove(ctx);
	}

}
