// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.dates;

import java.util.Locale;
import java.util.TimeZone;

/** A date range that can be changed. */
public class MutableDateRange implements DateRangeI {
	/** setSize flag: the start is first moved back to the boundary of the size type. */
	public static final int ROUND_START = 1002;

	protected long start, end;
	protected TimeZone tz;
	protected Locale locale;

	public MutableDateRange(long start, long end, TimeZone tz, Locale locale) {
		this.tz = tz != null ? tz : TimeZone.getDefault();
		this.locale = locale != null ? locale : Locale.getDefault();
		setRange(start, end);
	}

	public void setRange(long start, long end) {
		this.start = start;
		this.end = Math.max(start, end);
	}

	public long getStartMillis() { return start; }
	public long getEndMillis() { return end; }
	public TimeZone getTimeZone() { return tz; }
	public Locale getLocale() { return locale; }
	public ImmutableDateRange getImmutable() { return new ImmutableDateRange(start, end, false, tz, locale); }

	/** Makes the range size units of the boundary type long from its start (rounded first with ROUND_START). */
	public void setSize(int type, int size, int flags) {
		if (flags == ROUND_START)
			start = Boundaries.roundDown(start, type, tz, locale);
		end = Boundaries.add(start, type, size, tz, locale);
	}

	@Override
	public String toString() { return getImmutable().toString(); }
}
