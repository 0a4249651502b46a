package com.elvovia.noah.entities.opera.index;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.opera.find.UIDVector;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An implementation of java.util.TreeMap optimized for storage of UIDs and
 * entity keys. The class behaves as if it is a multimap. Put it another way,
 * the values paired with keys are vectors, so that the same key can have
 * multiple entries with different values. The Map is optimized to store UIDs as
 * values. The map also graciously handles null keys, by storing the null-key
 * associations in the field 'nulls'.
 *
 */
public class UIDTreeMap extends TreeMap<Object, UIDVector> {

	private static final long serialVersionUID = 4308140134993935332L;
	UIDVector nulls;
	boolean enforcesUniqueness;
	/**
	 * Maps each UID to the key it was last stored under. Because it is transient, clear or
	 * buildReverseMap must refill it before getValue or containsValue are used.
	 */
	transient HashMap<Long, Object> reverseMap;
	/**
	 * Changed only by insertUID and removeUID. Rebuilding the reverse map does not recount it.
	 */
	int entriesCount;

	public UIDTreeMap(Comparator<Object> comparator, boolean enforcesUniqueness) {
		super(comparator);
		this.enforcesUniqueness = enforcesUniqueness;
		reverseMap = new HashMap<Long, Object>();
		entriesCount = 0;
	}

	@Override
	public void clear() {
		super.clear();
		nulls = null;
		if (reverseMap == null)
			reverseMap = new HashMap<Long, Object>(size());
		else
			reverseMap.clear();
		entriesCount = 0;
	}

	/**
	 * Only non-null keys are walked, so UIDs under the null key are left out of the rebuilt map.
	 */
	public void buildReverseMap() {
		if (reverseMap == null)
			reverseMap = new HashMap<Long, Object>(size());
		else
			reverseMap.clear();
		Set<Map.Entry<Object, UIDVector>> entries = entrySet();
		for (Map.Entry<Object, UIDVector> e : entries) {
			Object entryKey = e.getKey();
			UIDVector v = e.getValue();
			int l = v.size();
			for (int i = 0; i < l; i++) {
				reverseMap.put(new Long(v.get(i)), entryKey);
			}
		}

	}

	/**
	 * Iterates over all UIDs stored in the map, starting with those stored
	 * under the null key, then those of each key in order.
	 */
	public final Iterator getUIDIterator() {
		return new UIDTreeMapIterator(entrySet().iterator(), nulls);
	}

	public boolean enforcesUniqueness() {
		return enforcesUniqueness;
	}

	public Object getValue(long uid) {
		return reverseMap.get(new Long(uid));
	}

	public boolean containsValue(long uid) {
		return reverseMap.containsKey(new Long(uid));
	}

	/**
	 * Looks up the reverse map, so the argument is a Long UID, not a UIDVector.
	 */
	@Override
	public boolean containsValue(Object value) {
		return reverseMap.containsKey(value);
	}

	@Override
	public boolean containsKey(Object key) {
		if (key == null)
			return nulls != null && nulls.size() > 0;
		return super.containsKey(key);
	}

	/**
	 * Returns the first pair of consecutive numeric keys from fromKey on whose gap is at least
	 * maxHole, or null. For keys 1, 2, 7 with maxHole 3, the result is {2, 7}. Non-numeric strings
	 * are skipped, and other key types stop the scan.
	 */
	public Object[] findKeyValuesHole(Object fromKey, int maxHole) {
		// assumption: keys derive from either integers or strings
		if (fromKey == null)
			fromKey = firstKey();
		Object prevKey = fromKey;
		Object key = null;
		Set keys = tailMap(fromKey).keySet();
		for (Object currentKey : keys) {
			int currentK = 0;
			int prevK = 0;
			if (currentKey instanceof Number) {
				currentK = ((Number) currentKey).intValue();
				prevK = ((Number) prevKey).intValue();
			} else if (currentKey instanceof String) {
				try {
					currentK = Integer.parseInt((String) currentKey);
					prevK = Integer.parseInt((String) prevKey);

				} catch (Exception ex) {
					// not numeric, skip this key
					continue;
				}
			} else
				break;

			if (currentK - prevK >= maxHole) {
				key = currentKey;
				break;
			}
			prevKey = currentKey;
		}
		if (key != null)
			return new Object[] { prevKey, key };
		else
			return null;
	}

	/**
	 * True when uniqueness is off, the key is unused, or the key holds only this same UID.
	 */
	public final boolean isUnique(Object key, long uid) throws NoahException {
		if (!enforcesUniqueness)
			return true;
		UIDVector oldValue = key != null ? get(key) : nulls;
		return oldValue == null
				|| (oldValue.size() == 1 && oldValue.get(0) == uid);
	}

	public UIDVector getUIDEntry(Object key) {
		return key != null ? get(key) : nulls;
	}

	public boolean containsUID(Object key, long value) {
		UIDVector v = key != null ? get(key) : nulls;
		if (v == null)
			return false;
		else
			return v.contains(value);
	}

	/**
	 * A unique map refuses any second insert under a used key, even of the same UID. A non-unique
	 * map treats a repeated UID as a no-op and does not count it.
	 */
	public boolean insertUID(Object key, long value) {
		UIDVector v = key != null ? get(key) : nulls;
		if (v == null) {
			v = new UIDVector(5);
			v.add(0, value);
			if (key != null)
				put(key, v);
			else
				nulls = v;
		} else {
			if (enforcesUniqueness)
				return false;
			else {
				if (v.contains(value))
					return true;
				v.add(value);
			}
		}
		reverseMap.put(new Long(value), key);
		entriesCount++;
		return true;
	}

	public void removeUID(Object key, long value) {
		UIDVector v = key != null ? get(key) : nulls;
		if (v != null) {
			int idx = v.indexOf(value);
			if (idx >= 0) {
				// Removing the last UID drops the key itself, so no empty vectors stay in the map.
				if (v.size() == 1) {
					if (key != null)
						remove(key);
					else
						nulls = null;
				} else
					v.remove(idx);
				entriesCount--;
			}
		}
		// The reverse entry is dropped even if the UID was not found under this key.
		reverseMap.remove(new Long(value));
	}

	public int getEntriesCount() {
		return entriesCount;
	}
}
