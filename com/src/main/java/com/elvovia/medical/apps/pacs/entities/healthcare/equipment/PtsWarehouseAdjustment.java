/*
 * Describes a warehouse adjustment document with its date, identifier, type, supplier and
 * comments, plus the warehouse actions that belong to it. The finalized flag drives the canGet and
 * canSet checks. Once the flag is true, the document fields report as not settable and the
 * finalized date becomes readable. getConsumables lists the actions whose wherehouseAdjustment
 * points back at this document. This is how PtsWarehouseAction entries created inside an
 * adjustment are found again.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.Date;

public class PtsWarehouseAdjustment extends AbstractEntity {

	private static final long serialVersionUID = -4144026090046009433L;
	Date documentDate;
	String documentID;
	EntityRef<PtsWarehouseAdjustmentType> typeRef = new EntityRef<PtsWarehouseAdjustmentType>();
	String		supplier;
	String		comments;    
	boolean		finalized;
	Date		finalizedDate;
	transient	EntityCollection consumables;

	public PtsWarehouseAdjustment( NoahContext context, EntityCollection base ) throws NoahException {
		super( context, base );
	}

	public Date getDocumentDate() {
		return documentDate;
	}

	public void setDocumentDate( Date documentDate ) {
		this.documentDate = documentDate;
	}

	public String getDocumentID() {
		return documentID;
	}

	public void setDocumentID( String documentID ) {
		this.documentID = documentID;
	}

	public boolean getFinalized() {
		return finalized;
	}

	public void setFinalized( boolean finalized ) {
		this.finalized = finalized;
	}

	public String getSupplier() {
		return supplier;
	}

	public void setSupplier( String supplier ) {
		this.supplier = supplier;
	}

	public String getComments() {
		return comments;
	}

	public void setComments( String comments ) {
		this.comments = comments;
	}

	public Date getFinalizedDate() {
		return finalizedDate;
	}

	public void setFinalizedDate( Date finalizedDate ) {
		this.finalizedDate = finalizedDate;
	}
	
	public EntityCollection getConsumables( NoahContext context ) throws NoahException {
		if ( consumables == null ) {
			// Built once per instance as a view of the warehouse action records whose
			// wherehouseAdjustment is this document. The field is transient, so the view is
			// rebuilt after deserialization.
			EntityCollection coll			= EntitiesSetup.getPtsBase( context ).getEntityCollection( context, "pts.equipment.WherehouseActions" );
			EntityFindConstraints consts	= coll.createConstraints( context );
			consts.setExpression( consts.eq( context, "wherehouseAdjustment", this ) );
			consumables						= createView( context, "pts.equipment.WherehouseActions", coll, consts );
		}
		return consumables;
	}
	
	public boolean canGetFinalizedDate( NoahContext context ) throws NoahException {
		// The finalized date is readable only once the flag is set; before that it is hidden.
		return 	finalized;
	}
	
	public boolean canSetFinalizedDate( NoahContext context ) throws NoahException {
		// Always false, so this check never allows the finalized date to be edited, whatever the
		// flag says.
		return false;
	}
	public boolean canSetDocumentDate( NoahContext context ) throws NoahException {
		// Each of these field checks returns the opposite of finalized, so editing of that field
		// stops as soon as the document is finalized.
		return 	!finalized;
	}
	
	public boolean canSetDocumentID( NoahContext context ) throws NoahException {
		return 	!finalized;
	}
	
	public boolean canSetType( NoahContext context ) throws NoahException {
		return 	!finalized;
	}
	
	public boolean canSetSupplier( NoahContext context ) throws NoahException {
		return 	!finalized;
	}
	
	public boolean canSetComments( NoahContext context ) throws NoahException {
		return 	!finalized;
	}

	public PtsWarehouseAdjustmentType getType( NoahContext context ) throws NoahException {
		if ( typeRef != null )
			return typeRef.get( context );
		else
			return null;
	}
	
	public void setType( NoahContext context, PtsWarehouseAdjustmentType type ) throws NoahException {
		// Recreates the reference when it is null, so the following set always has a target.
		if ( typeRef == null )
			typeRef = new EntityRef<PtsWarehouseAdjustmentType>();
		typeRef.set( context, type );
	}
	
}
