/*
 * Orders entity UIDs by one or more fields. The constructor resolves field references for the
 * collection's entity class, and getKeyValue reads an entity's fields into a comparable key.
 * compare(long,long) compares two UIDs' keys, taken from a field index when useIndex is set and
 * one exists, otherwise from the loaded entities. Context, collection and resolved fields are
 * transient, so rebind must run after deserialization.
 */
package com.elvovia.noah.entities.opera.index;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.ref.EntityFieldRef;
import com.elvovia.noah.entities.ref.EntityRef;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class EntityComparator implements Serializable, Comparator<Object> {

	private static final long serialVersionUID = -7445267740556645298L;
	transient NoahContext ctx;
	transient EntityCollection collection;
	transient EntityFieldRef[] fields;
	transient String[] fieldNames;
	OrderByField[] orderByFields;
	boolean ascending;
	boolean useIndex;

	/**
	 * Maps field values to comparable forms: entities and references become their UID as a Long,
	 * booleans become 1 or 0, and dates become milliseconds. Any other value is cast as it is, so
	 * a value that is not Comparable throws ClassCastException here.
	 */
	public static Comparable<Object> toComparable(NoahContext ctx, Object value)
			throws NoahException {
		if (value == null)
			return null;
		if (value instanceof Entity) {
			value = new Long(((Entity) value).getUID());
		}
		if (value instanceof EntityRef) {
			value = new Long(((EntityRef) value).getEntityUID());
		}
		else if (value instanceof Boolean)
			value = ((Boolean) value).booleanValue() ? new Integer(1)
					: new Integer(0);
		else if (value instanceof Date)
			value = new Long(((Date)value).getTime());

		return (Comparable) value;
	}

	public EntityComparator(NoahContext ctx, EntityCollection collection,
			OrderByField[] fields, boolean useIndex) throws NoahException {
		this.ctx = ctx;
		this.collection = collection;
		this.orderByFields = fields;
		int l = fields.length;

		// Only a single field's direction is applied at this level; with several fields the
		// CompositeKey applies each direction itself, so this order stays ascending.
		this.ascending = l == 1 ? fields[0].isAscending() : true;

		cacheGetters(ctx, collection);
		this.useIndex = useIndex;
	}

	public EntityFieldRef[] getFields() {
		return fields.clone();
	}

	/**
	 * Resolves each order field name to a field reference of the entity class once, so reading
	 * keys needs no lookup per comparison.
	 */
	protected void cacheGetters(NoahContext ctx, EntityCollection collection)
			throws NoahException {
		Class EC = collection.getEntityClass();
		int l = orderByFields.length;
		fields = new EntityFieldRef[l];
		fieldNames = new String[l];
		for (int i = 0; i < l; i++) {
			fieldNames[i] = orderByFields[i].getFieldName();
			fields[i] = EntityFields.getField(EC, fieldNames[i]);
		}

	}

	/**
	 * Restores the transient context, collection and field references, which are not serialized.
	 */
	public void rebind(NoahContext ctx, EntityCollection collection)
			throws NoahException {
		this.ctx = ctx;
		this.collection = collection;
		cacheGetters(ctx, collection);
	}

	public String[] getFieldNames() {
		int l = orderByFields.length;
		String[] result = new String[l];
		for (int i = 0; i < l; i++)
			result[i] = orderByFields[i].getFieldName();
		return result;
	}

	public String getFieldTitleList() {
		int l = orderByFields.length;
		StringBuffer sb = new StringBuffer(l * 10);
		String iname = collection.getInfoSourceName();
		for (int i = 0; i < l; i++) {
			sb.append(
					EntityFields.getFieldTitle(iname, orderByFields[i]
							.getFieldName()));
			if (i < l - 1)
				sb.append(',');
		}
		return sb.toString();
	}

	public String getFieldNameList() {
		int l = orderByFields.length;
		StringBuffer sb = new StringBuffer(l * 10);
		for (int i = 0; i < l; i++) {
			sb.append(orderByFields[i].getFieldName());
			if (i < l - 1)
				sb.append(',');
		}
		return sb.toString();
	}

	public int compare(long uid1, long uid2) throws NoahException {
		Comparable k1;
		Comparable k2;
		if (useIndex) {
			k1 = getKeyValueFromIndex(ctx, uid1);
			k2 = getKeyValueFromIndex(ctx, uid2);
		}
		else {
			Entity e1 = collection.getEntity(ctx, uid1);
			k1 = getKeyValue(ctx, e1);
			Entity e2 = collection.getEntity(ctx, uid2);
			k2 = getKeyValue(ctx, e2);
		}
		// Two null keys are equal; a single null key is left to safeCompare.
		if (k1 == null && k2 == null)
			return 0;
		int result = ObjectTools.safeCompare(k1,k2);
		if (!ascending && result != 0)
			result = -result;
		return result;
	}

	/**
	 * Compares keys already built by getKeyValue, not entities, and applies only the single-field
	 * descending flag.
	 */
	public final int compare(Object e1, Object e2) {

		if (e1 == null && e2 == null)
			return 0;
		
		int result = ObjectTools.safeCompare((Comparable)e1, (Comparable)e2);		

		if (!ascending && result != 0)
			result = -result;
		return result;
	}

	public Comparable<Object> getKeyValue(NoahContext ctx, Entity e) {
		if (e == null)
			return null;
		Comparable key = null;
		try {
			int l = orderByFields.length;

			if (l == 1)
				key = toComparable(ctx, fields[0].getValue(ctx, e));
			else {
				Comparable[] keys = new Comparable[l];
				boolean[] asc = new boolean[l];
				for (int i = 0; i < l; i++) {
					keys[i] = toComparable(ctx, fields[i].getValue(ctx, e));
					asc[i] = orderByFields[i].isAscending();
				}
				key = new CompositeKey(keys, asc);
			}

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return key;
	}

	
	public Comparable<Object> getKeyValueFromIndex(NoahContext ctx,
			long uid) {
		// A UID of Long.MAX_VALUE yields a null key without any lookup.
		if (uid == Long.MAX_VALUE)
			return null;
		Entity e = null;
		Comparable key = null;
		try {

			// The index is looked up by the full list of field names; without such an index the
			// entity is loaded and its key is built as in getKeyValue.
			OperaEntityIndex index = ((OperaEntityCollection) collection)
					.getEntityIndex(ctx, fieldNames);
			if (index != null) {
				key = toComparable(ctx, index.getValue(uid));
			}
			else {
				e = collection.getEntity(ctx, uid);
				key = getKeyValue(ctx, e);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return key;
	}
}
