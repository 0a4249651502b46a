/*
 * Currency entity that serves as a measure unit, holding a symbol, name, description, precision
 * and scale for prices such as those in PtsAccountingCategory. The static getCurrency finds a
 * currency in the base's currencies collection by matching the name field against a given string.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;

public class PtsCurrency extends AbstractEntity implements MeasureUnit {

	private static final long serialVersionUID = -6692991362216944191L;

	String symbol;
	String name;
	String description;
	/**
	 * Precision and scale are stored without range checks, so their setters accept any int,
	 * including negatives.
	 */
	int precision;
	int scale;

	public PtsCurrency(NoahContext noahContext,
					   EntityCollection entityCollection) throws NoahException {
		super(noahContext, entityCollection);
	}

	@Override
	public String getSymbol(NoahContext nc) throws NoahException {
		return symbol;
	}

	@Override
	public String getName(NoahContext nc) throws NoahException {
		return name;
	}

	@Override
	public String getDescription(NoahContext nc) throws NoahException {
		return description;
	}

	@Override
	public int getPrecision(NoahContext nc) throws NoahException {
		return precision;
	}

	@Override
	public int getScale(NoahContext nc) throws NoahException {
		return scale;
	}

	@Override
	public void setSymbol(NoahContext nc, String symbol) throws NoahException {
		this.symbol = symbol;
	}

	@Override
	public void setName(NoahContext nc, String name) throws NoahException {
		this.name = name;
	}

	@Override
	public void setDescription(NoahContext nc, String description)
			throws NoahException {
		this.description = description;
	}

	@Override
	public void setPrecision(NoahContext nc, int precision)
			throws NoahException {
		this.precision = precision;
	}

	@Override
	public void setScale(NoahContext nc, int scale) throws NoahException {
		this.scale = scale;
	}

	/**
	 * Returns null when the find set is empty; otherwise it returns the entity at position 1 of
	 * the set.
	 */
	public static PtsCurrency getCurrency(NoahContext nc, EntityBase entityBase,
										  String symbol) throws NoahException {
		// The collection is fetched by its registered name on every call, so nothing is cached
		// between lookups.
		EntityCollection entityCollection = entityBase
				.getEntityCollection(nc, "pts.parameters.Currencies");
		EntityFindConstraints entityFindConstraints = entityCollection
				.createConstraints(nc);
		entityFindConstraints.setExpression(entityFindConstraints.eq(nc, "name",
				symbol));
		EntityFindSet findSet = entityCollection.findEntities(nc,
				entityFindConstraints, 2);
		PtsCurrency ptsCurrency = null;
		if (findSet.getSize() > 0) {
			ptsCurrency = (PtsCurrency) findSet.getEntityAt(nc, 1);
		}
		return ptsCurrency;
	}

}
