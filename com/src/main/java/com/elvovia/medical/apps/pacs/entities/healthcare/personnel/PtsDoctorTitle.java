package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * This entity is for the doctor's title
 *
 */
public class PtsDoctorTitle extends AbstractEntity 
{
	private static final long serialVersionUID = 1804766830835273450L;

	/**
	 * The name of the doctor's title
	 */
	String name;
	
	/**
	 * The rank of the title
	 */
	int rank;
	
	public PtsDoctorTitle(NoahContext ctx, EntityCollection coll) throws NoahException {
		super(ctx, coll);
	}
	
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Both the rank and the name must be set for the title to pass validation.
	 */
	public void validate(NoahContext ctx) throws NoahException
	{
		assertNotEmpty(ctx, "rank");
		assertNotEmpty(ctx, "name");
	}


	public int getRank() {
		return rank;
	}


	public void setRank(int rank) {
		this.rank = rank;
	}

}
