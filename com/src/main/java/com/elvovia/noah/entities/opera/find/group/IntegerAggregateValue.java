/*
 * Keeps a running int sum, minimum and maximum of the non-null Integer entries for getValue.
 */
package com.elvovia.noah.entities.opera.find.group;

public class IntegerAggregateValue extends AggregateValue {

	private static final long serialVersionUID = -2863777532829202797L;
	int sum;
	int min;
	int max;
	
	public IntegerAggregateValue(String fName, String suffix) {
		super(fName, suffix);
		reset();
	}

	@Override
	public void addEntry(Object value) {
		if (value == null)
			return;
		super.addEntry(value);
		int l = ((Integer) value).intValue();
		sum += l;
		min = l < min ? l : min;
		max = l > max ? l : max;
	}
	
	@Override
	public Object getEntriesAverage() {
		if (count==0)
			return null;
		// The int sum is divided by the long count, so the average is truncated: entries 3 and 4
		// give 7/2 = 3.
		return new Integer((int) (sum/count));
	}
	
	@Override
	public Object getEntriesSum() {
		return new Integer(sum);
	}

	@Override
	public Object getEntriesMin() {
		return new Integer(min);
	}

	@Override
	public Object getEntriesMax() {
		return new Integer(max);
	}
	
	@Override
	public void reset() {
		super.reset();
		sum = 0;
		// With no entries, the min and max getters report these extremes.
		min = Integer.MAX_VALUE;
		max = Integer.MIN_VALUE;
	}
}
