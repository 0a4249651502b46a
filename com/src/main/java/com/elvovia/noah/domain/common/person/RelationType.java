/*
 * Gives a kind of Relation a name and a description; unlike the name-only entities beside it, both
 * its getters and setters need a NoahContext and can throw NoahException.
 */
package com.elvovia.noah.domain.common.person;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

public interface RelationType extends Entity {
	String getName(NoahContext context)
		throws NoahException;
	String getDescription(NoahContext context)
		throws NoahException;
	void setName(NoahContext context, String name)
		throws NoahException;
	void setDescription(NoahContext context, String description)
		throws NoahException;
}
