/*
 * Entity for a health record type with a name and an optional parent type of the same class.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * Type of a health record, optionally under a parent type of the same list.
 */
public class PtsHealthRecordType extends AbstractEntity {

	private static final long serialVersionUID = -3870167553400526921L;

	String name;
	/**
	 * Points to the parent type; validate does not check it, so it may stay empty.
	 */
	EntityRef<PtsHealthRecordType> typeRef = new EntityRef<PtsHealthRecordType>();

	public PtsHealthRecordType(NoahContext context, EntityCollection collection) throws NoahException {
		super(context, collection);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PtsHealthRecordType getType(NoahContext context) throws NoahException {
		return typeRef.get(context);
	}

	public void setType(NoahContext context, PtsHealthRecordType type) throws NoahException {
		typeRef.set(context, type);
	}

	/**
	 * Only name is required here.
	 */
	@Override
	public void validate(NoahContext context) throws NoahException {
		assertNotEmpty(context, "name");
	}
}
