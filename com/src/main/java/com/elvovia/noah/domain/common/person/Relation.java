/*
 * Links two Person entities under a RelationType; every read and write goes through a NoahContext
 * and may fail with NoahException.
 */
package com.elvovia.noah.domain.common.person;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.entities.Entity;

public interface Relation extends Entity {
	RelationType getType(NoahContext context)
		throws NoahException;
	/**
	 * Primary and secondary are kept as separate links, so callers must choose which side each
	 * person takes.
	 */
	Person getPrimaryPerson(NoahContext context)
		throws NoahException;
	Person getSecondaryPerson(NoahContext context)
		throws NoahException;
	void setType(NoahContext context, RelationType type)
		throws NoahException;
	void setPrimaryPerson(NoahContext context, Person person)
		throws NoahException;
	void setSecondaryPerson(NoahContext context, Person person)
		throws NoahException;
}
