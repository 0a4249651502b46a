/*
 * Describes a field that refers to an entity in another collection. It keeps either the
 * collection's name, for a lazy lookup, or an EntityCollectionRef that is already resolved.
 * getCollectionRef resolves the name through an EntityBase on its first call and caches the
 * result. The reference style (simple, collection or base) tells callers how the reference is
 * stored; useCollectionReference and useBaseReference test for it.
 */
package com.elvovia.noah.entities.spec.jdbc;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.ref.EntityCollectionRef;

/**
 * Specifies how field of an entity maps to the fields of a JDBC table.
 *
 */

public class EntityRefMapping extends FieldMapping {

	/**
	 * Serialize ID
	 */
	private static final long serialVersionUID = -5057541807852404392L;
	
	public static final int REFERENCE_STYLE_SIMPLE = 0;
	public static final int REFERENCE_STYLE_COLLECTION = 1;
	public static final int REFERENCE_STYLE_BASE = 2;
	
	String collectionName;
	EntityCollectionRef collectionRef;
	int reference_style;
	
	public EntityRefMapping(NoahContext context, String fieldName, String collectionName) throws NoahException {
		// Derives the accessor by dropping the last three characters of the field name, e.g.
		// "ownerRef" gives "owner"; a name shorter than three characters makes substring throw.
		this(context,fieldName,fieldName.substring(0,fieldName.length()-3),collectionName);
	}

	public EntityRefMapping(NoahContext context, String fieldName, String accessorName, String collectionName) throws NoahException {
		super( fieldName, fieldName, accessorName );
		this.collectionName = collectionName;
		this.collectionRef = null;
		this.reference_style = REFERENCE_STYLE_SIMPLE;
	}

	public EntityRefMapping(String fieldName, String mappedField, EntityCollectionRef collectionRef) {
		super(fieldName,mappedField);
		this.collectionName = null;
		this.collectionRef = collectionRef;
		this.reference_style = REFERENCE_STYLE_SIMPLE;
	}

	public EntityRefMapping(String fieldName, String mappedField, String accessorName, EntityCollectionRef collectionRef) {
		super(fieldName,mappedField, accessorName);
		this.collectionName = null;
		this.collectionRef = collectionRef;
		this.reference_style = REFERENCE_STYLE_SIMPLE;
	}
	
	public EntityCollectionRef getCollectionRef(NoahContext context, EntityBase base) throws NoahException {
		if (collectionRef == null) {
			// When no ref is held yet, it is resolved by name on the first call and then kept in
			// collectionRef, so later calls skip the lookup.
			collectionRef = base.getEntityCollection(context, collectionName).getCollectionRef(context); 
		}
		return collectionRef;
	}
	public boolean useCollectionReference() {
		return reference_style == REFERENCE_STYLE_COLLECTION; 
	}

	public int getReferenceStyle() {
		return reference_style;
	}
	
	public void setReferenceStyle(int reference_style) {
		// Values outside 0 to 2 fall back to the simple style, e.g. 5 is stored as
		// REFERENCE_STYLE_SIMPLE.
		if (reference_style >= REFERENCE_STYLE_SIMPLE && reference_style <= REFERENCE_STYLE_BASE)
			this.reference_style = reference_style;
		else 
			this.reference_style = REFERENCE_STYLE_SIMPLE;
	}

	public boolean useBaseReference() {
		return reference_style == REFERENCE_STYLE_BASE; 
	}

}
