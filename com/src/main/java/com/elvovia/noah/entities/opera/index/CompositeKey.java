/*
 * Orders rows by several key values at once, each value with its own direction, and prints them
 * comma-separated.
 */
package com.elvovia.noah.entities.opera.index;

import com.elvovia.noah.common.tools.ObjectTools;

import java.io.Serializable;

public class CompositeKey implements Serializable, Comparable<Object> {

	private static final long serialVersionUID = -6857766894294511240L;
	Comparable<Object>[] keys;
	boolean[] ascending;

	public CompositeKey(Comparable<Object>[] keys, boolean[] ascending) {
		this.keys = keys;
		this.ascending = ascending;
	}

	@Override
	public int compareTo(Object other) {
		Comparable[] otherKeys = ((CompositeKey) other).keys;
		int ll = this.keys.length;
		if (ll != otherKeys.length)
			throw new IllegalArgumentException(
					"CompositeKey.compareTo: value arrays of unequal lengths");
		int result = 0;
		for (int i = 0; i < ll; i++) {
			result = ObjectTools.safeCompare(keys[i], otherKeys[i]);
			if (result != 0) {
				if (!ascending[i])
					result = -result;
				break;
			}
		}
		return result;
	}

	public String toString() {
		int l = keys.length;
		StringBuffer sb = new StringBuffer(l * 5);
		for (int i = 0; i < l; i++) {
			sb.append(keys[i]);
			if (i < l - 1)
				sb.append(',');
		}
		return sb.toString();
	}
}
