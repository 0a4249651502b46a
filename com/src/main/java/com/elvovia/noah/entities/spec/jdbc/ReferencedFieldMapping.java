/*
 * Maps a dotted path reached through a reference field. It remembers that Ref field as the base
 * and, optionally, a nested mapping for the next step.
 */
package com.elvovia.noah.entities.spec.jdbc;

/**
 * Specifies how field of an entity maps to the fields of a JDBC table.
 *
 */

public class ReferencedFieldMapping extends FieldMapping {

	/**
	 * Serialize ID
	 */
	private static final long serialVersionUID = -3277547541615581021L;

	String baseFieldName;
	ReferencedFieldMapping subMapping;
	
	public ReferencedFieldMapping(String fieldName, String baseFieldName) {
		this(fieldName, null, baseFieldName);
	}

	public ReferencedFieldMapping(String fieldName, String accessorName, String baseFieldName) {
		// A UID name maps to the jfxuid column, e.g. "owner.UID" becomes "owner.jfxuid"; other
		// names map to themselves.
		super(fieldName,( fieldName.equals( "UID" ) || fieldName.endsWith( ".UID" )  ) ? fieldName.replace( "UID", "jfxuid" ) : fieldName,accessorName);
		this.baseFieldName = baseFieldName;
	}

	public ReferencedFieldMapping(String fieldName, String baseFieldName, ReferencedFieldMapping subMapping) {
		this(fieldName, null, baseFieldName);
		this.subMapping = subMapping;
	}

	public ReferencedFieldMapping getSubMapping()  {
		return subMapping;
	}
	
	public String getBaseFieldName() {
		return baseFieldName;
	}

}
