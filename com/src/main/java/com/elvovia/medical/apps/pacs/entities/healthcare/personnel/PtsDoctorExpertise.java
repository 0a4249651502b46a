/*
 * Entity for a doctor's area of expertise, holding only a required name.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * This entity is for the doctor's expertise
 *
 */
public class PtsDoctorExpertise extends AbstractEntity 
{
	private static final long serialVersionUID = -8249305613879152207L;

	/**
	 * The name of the expertise
	 */
	String name;
	
	public PtsDoctorExpertise(NoahContext ctx, EntityCollection coll) throws NoahException {
		super(ctx, coll);
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Rejects an expertise whose name is empty.
	 */
	public void validate(NoahContext ctx) throws NoahException
	{
		assertNotEmpty(ctx, "name");
	}

}
