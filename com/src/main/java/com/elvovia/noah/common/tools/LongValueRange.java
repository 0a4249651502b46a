package com.elvovia.noah.common.tools;

import java.io.Serializable;

/**
 * A range of long values, from its minimum to its maximum.
 */
public class LongValueRange implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long min;

	private final long max;

	public LongValueRange(long min, long max)
	{
		this.min = min;
		this.max = max;
	}

	public long getMin()
	{
		return min;
	}

	public long getMax()
	{
		return max;
	}
}
