/*
 * Assigns an operator to a department through two entity references. The department is taken from
 * the parent when the relation is created under a PtsDepartment. Its required-field checks live in
 * validate rather than in insert and update hooks as in the doctor relation.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * This relation is to put an operator into a department
 *
 */
public class PtsDptOperatorRel extends AbstractEntity 
{
	private static final long serialVersionUID = -8654932599785249216L;

	/** 
	 * The department to which the operator belongs
	 */
	EntityRef<PtsDepartment> departmentRef;
	
	/** 
	 * The operator that belongs to the department
	 */
	EntityRef<PtsOperator> operatorRef;
	
	/**
	 * Only a department parent pre-fills a reference; otherwise both start empty.
	 */
	public PtsDptOperatorRel(NoahContext ctx, EntityCollection coll, Entity parent)
			throws NoahException {
		super(ctx, coll);
		departmentRef = new EntityRef<PtsDepartment>();
		operatorRef = new EntityRef<PtsOperator>();
		if(parent instanceof PtsDepartment)
		{
			setDepartment(ctx, (PtsDepartment)parent);
		}
	}
	
	/**
	 * Reads the name from the operator directly, so an operator must be set first.
	 */
	public String getFullName(NoahContext ctx) throws NoahException
	{
		return getOperator(ctx).getFullName();
	}
	
	public PtsOperator getOperator(NoahContext ctx) throws NoahException {
		return this.operatorRef.get(ctx);
	}
	
	public void setOperator(NoahContext ctx, PtsOperator operator) throws NoahException {
		this.operatorRef.set(ctx, operator);
	}
	
	public PtsDepartment getDepartment(NoahContext ctx) throws NoahException {
		return this.departmentRef.get(ctx);
	}
	
	public void setDepartment(NoahContext ctx, PtsDepartment department) throws NoahException {
		this.departmentRef.set(ctx, department);
	}
	
	/**
	 * Both the department and the operator properties must be non-empty for the relation to pass.
	 */
	public void validate(NoahContext ctx) throws NoahException 
	{
		assertNotEmpty(ctx, "department");
		assertNotEmpty(ctx, "operator");
	}

}
