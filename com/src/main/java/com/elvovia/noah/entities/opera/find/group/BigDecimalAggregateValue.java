/*
 * Keeps a running BigDecimal sum, minimum and maximum of the non-null entries so that getValue can
 * report them or their average.
 */
package com.elvovia.noah.entities.opera.find.group;

import java.math.BigDecimal;
import java.math.MathContext;

public class BigDecimalAggregateValue extends AggregateValue {

	private static final long serialVersionUID = 6250537127050171997L;
	BigDecimal sum;
	BigDecimal min;
	BigDecimal max;
	
	public BigDecimalAggregateValue(String fName, String suffix) {
		super(fName, suffix);
		reset();
	}
	
	@Override
	public void addEntry(Object value) {
		if (value == null)
			return;
		super.addEntry(value);
		BigDecimal bd = (BigDecimal) value;
		sum = sum.add(bd);
		min = bd.compareTo(min) < 0 ? bd : min;
		max = bd.compareTo(max) > 0 ? bd : max;
	}
	
	@Override
	public Object getEntriesAverage() {
		if (count==0)
			return null;
		// The count is turned into a BigDecimal and the sum divided at 34 significant digits; for
		// example, entries 1 and 2 give sum 3, count 2, result 1.5.
		return sum.divide(new BigDecimal(String.valueOf(count)), MathContext.DECIMAL128);
	}
	
	@Override
	public Object getEntriesSum() {
		return sum;
	}

	@Override
	public Object getEntriesMin() {
		return min;
	}

	@Override
	public Object getEntriesMax() {
		return max;
	}
	
	@Override
	public void reset() {
		super.reset();
		sum = BigDecimal.ZERO;
		// The minimum and maximum start at the double extremes, so with no entries the getters
		// return these sentinels, not null.
		min = new BigDecimal(String.valueOf(Double.MAX_VALUE));
		max = new BigDecimal(String.valueOf(-Double.MAX_VALUE));
	}

}
