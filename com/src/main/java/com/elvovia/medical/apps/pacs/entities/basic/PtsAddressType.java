/*
 * Lookup entity for address types holding a single name, exposed through the AddressType interface
 * that PtsAddress reads through its type reference.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.address.AddressType;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsAddressType extends AbstractEntity implements AddressType {

	static final long serialVersionUID = 7880989745062778953L;

	String name;

	public PtsAddressType(NoahContext noahContext,
						  EntityCollection entityCollection) throws NoahException {
		super(noahContext, entityCollection);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(NoahContext nc, String name) {
		this.name = name;
	}

}
