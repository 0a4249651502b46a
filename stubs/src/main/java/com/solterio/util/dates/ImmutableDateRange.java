// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.dates;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A date range that does not change; equal when start, end and zone are equal. */
public class ImmutableDateRange implements DateRangeI {
	private final long start, end;
	private final TimeZone tz;
	private final Locale locale;

	/** A null zone or locale means the default one. */
	public ImmutableDateRange(long start, long end, boolean endInclusive, TimeZone tz, Locale locale) {
		this.start = start;
		this.end = Math.max(start, endInclusive ? end + 1 : end);
		this.tz = tz != null ? tz : TimeZone.getDefault();
		this.locale = locale != null ? locale : Locale.getDefault();
	}

	public ImmutableDateRange(DateRangeI r) { this(r.getStartMillis(), r.getEndMillis(), false, r.getTimeZone(), r.getLocale()); }
	public long getStartMillis() { return start; }
	public long getEndMillis() { return end; }
	public TimeZone getTimeZone() { return tz; }
	public Locale getLocale() { return locale; }
	public Calendar getStart() { return Boundaries.calendar(start, tz, locale); }

	/** The end; inclusive gives the last millisecond in the range. */
	public Calendar getEnd(boolean inclusive) { return Boundaries.calendar(inclusive && end > start ? end - 1 : end, tz, locale); }
	public Date getStartTime() { return new Date(start); }
	public Date getEndTime(boolean inclusive) { return getEnd(inclusive).getTime(); }
	public boolean overlaps(long from, long to) { return start < to && (end > from || (start == end && start >= from)); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ImmutableDateRange))
			return false;
		ImmutableDateRange r = (ImmutableDateRange) o;
		return r.start == start && r.end == end && r.tz.equals(tz);
	}

	@Override
	public int hashCode() { return Long.hashCode(start) * 31 + Long.hashCode(end); }
	@Override
	public String toString() { return getStartTime() + " - " + new Date(end); }
}
