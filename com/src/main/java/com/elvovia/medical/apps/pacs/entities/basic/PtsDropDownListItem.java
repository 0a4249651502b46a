/*
 * Simple item with an integer code, a name and a sort position, used as an entry in drop-down
 * lists. The static factory wraps a given array of items in an immutable collection and builds a
 * one-column view spec that shows and orders items by name. Because toString returns the name,
 * each item displays as its name.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.immutable.ImmutableEntityCollection;

public class PtsDropDownListItem extends AbstractEntity {

	private static final long serialVersionUID = -1045090826168404355L;

	protected static final StringDictionary dict = StringDictionary
			.getInstance();

	int code;
	String name;
	int sortedOrder;

	/**
	 * className serves as the identifier for the collection, the name field spec and the view spec
	 * alike. The same 30-wide name field spec is passed for both field arrays.
	 */
	public static CollectionViewSpec createCollectionViewSpec(NoahContext nc,
															  String className, Entity[] entities) throws NoahException {
		Class entityClass = PtsDropDownListItem.class;
		ImmutableEntityCollection aCollection = new ImmutableEntityCollection(className,
				PtsDropDownListItem.class, entities);
		StringFieldSpec nameField = new StringFieldSpec(className, entityClass,
				"name");
		nameField.setWidth(30);
		return CollectionViewSpec.createCollectionViewSpec(nc, className, null,
				aCollection, entityClass, new OrderByField("name"),
				new EntityFieldSpec[]{nameField}, "", 1, 1,
				new EntityFieldSpec[]{nameField}, new int[][]{{1, 1}}, null,
				false);
	}

	public PtsDropDownListItem(NoahContext noahContext,
							   EntityCollection entityCollection) throws NoahException {
		super(noahContext, entityCollection);
	}

	/**
	 * Builds an item outside any collection by relying on the no-argument constructor of
	 * AbstractEntity; the code then defaults to 0.
	 */
	public PtsDropDownListItem(String name) {
		this.name = name;
	}

	public PtsDropDownListItem(int code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Overloads rather than overrides equals(Object) and compares only the code with an int, so
	 * collections and equals(Object) do not use it.
	 */
	public boolean equals(int aCode) {
		return code == aCode;
	}

	public int getSortedOrder() {
		return sortedOrder;
	}

	public void setSortedOrder(int sortOrder) {
		this.sortedOrder = sortOrder;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return name;
	}

}
