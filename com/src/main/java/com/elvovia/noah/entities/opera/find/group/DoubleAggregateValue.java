/*
 * Keeps a running double sum, minimum and maximum of the non-null entries, which must be Double,
 * for getValue.
 */
package com.elvovia.noah.entities.opera.find.group;

public class DoubleAggregateValue extends AggregateValue {

	private static final long serialVersionUID = -6535091098195093117L;
	double sum;
	double min;
	double max;
	
	public DoubleAggregateValue(String fName, String suffix) {
		super(fName, suffix);
		reset();
	}

	@Override
	public void addEntry(Object value) {
		if (value == null)
			return;
		super.addEntry(value);
		double l = ((Double) value).doubleValue();
		sum += l;
		min = l < min ? l : min;
		max = l > max ? l : max;
	}
	
	@Override
	public Object getEntriesAverage() {
		// Null entries are not counted, so the average covers only the values added: 1.0 and 2.0
		// give 1.5, and no entries give null rather than a division by zero.
		if (count==0)
			return null;
		return new Double(sum/count);
	}
	
	@Override
	public Object getEntriesSum() {
		return new Double(sum);
	}

	@Override
	public Object getEntriesMin() {
		return new Double(min);
	}

	@Override
	public Object getEntriesMax() {
		return new Double(max);
	}
	
	@Override
	public void reset() {
		super.reset();
		sum = 0.0;
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
	}
}
