/*
 * Pairs an entity field name with a mapped column name and an accessor name; subclasses add
 * type-specific limits.
 */
package com.elvovia.noah.entities.spec.jdbc;

import java.io.Serializable;

/**
 * Specifies how field of an entity maps to the fields of a JDBC table.
 *
 */

public class FieldMapping implements Serializable {

	/**
	 * Serialize ID
	 */
	private static final long serialVersionUID = -3365522299523427338L;
	
	String fieldName;
	String mappedFieldName;
  String accessorName;

	public FieldMapping(String fieldName, String mappedField) {
		// The accessor defaults to the field name.
		this(fieldName, mappedField, fieldName);
	}

	public FieldMapping(String fieldName, String mappedField, String accessorName) {
		this.fieldName = fieldName;
		this.mappedFieldName = mappedField;
    this.accessorName = accessorName;
  }

	public String getFieldName() {
		return fieldName;
	}

	public String getMappedFieldName() {
		// A null mapped name, as ComputedFieldMapping passes, falls back to the field name.
		return mappedFieldName != null ? mappedFieldName : fieldName;
	}
	
	public String getAccessorName() {
		return accessorName;
  }
}
