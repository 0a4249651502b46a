// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.dates;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Rounds a time span out to date boundaries, so that for example an activity fills whole days. The
 * two objects (snap hints) are not needed by this replacement; minSize is the fewest units kept.
 */
public class BoundaryRounder {
	private final int type;
	private final boolean roundStart, roundEnd, emptyGrows;
	private final int minSize;

	public BoundaryRounder(int type, boolean roundStart, boolean roundEnd, boolean emptyGrows, Object snapStart, Object snapEnd, Integer minSize) {
		Boundaries.calendarField(type);
		this.type = type;
		this.roundStart = roundStart;
		this.roundEnd = roundEnd;
		this.emptyGrows = emptyGrows;
		this.minSize = minSize != null ? minSize : 0;
	}

	/** {start, end} rounded: the start down and the end up to the boundaries. */
	public long[] round(long start, long end, TimeZone tz, Locale locale) {
		long s = roundStart ? Boundaries.roundDown(start, type, tz, locale) : start;
		long e = roundEnd ? Boundaries.roundUp(end, type, tz, locale) : end;
		if (e == s && emptyGrows)
			e = Boundaries.add(s, type, 1, tz, locale);
		if (minSize > 0 && e < Boundaries.add(s, type, minSize, tz, locale))
			e = Boundaries.add(s, type, minSize, tz, locale);
		return new long[] { s, e };
	}
}
