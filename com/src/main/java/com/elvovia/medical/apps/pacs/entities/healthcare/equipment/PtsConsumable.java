/*
 * Holds one consumable with its name, unit, price and reorder quantity. It is linked to its
 * consumable type through an entity reference that is resolved on demand with a context. The
 * price's currency is not stored: getPriceUnit builds it lazily and always resolves the "EUR"
 * currency of the entity's base.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.medical.apps.pacs.entities.basic.PtsCurrency;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.domain.common.MeasuredValue;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsConsumable extends AbstractEntity  {
	
	private static final long serialVersionUID = 4035927240448271803L;
	
	String name;
	EntityRef<PtsConsumableType> consumableTypeRef;
	String unit;
	int reorderQuantity;
	/**
	 * The field is transient, so it is dropped on serialization and rebuilt by getPriceUnit on the
	 * next call.
	 */
	transient EntityRef<PtsCurrency> currencyRef;
	MeasuredValue price;
	
	public PtsConsumable(NoahContext context, EntityCollection coll) throws NoahException {
		super(context, coll);
	}
	
	public PtsConsumable(NoahContext context, EntityCollection coll, String name, PtsConsumableType type, String unit, MeasuredValue price) throws NoahException {
		super(context, coll);
		
		this.name = name;
		this.consumableTypeRef = new EntityRef<PtsConsumableType>(context, type);
		this.unit = unit;
		this.price = price;
	}

	public PtsConsumableType getType(NoahContext context)
			throws NoahException {
		// Returns null when no type was ever set, as with the two-argument constructor.
		return consumableTypeRef != null ? consumableTypeRef.get(context) : null;
	}

	public void setType(NoahContext context, PtsConsumableType type)
			throws NoahException {
		// The reference is created on the first set and reused after that.
		if(consumableTypeRef == null) {
			consumableTypeRef = new EntityRef<PtsConsumableType>(context, type);
		} else {
			consumableTypeRef.set(context, type);
		}
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getName() {
		return name;
	}
	
	public String getDescription(NoahContext context) throws NoahException {
		// Joins the type name, name and unit, e.g. "Film - Blue (1 Sheet)".
		return getType(context).getName() + " - " + name + " (" + getUnit() + ")";
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public MeasuredValue getPrice() {
		return price;
	}

	public void setPrice(NoahContext context, MeasuredValue price) throws NoahException {
		// Only a positive value is accepted. A price of 0, or a null price, goes to
		// handleException with "PTS0011" and the old price stays; 0.5 is stored.
		if(price != null && price.getValue().floatValue() > 0.0f) {
			this.price = price;
		} else {
			context.handleException("PTS0011");
		}
	}
	
	public MeasureUnit getPriceUnit(NoahContext context) throws NoahException {
		
		if(currencyRef == null) {
			currencyRef = new EntityRef<PtsCurrency>();
			PtsCurrency eur = PtsCurrency.getCurrency(context, getBase(context), "EUR");
			currencyRef.set(context, eur);
		}
		
		return currencyRef.get(context);
	}

	public int getReorderQuantity() {
		return reorderQuantity;
	}

	public void setReorderQuantity(int reorderQuantity) {
		this.reorderQuantity = reorderQuantity;
	}

}
