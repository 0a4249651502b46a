/*
 * Assigns a nurse to a department through two entity references. The department is filled from the
 * parent when the relation is created under a PtsDepartment. Before insert and before update, both
 * references must be non-empty. Removal only defers to the inherited behaviour.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * This relation is to put a nurse into a department
 *
 */
public class PtsDptNurseRel extends AbstractEntity 
{
	private static final long serialVersionUID = 7800864816103925127L;
	
	/** 
	 * The department to which the nurse belongs
	 */
	EntityRef<PtsDepartment> departmentRef;
	
	/** 
	 * The nurse that belongs to the department
	 */
	EntityRef<PtsNurse> nurseRef;
	
	/**
	 * A parent that is not a department, or null, leaves both references for the caller to set.
	 */
	public PtsDptNurseRel(NoahContext ctx, EntityCollection coll, Entity parent)
			throws NoahException {
		super(ctx, coll);
		departmentRef = new EntityRef<PtsDepartment>();
		nurseRef = new EntityRef<PtsNurse>();
		if(parent instanceof PtsDepartment)
		{
			setDepartment(ctx, (PtsDepartment)parent);
		}
	}
	
	/**
	 * Takes the name straight from the nurse, so a nurse must be set; the doctor relation returns
	 * null in that case instead.
	 */
	public String getFullName(NoahContext ctx) throws NoahException
	{
		return getNurse(ctx).getFullName();
	}
	
	public PtsNurse getNurse(NoahContext ctx) throws NoahException {
		return this.nurseRef.get(ctx);
	}
	
	public void setNurse(NoahContext ctx, PtsNurse nurse) throws NoahException {
		this.nurseRef.set(ctx, nurse);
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
	 * Shared by the insert and update hooks so both paths enforce the same two properties.
	 */
	private void validateRequiredFields(NoahContext ctx) throws NoahException
	{
		assertNotEmpty(ctx, "department");
		assertNotEmpty(ctx, "nurse");
	}

	@Override
	public void onBeforeRemove(NoahContext ctx) throws NoahException {
		
		super.onBeforeRemove(ctx);
	}

}
