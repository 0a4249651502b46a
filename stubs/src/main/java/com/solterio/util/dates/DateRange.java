// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.dates;

import java.util.Locale;
import java.util.TimeZone;

/** The everyday mutable date range. A null zone or locale means the default one. */
public class DateRange extends MutableDateRange {

	/** The present instant. */
	public DateRange() { this(System.currentTimeMillis(), null, null); }

	/** The instant millis (an empty range). */
	public DateRange(long millis, TimeZone tz, Locale locale) { super(millis, millis, tz, locale); }

	/** count units of the boundary type, from the start of the unit that holds millis. */
	public DateRange(long millis, int type, int count, TimeZone tz, Locale locale) {
		super(millis, millis, tz, locale);
		setSize(type, count, ROUND_START);
	}

	public DateRange(long start, long end, boolean endInclusive, TimeZone tz, Locale locale) {
		super(start, endInclusive ? end + 1 : end, tz, locale);
	}

	public DateRange(DateRangeI r) { super(r.getStartMillis(), r.getEndMillis(), r.getTimeZone(), r.getLocale()); }
}
