/*
 * Country lookup entity with a code, a name and a flag for EC membership, exposed through the
 * Country interface that addresses and zip codes refer to. Before insert and update it checks only
 * that the name is non-empty.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.address.Country;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsCountry extends AbstractEntity implements Country {

	static final long serialVersionUID = 8632482775966581918L;

	String code;
	String name;
	boolean inEC;

	public PtsCountry(NoahContext noahContext,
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

	@Override
	public boolean isInEC() {
		return inEC;
	}

	@Override
	public void setInEC(NoahContext nc, boolean isInEC) {
		this.inEC = isInEC;
	}

	@Override
	public String getCode() {
		return code;
	}

	/**
	 * The parameter is named for an ISO code, but the value is stored as given, with no format or
	 * length check.
	 */
	@Override
	public void setCode(NoahContext nc, String isoCode) {
		this.code = isoCode;
	}

	@Override
	public void onBeforeInsert(NoahContext nc) throws NoahException {
		validateRequiredFields(nc);
	}

	@Override
	public void onBeforeUpdate(NoahContext nc) throws NoahException {
		validateRequiredFields(nc);
	}

	private void validateRequiredFields(NoahContext nc) throws NoahException {
		assertNotEmpty(nc, "name");
	}
}
