// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.dates;

import java.util.Locale;
import java.util.TimeZone;

/** A span of time [start, end) in milliseconds, with the zone and locale its boundaries use. */
public interface DateRangeI {
	long getStartMillis();

	/** The exclusive end. */
	long getEndMillis();

	TimeZone getTimeZone();

	Locale getLocale();
}
