/*
 * Links one doctor to one department through two entity references. When it is created with a
 * PtsDepartment as parent, the department is filled in at once, so only the doctor still has to be
 * set. Both references must be non-empty before insert or update. PtsDoctor reads these rows to
 * list its departments and removes them after the doctor is removed.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * This relation is to show which doctor belongs to which department
 *
 */
public class PtsDptDoctorRel extends AbstractEntity 
{
	private static final long serialVersionUID = 5775709457468287405L;

	/**
	 * Reference to the department
	 */
	EntityRef<PtsDepartment> departmentRef;
	
	/**
	 * Reference to the doctor
	 */
	EntityRef<PtsDoctor> doctorRef;
	
	/**
	 * Any other parent, including null, leaves both references empty.
	 */
	public PtsDptDoctorRel(NoahContext ctx, EntityCollection coll, Entity parent)
			throws NoahException {
		super(ctx, coll);
		departmentRef = new EntityRef<PtsDepartment>();
		doctorRef = new EntityRef<PtsDoctor>();
		if(parent instanceof PtsDepartment)
		{
			setDepartment(ctx, (PtsDepartment)parent);
		}
	}
	
	/**
	 * Returns the linked doctor's full name, or null when no doctor is set.
	 */
	public String getFullName(NoahContext ctx) throws NoahException
	{
		PtsDoctor doctor = getDoctor(ctx);
		return doctor!=null?doctor.getFullName():null;
	}
	
	public PtsDoctor getDoctor(NoahContext ctx) throws NoahException {
		return this.doctorRef.get(ctx);
	}
	
	public void setDoctor(NoahContext ctx, PtsDoctor doctor) throws NoahException {
		this.doctorRef.set(ctx, doctor);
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
	 * Both before-insert and before-update call this, so every stored row names a department and a
	 * doctor.
	 */
	public void validateRequiredFields(NoahContext ctx) throws NoahException
	{
		assertNotEmpty(ctx, "department");
		assertNotEmpty(ctx, "doctor");
	}

}
