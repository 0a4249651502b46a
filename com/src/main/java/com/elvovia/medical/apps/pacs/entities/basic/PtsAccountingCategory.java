/*
 * Holds an accounting category's code, name and price. A price is accepted only when it is
 * positive, and the price unit is a currency entity resolved lazily through
 * PtsCurrency.getCurrency on first use.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.domain.common.MeasuredValue;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsAccountingCategory extends AbstractEntity {

	private static final long serialVersionUID = 6437573144171867894L;

	String code;
	String name;
	/**
	 * Transient, so Java serialization leaves it null when an object is read back, and the next
	 * getPriceUnit call resolves the currency again.
	 */
	transient EntityRef<PtsCurrency> currencyRef;

	MeasuredValue price;

	public PtsAccountingCategory(NoahContext noahContext,
								 EntityCollection entityCollection) throws NoahException {
		super(noahContext, entityCollection);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the price unit, which is always the "EUR" currency.
	 */
	public MeasureUnit getPriceUnit(NoahContext nc) throws NoahException {
		if (currencyRef == null) {
			currencyRef = new EntityRef<PtsCurrency>();
			currencyRef.set(nc, PtsCurrency.getCurrency(nc, getBase(nc), "EUR"));
		}
		return currencyRef.get(nc);
	}

	public MeasuredValue getPrice() {
		return price;
	}

	public void setPrice(NoahContext nc, MeasuredValue mvPrice)
			throws NoahException {
		// The negated comparison rejects null, zero, negative and NaN values alike. On rejection
		// the error is handed to the context and the previous price stays in place.
		if (mvPrice == null
				|| !(mvPrice.getValue().floatValue() > 0)) {
			nc.handleException("PTS0011");
		} else {
			this.price = mvPrice;
		}
	}

}
