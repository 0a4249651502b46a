/*
 * A persisted entity that holds one name, read without any context but set through a NoahContext
 * that may throw NoahException.
 */
package com.elvovia.noah.domain.common.person;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

public interface IdentificationType extends Entity {
	String getName();
	void setName(NoahContext context, String name)
		throws NoahException;
}
