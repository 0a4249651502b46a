package com.elvovia.noah.entities.spec.jdbc;

/**
 * Specifies how field of an entity maps to the fields of a JDBC table.
 *
 */

public class ComputedFieldMapping extends FieldMapping {

	/**
	* Serialize ID
	*/
	private static final long serialVersionUID = 5074036784275645973L;

	/**
	 * The mapped field is null, so getMappedFieldName falls back to the field name. The accessor
	 * name equals the field name.
	 */
	public ComputedFieldMapping(String fieldName) {
		super(fieldName, null, fieldName);
	}
}
