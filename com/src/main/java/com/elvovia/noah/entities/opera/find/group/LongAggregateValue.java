/*
 * Keeps a running long sum, minimum and maximum of the non-null Long entries for getValue.
 */
package com.elvovia.noah.entities.opera.find.group;

public class LongAggregateValue extends AggregateValue {

	private static final long serialVersionUID = 9166704948147371284L;
	long sum;
	long min;
	long max;
	
	public LongAggregateValue(String fName, String suffix) {
		super(fName, suffix);
		reset();
	}

	@Override
	public void addEntry(Object value) {
		if (value == null)
			return;
		super.addEntry(value);
		long l = ((Long) value).longValue();
		sum += l;
		min = l < min ? l : min;
		max = l > max ? l : max;
	}
	
	@Override
	public Object getEntriesAverage() {
		if (count==0)
			return null;
		// Integer division truncates toward zero: entries -3 and -4 give -7/2 = -3.
		return new Long(sum/count);
	}
	
	@Override
	public Object getEntriesSum() {
		return new Long(sum);
	}

	@Override
	public Object getEntriesMin() {
		return new Long(min);
	}

	@Override
	public Object getEntriesMax() {
		return new Long(max);
	}
	
	@Override
	public void reset() {
		super.reset();
		sum = 0;
		// Starting at the opposite extremes makes the first entry become both the minimum and the
		// maximum.
		min = Long.MAX_VALUE;
		max = Long.MIN_VALUE;
	}
}
