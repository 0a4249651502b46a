/*
 * Links a secretary to a department through two entity references. The department is pre-filled
 * when the relation is created under a PtsDepartment parent. The required-field checks live in
 * validate, and unlike the other department relations it offers no full-name accessor.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * This is the relation between a secretary and a department
 *
 */

public class PtsDptSecretaryRel extends AbstractEntity 
{
	private static final long serialVersionUID = 1142404133615974663L;

	/** 
	 * The department to which the secretary belongs
	 */
	EntityRef<PtsDepartment> departmentRef;
	
	/** 
	 * The secretary that belongs to the department
	 */
	EntityRef<PtsSecretary> secretaryRef;
	
	/**
	 * Any other parent, including null, leaves both references empty.
	 */
	public PtsDptSecretaryRel(NoahContext ctx, EntityCollection coll, Entity parent)
			throws NoahException {
		super(ctx, coll);
		departmentRef = new EntityRef<PtsDepartment>();
		secretaryRef = new EntityRef<PtsSecretary>();
		if(parent instanceof PtsDepartment)
		{
			setDepartment(ctx, (PtsDepartment)parent);
		}
	}
	
	public PtsSecretary getSecretary(NoahContext ctx) throws NoahException {
		return this.secretaryRef.get(ctx);
	}
	
	public void setSecretary(NoahContext ctx, PtsSecretary secretary) throws NoahException {
		this.secretaryRef.set(ctx, secretary);
	}
	
	public PtsDepartment getDepartment(NoahContext ctx) throws NoahException {
		return this.departmentRef.get(ctx);
	}
	
	public void setDepartment(NoahContext ctx, PtsDepartment department) throws NoahException {
		this.departmentRef.set(ctx, department);
	}
	
	/**
	 * Both the department and the secretary properties must be non-empty for the relation to pass.
	 */
	public void validate(NoahContext ctx) throws NoahException 
	{
		assertNotEmpty(ctx, "department");
		assertNotEmpty(ctx, "secretary");
	}
}
