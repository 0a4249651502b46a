/*
 * Holds a referring collection with its indexes, plus an entity class name and a field name. All
 * four are set once in the constructor and only read through getters, and the indexes array is
 * returned as stored.
 */
package com.elvovia.noah.entities.opera.index;

import com.elvovia.noah.entities.EntityCollection;

public class IndexReferenceSpec {

	EntityCollection referringCollection;
	OperaEntityIndex[] referringIndexes;
	String entityClassName;
	String fieldName;

	public IndexReferenceSpec(EntityCollection coll, OperaEntityIndex[] refIdx,
			String entityClassName, String fieldName) {
		referringCollection = coll;
		referringIndexes = refIdx;
		this.entityClassName = entityClassName;
		this.fieldName = fieldName;
	}

	public String getEntityClassName() {
		return entityClassName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public EntityCollection getReferringCollection() {
		return referringCollection;
	}

	public OperaEntityIndex[] getReferringIndexes() {
		return referringIndexes;
	}
}
