/*
 * Holds an insurance institute's name and the patient's share, and validation requires only that
 * the name is not empty.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsInsuranceInstitute extends AbstractEntity {
	
	static final long serialVersionUID = -550108115527160833L;

	
	String name;
	/**
	 * No range is enforced; validate does not check this value.
	 */
	double patientShare;
	
	
	public PtsInsuranceInstitute(NoahContext cont, EntityCollection coll)  throws NoahException {
		super(cont, coll);
		
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public double getPatientShare() {
		return patientShare;
	}


	public void setPatientShare(double patientShare) {
		this.patientShare = patientShare;
	}
	
	
	
	/**
	 * Only name is checked; a missing name fails through assertNotEmpty.
	 */
	@Override
	public void validate(NoahContext cont) throws NoahException {
		assertNotEmpty(cont, "name");
		
	}
	
	
	
	

}
