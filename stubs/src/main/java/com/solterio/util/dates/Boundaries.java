// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.dates;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** The date-boundary types: 41 year, 42 month, 43 week, 44 day, 45 hour, 46 minute. */
public final class Boundaries {
	public static final int YEAR = 41, MONTH = 42, WEEK = 43, DAY = 44, HOUR = 45, MINUTE = 46;

	private Boundaries() { }

	public static int calendarField(int type) {
		switch (type) {
		case YEAR: return Calendar.YEAR;
		case MONTH: return Calendar.MONTH;
		case WEEK: return Calendar.WEEK_OF_YEAR;
		case DAY: return Calendar.DAY_OF_MONTH;
		case HOUR: return Calendar.HOUR_OF_DAY;
		case MINUTE: return Calendar.MINUTE;
		default: throw new IllegalArgumentException("Unknown date boundary type " + type);
		}
	}

	public static Calendar calendar(long millis, TimeZone tz, Locale locale) {
		Calendar c = Calendar.getInstance(tz != null ? tz : TimeZone.getDefault(), locale != null ? locale : Locale.getDefault());
		c.setTimeInMillis(millis);
		return c;
	}

	/** Sets c to the start of the unit of the given type that holds it. */
	public static Calendar roundDown(Calendar c, int type) {
		calendarField(type);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		if (type == MINUTE)
			return c;
		c.set(Calendar.MINUTE, 0);
		if (type == HOUR)
			return c;
		c.set(Calendar.HOUR_OF_DAY, 0);
		if (type == WEEK)
			while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek())
				c.add(Calendar.DAY_OF_MONTH, -1);
		if (type == MONTH || type == YEAR)
			c.set(Calendar.DAY_OF_MONTH, 1);
		if (type == YEAR)
			c.set(Calendar.MONTH, Calendar.JANUARY);
		return c;
	}

	public static long roundDown(long millis, int type, TimeZone tz, Locale locale) {
		return roundDown(calendar(millis, tz, locale), type).getTimeInMillis();
	}

	/** The start of the unit after the one that holds millis, unless millis is already on a boundary. */
	public static long roundUp(long millis, int type, TimeZone tz, Locale locale) {
		Calendar c = roundDown(calendar(millis, tz, locale), type);
		if (c.getTimeInMillis() < millis)
			c.add(calendarField(type), 1);
		return c.getTimeInMillis();
	}

	public static long add(long millis, int type, int count, TimeZone tz, Locale locale) {
		Calendar c = calendar(millis, tz, locale);
		c.add(calendarField(type), count);
		return c.getTimeInMillis();
	}
}
