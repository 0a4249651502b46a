/*
 * Date and duration helpers built on GregorianCalendar and SimpleDateFormat. They strip the time
 * or date part of a Date, merge a date with a time of day, format millisecond spans as HH:mm:ss in
 * GMT, and count whole days between calendars. Three shared formatters render dates for display,
 * and every use of one is synchronized on that formatter, because SimpleDateFormat keeps mutable
 * state.
 */
package com.elvovia.noah.common.tools;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Various tools for dates and time numbers (times often represented as a long).
 * 
 */
public class DateTools {

	public static final long MILLISECS_PER_MINUTE = 60 * 1000;

	public static final long MILLISECS_PER_HOUR = 60 * MILLISECS_PER_MINUTE;

	protected static final long MILLISECS_PER_DAY = 24 * MILLISECS_PER_HOUR;

	public static Date stripTime(Date dt) {
		return dt == null ? null : new Date(stripTimeMillis(dt));
	}

	public static long stripTimeMillis(Date dt) {
		// A null date gives 0, the epoch, rather than null; stripTime handles null itself before
		// it calls here.
		if (dt == null)
			return 0;
		// The calendar uses the default time zone, so the result is local midnight.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(dt);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static Date stripDate(Date dt) {
		return dt == null ? null : new Date(stripDateMillis(dt));
	}

	public static long stripDateMillis(Date dt) {
		if (dt == null)
			return 0;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(dt);
		// Moves the date to 1 January 1970 and keeps the local time of day. In UTC, 13:45 gives
		// 49,500,000 ms.
		cal.set(GregorianCalendar.YEAR, 1970);
		cal.set(GregorianCalendar.MONTH, 0);
		cal.set(GregorianCalendar.DATE, 1);
		return cal.getTimeInMillis();
	}

	public static Date combineDateTime(Date date, Date time) {
		GregorianCalendar cal = null;
		if (date != null) {
			cal = new GregorianCalendar();
			cal.setTime(date);
		}
		if (time != null) {
			GregorianCalendar t = new GregorianCalendar();
			t.setTime(time);
			// When both values are given, only the hours and minutes come from time, and seconds
			// and milliseconds become zero. A null date returns time unchanged; two nulls return
			// null.
			if (cal != null) {
				cal.set(GregorianCalendar.HOUR_OF_DAY, t.get(GregorianCalendar.HOUR_OF_DAY));
				cal.set(GregorianCalendar.MINUTE, t.get(GregorianCalendar.MINUTE));
				cal.set(GregorianCalendar.SECOND, 0);
				cal.set(GregorianCalendar.MILLISECOND, 0);
			} else {
				cal = t;
			}
		}
		return cal != null ? cal.getTime() : null;
	}

	public static String getTimeFormatted(long time) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		// Formatting in GMT keeps the local offset out of the duration. Spans of a day or more
		// wrap, so 90,000,000 ms gives "01:00:00".
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return timeFormat.format(new Date(time));
	}

	public static String getTimeDifferenceFormatted(Calendar t1, Calendar t2) {
		// Rounds the difference to the nearest whole second, so 1,500 ms becomes 2,000 ms.
		long differenceInMillis = Math.round((t2.getTimeInMillis() - t1.getTimeInMillis()) / 1000.0) * 1000;
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String timeString = timeFormat.format(new Date(differenceInMillis));
		// Whole days become a three-digit prefix: 90,061,000 ms gives "001:01:01:01".
		long days = differenceInMillis / MILLISECS_PER_DAY;
		if (days == 0)
			return timeString;
		else {
			DecimalFormat daysFormat = new DecimalFormat("000");
			return daysFormat.format(days) + ":" + timeString;
		}
	}

	public static long getDayDifference(Calendar t1, Calendar t2) {
		// Each calendar's zone offset at its own instant is added, so days are counted on local
		// wall clocks. Integer division truncates, so a 23-hour gap gives 0.
		long time1 = t1.getTimeInMillis() + t1.getTimeZone().getOffset(t1.getTimeInMillis());
		long time2 = t2.getTimeInMillis() + t2.getTimeZone().getOffset(t2.getTimeInMillis());
		return ((time2 - time1) / MILLISECS_PER_DAY);
	}

	public static String getNiceDateTimeFormat(Date dt) {
		synchronized (dateTimeFormatter) {
			return dateTimeFormatter.format(dt);
		}
	}

	public static String getNiceDateFormat(Date dt) {
		synchronized (dateFormatter) {
			return dateFormatter.format(dt);
		}
	}

	public static String getNiceTimeFormat(Date dt) {
		synchronized (timeFormatter) {
			return timeFormatter.format(dt);
		}
	}

	final static SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	final static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

	final static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

}
