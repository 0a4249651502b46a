package com.elvovia.noah.entities.spec.jdbc;

/**
 * Specifies how field of an entity maps to the fields of a JDBC table.
 *
 */

public class DecimalFieldMapping extends FieldMapping {

	/**
	 * Serialize ID
	 */
	private static final long serialVersionUID = -1910361857591217593L;
	/**
	 * Size limits for the column. The default mapping for Double, double and BigDecimal fields
	 * uses a length of 10 with 2 decimals.
	 */
	int maxLength;
	int maxDecimals;


	public DecimalFieldMapping(String fieldName, String mappedField,int maxLength,int maxDecimals) {
		super(fieldName,mappedField);
		this.maxLength = maxLength;
		this.maxDecimals = maxDecimals;
	}

	public DecimalFieldMapping(String fieldName, String mappedField, String accessorName, int maxLength, int maxDecimals) {
		super(fieldName,mappedField,accessorName);
		this.maxLength = maxLength;
		this.maxDecimals = maxDecimals;
	}


	public int getMaxDecimals() {
		return maxDecimals;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
