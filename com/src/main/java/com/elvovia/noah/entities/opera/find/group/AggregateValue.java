/*
 * Accumulates the values of one field for a group: addEntry counts each value and keeps the last
 * one, and getValue picks the result from the suffix. In this class sum, average, min and max are
 * all null; typed subclasses override them together with addEntry and reset.
 */
package com.elvovia.noah.entities.opera.find.group;

import java.io.Serializable;

public class AggregateValue implements Serializable {

	private static final long serialVersionUID = 8863999005572427884L;
	String fieldName;
	String aggregateSuffix;
	long count;
	Object lastValue;
	
	public AggregateValue (String fName, String suffix) {
		fieldName = fName;
		aggregateSuffix = suffix;
		reset();
	}
	
	public long getEntriesCount() {
		return count;
	}

	public void addEntry(Object value) {
		count++;
		lastValue = value;
	}

	public Object getEntriesSum() {
		return null;
	}

	public Object getEntriesAverage() {
		return null;
	}

	public Object getEntriesMin() {
		return null;
	}

	public Object getEntriesMax() {
		return null;
	}

	public void reset() {
		count = 0;
		lastValue = null;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	/**
	 * A known suffix selects a statistic; with no suffix only a field name of ".count" yields the
	 * count, and every other case, unknown suffixes included, returns the last value added.
	 */
	public Object getValue() {
		if (aggregateSuffix!=null) {
			if (aggregateSuffix.equals(".average"))
				return getEntriesAverage();
			if (aggregateSuffix.equals(".max"))
				return getEntriesMax();
			if (aggregateSuffix.equals(".min"))
				return getEntriesMin();
			if (aggregateSuffix.equals(".sum"))
				return getEntriesSum();
		}
		else if (fieldName.equals(".count"))
			return getEntriesCount();
		return lastValue;
	}
	
	public String getAggregateSuffix() {
		return aggregateSuffix;
	}
	
}
