/*
 * Stores a postal address with telephone and fax numbers, linked through entity references to its
 * owning person, zip code, country and address type. Setting a non-null zip code also copies that
 * code's city and country into the address. The insert and update hooks both run the same check,
 * requiring street name, street number and city to be non-empty.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.Address;
import com.elvovia.noah.domain.common.address.AddressType;
import com.elvovia.noah.domain.common.address.Country;
import com.elvovia.noah.domain.common.address.ZipCode;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsAddress extends AbstractEntity implements Address {

	static final long serialVersionUID = -6457050633789769525L;

	/**
	 * Unlike the other references, this one is created where it is declared; getType and setType
	 * still handle it being null.
	 */
	EntityRef<AddressType> typeRef = new EntityRef<AddressType>();
	String description;
	String streetName;
	String streetNo;

	String telNo1;
	String telNo2;
	String faxNo;

	EntityRef<PtsPerson> personRef;
	EntityRef<ZipCode> zipCodeRef;
	String city;
	EntityRef<Country> countryRef;

	/**
	 * The owner is optional. When given, it is cast to PtsPerson, so any other entity type raises
	 * ClassCastException; otherwise it becomes the linked person.
	 */
	public PtsAddress(NoahContext noahContext, EntityCollection entityCollection, Entity owner)
			throws NoahException {
		super(noahContext, entityCollection);
		personRef = new EntityRef<PtsPerson>();
		zipCodeRef = new EntityRef<ZipCode>();
		countryRef = new EntityRef<Country>();

		if (owner != null) {
			setPerson(noahContext, (PtsPerson) owner);
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public AddressType getType(NoahContext nc) throws NoahException {
		return typeRef != null ? typeRef.get(nc) : null;
	}

	@Override
	public String getCity() {
		return city;
	}

	@Override
	public String getStreetName() {
		return streetName;
	}

	@Override
	public String getStreetNo() {
		return streetNo;
	}

	public PtsPerson getPerson(NoahContext nc) throws NoahException {
		return personRef.get(nc);
	}

	@Override
	public ZipCode getZipCode(NoahContext nc) throws NoahException {
		return zipCodeRef.get(nc);
	}

	@Override
	public Country getCountry(NoahContext nc) throws NoahException {
		return countryRef.get(nc);
	}

	@Override
	public String getFaxNo() {
		return faxNo;
	}

	@Override
	public String getTelNo1() {
		return telNo1;
	}

	@Override
	public String getTelNo2() {
		return telNo2;
	}

	@Override
	public void setDescription(NoahContext nc, String description) {
		this.description = description;
	}

	@Override
	public void setType(NoahContext nc, AddressType addressType)
			throws NoahException {
		// When no reference exists, a fresh one is built with the type directly; otherwise the
		// existing one is repointed.
		if (typeRef == null) {
			typeRef = new EntityRef<AddressType>(nc, addressType);
		} else {
			typeRef.set(nc, addressType);
		}
	}

	@Override
	public void setCity(NoahContext nc, String city) {
		this.city = city;
	}

	@Override
	public void setStreetName(NoahContext nc, String streetName) {
		this.streetName = streetName;
	}

	@Override
	public void setStreetNo(NoahContext nc, String streetNo) {
		this.streetNo = streetNo;
	}

	public void setPerson(NoahContext nc, PtsPerson person)
			throws NoahException {
		personRef.set(nc, person);
	}

	@Override
	public void setZipCode(NoahContext nc, ZipCode zipCode)
			throws NoahException {
		zipCodeRef.set(nc, zipCode);
		// A null zip code clears only the reference, and city and country keep their previous
		// values. Because the city is copied here, a later setCity can change it independently of
		// the zip code.
		if (zipCode != null) {
			setCity(nc, zipCode.getCity());
			setCountry(nc, zipCode.getCountry(nc));
		}
	}

	@Override
	public void setCountry(NoahContext nc, Country country)
			throws NoahException {
		countryRef.set(nc, country);
	}

	@Override
	public void setFaxNo(NoahContext nc, String faxNo) {
		this.faxNo = faxNo;
	}

	@Override
	public void setTelNo1(NoahContext nc, String telNo1) {
		this.telNo1 = telNo1;
	}

	@Override
	public void setTelNo2(NoahContext nc, String telNo2) {
		this.telNo2 = telNo2;
	}

	/**
	 * Runs the same checks as onBeforeUpdate, so both the first save and later changes go through
	 * validateRequiredFields.
	 */
	@Override
	public void onBeforeInsert(NoahContext nc) throws NoahException {
		validateRequiredFields(nc);
	}

	@Override
	public void onBeforeUpdate(NoahContext nc) throws NoahException {
		validateRequiredFields(nc);
	}

	/**
	 * The strings must match the field names declared above, because assertNotEmpty is given names
	 * rather than values; country and zip code are not checked.
	 */
	private void validateRequiredFields(NoahContext nc) throws NoahException {
		assertNotEmpty(nc, "streetName");
		assertNotEmpty(nc, "streetNo");
		assertNotEmpty(nc, "city");
	}
}
