package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * One row of the read-only inventory view evo_inventory: the stock of a consumable. The field
 * names are the column names of that view.
 */
public class PtsInventoryRecord extends AbstractEntity {

	private static final long serialVersionUID = 7355828062093310571L;

	String consumableName;
	String consumableType;
	String consumableUnit;
	int currentQuantity;
	int reorderQuantity;
	int reorderDiff;

	public PtsInventoryRecord(NoahContext context, EntityCollection collection) throws NoahException {
		super(context, collection);
	}

	public String getConsumableName() {
		return consumableName;
	}

	public String getConsumableType() {
		return consumableType;
	}

	public String getConsumableUnit() {
		return consumableUnit;
	}

	public int getCurrentQuantity() {
		return currentQuantity;
	}

	public int getReorderQuantity() {
		return reorderQuantity;
	}

	public int getReorderDiff() {
		return reorderDiff;
	}
}
