/*
 * Lookup entity for identification types holding only a name, exposed through the
 * IdentificationType interface that PtsPerson refers to through its identification type reference.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.person.IdentificationType;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsIdentificationType extends AbstractEntity implements
		IdentificationType {

	static final long serialVersionUID = -1127258981017222748L;

	String name;

	public PtsIdentificationType(NoahContext noahContext,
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
