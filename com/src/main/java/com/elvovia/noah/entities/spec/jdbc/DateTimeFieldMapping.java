package com.elvovia.noah.entities.spec.jdbc;

/**
 * Specifies how field of an entity maps to the fields of a JDBC table.
 *
 */

public class DateTimeFieldMapping extends FieldMapping {

	/**
	 * Serialize ID
	 */
	private static final long serialVersionUID = 6059310678019389768L;

	/**
	 * Both constructors set this to false. Only setStoreTimeOnly can turn it on.
	 */
	boolean storeTimeOnly;

	public DateTimeFieldMapping(String fieldName, String mappedField) {
		super(fieldName,mappedField);
		storeTimeOnly = false;
	}

	public DateTimeFieldMapping(String fieldName, String mappedField, String accessorName) {
		super(fieldName,mappedField,accessorName);
		storeTimeOnly = false;
	}

	public boolean storeTimeOnly() {
		return storeTimeOnly;
	}

	public void setStoreTimeOnly( boolean storeTimeOnly ) {
		this.storeTimeOnly = storeTimeOnly;
	}

}
