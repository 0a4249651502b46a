/*
 * Describes a postal code as its code text, a city and a reference to a Country, and implements
 * the ZipCode interface. The setters just store values, with the country held through an EntityRef
 * that is resolved by context. The insert and update hooks check that none of the three is empty.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.address.Country;
import com.elvovia.noah.domain.common.address.ZipCode;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

@SuppressWarnings("serial")
public class PtsZipCode extends AbstractEntity implements ZipCode {

	
	static final long serialVersionUID = -8318084172016279426L;
	

	String code;

	String city;
	
	/**
	 * The country is kept as a reference and fetched through the context in getCountry, which can
	 * throw a NoahException.
	 */
	EntityRef<Country> countryRef = new EntityRef<Country>();
	
	public PtsZipCode(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
		
	}

	@Override
	public String getCity() {
		return this.city;
	}

	@Override
	public String getCode() {
		return this.code;
	}

	@Override
	public Country getCountry(NoahContext context) throws NoahException {
		return this.countryRef.get(context);
	}
	
	@Override
	public void setCity(NoahContext context, String city) {
		this.city=city;

	}

	@Override
	public void setCode(NoahContext context, String code) {
		this.code=code;
	}

	@Override
	public void setCountry(NoahContext context, Country country)
			throws NoahException {
		this.countryRef.set(context, country);

	}
	
	@Override
	public void onBeforeInsert(NoahContext context) throws NoahException{
		validateRequiredFields(context);
	}
	
	@Override
	public void onBeforeUpdate(NoahContext context) throws NoahException{
		validateRequiredFields(context);
	}
	
	/**
	 * Runs before every insert and every update, so the same three fields are required whether the
	 * record is new or edited.
	 */
	private void validateRequiredFields(NoahContext context) throws NoahException{
		assertNotEmpty(context, "code");
		assertNotEmpty(context, "city");
		assertNotEmpty(context, "country");
		
	}

}
