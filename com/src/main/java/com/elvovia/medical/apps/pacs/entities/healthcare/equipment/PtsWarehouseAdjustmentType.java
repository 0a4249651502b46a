/*
 * Provides the two built-in warehouse adjustment types, insertion and deletion, as drop-down list
 * items. Their names and sort orders come from the string dictionary. getType finds a stored type
 * by name.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsWarehouseAdjustmentType extends PtsDropDownListItem {

	private static final long serialVersionUID = -4878437597880512171L;
	
	/**
	 * Resolved once when the class loads. The same strings serve as the stored names and as the
	 * lookup values for getType.
	 */
	public static final String INSERTION = dict.getString( "Entity.pts.equipment.WherehouseAdjustmentType.Insertion" );
	public static final String DELETION  = dict.getString( "Entity.pts.equipment.WherehouseAdjustmentType.Deletion" );
	

	public PtsWarehouseAdjustmentType( NoahContext context, EntityCollection base ) throws NoahException {
		super( context, base );
	}
	
	public PtsWarehouseAdjustmentType( String name ) {
		super( name );
	}
	
	public static void loadDefaultValues( NoahContext context, EntityCollection baseCollection ) {
		// Both entries share one try block. A bad order string or a storage error while adding
		// insertion therefore also skips deletion, and either failure is only logged.
		try {
			PtsWarehouseAdjustmentType adjustmentType	= new PtsWarehouseAdjustmentType( context, baseCollection );
			adjustmentType.setName( INSERTION );
			adjustmentType.setSortedOrder( Integer.parseInt( dict.getString( "Entity.pts.equipment.WherehouseAdjustmentType.Insertion.order" ) ) );
			// Passes name as the key property when adding the entry to the collection.
			putEntityIfNotExists(context, baseCollection, adjustmentType, "name");
			adjustmentType	= new PtsWarehouseAdjustmentType( context, baseCollection );
			adjustmentType.setName( DELETION );
			adjustmentType.setSortedOrder( Integer.parseInt( dict.getString( "Entity.pts.equipment.WherehouseAdjustmentType.Deletion.order" ) ) );
			putEntityIfNotExists(context, baseCollection, adjustmentType, "name");
		} catch (NoahException e) {
			context.logException( e ); 
		} catch (NumberFormatException e) {
			context.logException( e ); 
		}
	}
	
	/**
	 * Returns the type whose name equals the argument, such as INSERTION, from the warehouse
	 * adjustment types collection.
	 */
	public static PtsWarehouseAdjustmentType getType( NoahContext context, String name ) throws NoahException {
		return (PtsWarehouseAdjustmentType) AbstractEntity.findEntity(context, EntitiesSetup.getPtsBase( context ).getEntityCollection( context, "pts.equipment.WherehouseAdjustmentTypes" ), "name", name );
	}
}
