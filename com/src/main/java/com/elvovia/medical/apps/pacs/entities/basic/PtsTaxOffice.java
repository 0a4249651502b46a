/*
 * Holds a tax office that has only a name, and checks that the name is not empty before any insert
 * or update.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.commerce.TaxOffice;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

@SuppressWarnings("serial")
public class PtsTaxOffice extends AbstractEntity implements TaxOffice {

	
	static final long serialVersionUID = 8087476124458961535L;
	
	String name;

	public PtsTaxOffice(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(NoahContext context, String name) {
		this.name=name;

	}

	/**
	 * The insert and update hooks run the same check, so a record can neither be created nor later
	 * saved with the name cleared; any NoahException from assertNotEmpty propagates out of the
	 * hook.
	 */
	@Override
	public void onBeforeInsert(NoahContext context) throws NoahException{
		validateRequiredFields(context);
	}
	
	@Override
	public void onBeforeUpdate(NoahContext context) throws NoahException{
		validateRequiredFields(context);
	}
	
	private void validateRequiredFields(NoahContext context) throws NoahException{
		assertNotEmpty(context, "name");
		
	}
 
}
