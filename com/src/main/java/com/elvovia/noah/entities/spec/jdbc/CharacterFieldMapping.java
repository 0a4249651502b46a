package com.elvovia.noah.entities.spec.jdbc;

/**
 * Specifies how field of an entity maps to the fields of a JDBC table.
 *
 */

public class CharacterFieldMapping extends FieldMapping {

	/**
	 * Serialize ID
	 */
	private static final long serialVersionUID = -4037723746840898789L;
	/**
	 * Length limit for the column. The default mapping that JdbcCollectionSpec builds for String
	 * fields uses 256.
	 */
	int maxLength;


	public CharacterFieldMapping(String fieldName, String mappedField, int maxLength) {
		super(fieldName,mappedField);
		this.maxLength = maxLength;
	}

	public CharacterFieldMapping(String fieldName, String mappedField, String accessorName, int maxLength) {
		super(fieldName,mappedField,accessorName);
		this.maxLength = maxLength;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
