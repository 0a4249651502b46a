/*
 * Records a quantity of one consumable, tied either to an examination or to a warehouse
 * adjustment. The constructor sets the action type from that container and starts quantity at 1.
 * Setting the consumable or the quantity recomputes totalCost. With a consumable it is the price
 * times quantity; without one it is a zero amount in the EUR currency unit. totalCost stays null
 * until one of those setters runs.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.medical.apps.pacs.entities.basic.PtsCurrency;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.domain.common.MeasuredValue;
import com.elvovia.noah.domain.common.SimpleMeasuredValue;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

import java.math.BigDecimal;

public class PtsWarehouseAction extends AbstractEntity {
	private static final long serialVersionUID 	= 4890291098394288189L;
	public static final int REMOVE_ITEMS_ACTION = 0;
	public static final int INSERT_ITEMS_ACTION = 1;
	
	EntityRef<PtsExamination> examinationRef	= new EntityRef<PtsExamination>();
	EntityRef<PtsWarehouseAdjustment> wherehouseAdjustmentRef;
	EntityRef<PtsConsumable> consumableRef;
	int quantity;
	int actionType;
	transient EntityRef<PtsCurrency> currencyRef;
	MeasuredValue totalCost;

	public PtsWarehouseAction( NoahContext context, EntityCollection base, Entity container ) throws NoahException {
		super( context, base );
		// Any other container, including null, leaves actionType at its default 0, which equals
		// REMOVE_ITEMS_ACTION.
		if ( container instanceof PtsExamination ) {
			setExamination( context, (PtsExamination) container );
			actionType													= REMOVE_ITEMS_ACTION;
		}
		else if ( container instanceof PtsWarehouseAdjustment ) {
			setWherehouseAdjustment( context, (PtsWarehouseAdjustment) container );
			actionType													= INSERT_ITEMS_ACTION;
		}
		quantity														= 1;
	}
	
	public void setWherehouseAdjustment( NoahContext context, PtsWarehouseAdjustment wherehouseAdjustment ) throws NoahException {
		// The reference is created together with the first adjustment; later calls reuse the same
		// reference object.
		if ( wherehouseAdjustmentRef == null )
			wherehouseAdjustmentRef = new EntityRef<PtsWarehouseAdjustment>( context, wherehouseAdjustment );
		else
			wherehouseAdjustmentRef.set( context, wherehouseAdjustment );

	}
	public MeasuredValue getTotalCost() {
		return totalCost;
	}
	public int getQuantity() {
		return quantity;
	}
	
	private void calculateTotalCost( NoahContext context ) throws NoahException {
		// Multiplies the consumable's price by quantity; for example, a price of 12.50 with
		// quantity 3 gives 37.50 in the price's unit.
		if ( null != this.getConsumable( context )) {
			MeasuredValue value = this.getConsumable(context).getPrice();
			value.setContext(context);
			this.setTotalCost(context, value.multiply( new BigDecimal(this.quantity) ));
		} else {
			this.setTotalCost(context, new SimpleMeasuredValue( context, 0, this.getPriceUnit(context )));
		}
	}

	public void setQuantity( NoahContext context, int quantity ) throws NoahException {
		// A zero or negative quantity is reported through context.handleException with code
		// PTS0012, and quantity and totalCost keep their previous values.
		if ( quantity > 0 ) {
			this.quantity	= quantity;
			calculateTotalCost( context );
		}
		else {
			context.handleException( "PTS0012" );
		}
	}
	private void setTotalCost ( NoahContext context, MeasuredValue cost ) {
		this.totalCost = cost;
	}
	public MeasureUnit getPriceUnit( NoahContext context ) throws NoahException {
		// Resolved once per instance by looking up the currency EUR in this entity's base
		// collection. The field is transient, so the lookup runs again after deserialization.
		if ( currencyRef == null ) {
			currencyRef = new EntityRef<PtsCurrency>();
			currencyRef.set( context, PtsCurrency.getCurrency( context, this.getBase( context ), "EUR" ) );
		}
		return currencyRef.get( context );
	}
	
	public PtsConsumable getConsumable( NoahContext context ) throws NoahException {
		return consumableRef != null ? consumableRef.get( context ) : null;
	}
	
	
	public void setConsumable( NoahContext context, PtsConsumable consumable ) throws NoahException {
		// The reference is created on first use. Every call ends by recomputing totalCost, so the
		// cost follows the new consumable's price.
		if ( consumableRef == null ) {
			consumableRef = new EntityRef<PtsConsumable>( context, consumable );
		} else {
			consumableRef.set(context, consumable);

		}
		calculateTotalCost(context);
	}
	
	public PtsExamination getExamination( NoahContext context ) throws NoahException {
		return examinationRef != null ? examinationRef.get( context ) : null;
	}
	
	public PtsWarehouseAdjustment getWherehouseAdjustment( NoahContext context ) throws NoahException {
		return wherehouseAdjustmentRef != null ? wherehouseAdjustmentRef.get( context ) : null;
	}
	
	public void setExamination( NoahContext context, PtsExamination examination ) throws NoahException {
		if ( examinationRef == null ) {
			examinationRef = new EntityRef<PtsExamination>( context, examination );
		} else {
			examinationRef.set(context, examination);

		}
	}
	
	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
}
