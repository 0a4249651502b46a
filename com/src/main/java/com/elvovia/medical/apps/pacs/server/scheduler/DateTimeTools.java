/*
 * Static helpers that snap a Joda time onto a grid of minuteThreshold-minute steps, or count those
 * steps; the scheduler uses the rounding down to align its tracked range.
 */
package com.elvovia.medical.apps.pacs.server.scheduler;

import org.joda.time.DateTime;

public class DateTimeTools { 
	 
	public static DateTime getPreviousTimeThreshold(DateTime dateTime, int minuteThreshold) {
		DateTime d = dateTime.minusMinutes( dateTime.getMinuteOfHour() % minuteThreshold); 
		return d.minusSeconds(dateTime.getSecondOfMinute()).minusMillis(dateTime.getMillisOfSecond());
	}
 
	/**
	 * Rounds up, and a time already on the grid is kept: with step 5, 09:07:30 gives 09:10 and
	 * 09:10:00 stays.
	 */
	public static DateTime getNextTimeThreshold(DateTime dateTime, int minuteThreshold) {
		int extraMins = dateTime.getMinuteOfDay() % minuteThreshold; 
		if (extraMins !=0 || dateTime.getSecondOfMinute() != 0 || dateTime.getMillisOfSecond() != 0) extraMins = minuteThreshold - extraMins ;  
		DateTime d = dateTime.plusMinutes(extraMins);  
		return d.minusSeconds(dateTime.getSecondOfMinute()).minusMillis(dateTime.getMillisOfSecond());
	}
	
	/**
	 * Counts whole steps since the epoch, e.g. step 5 turns 600000 ms into 2.
	 */
	public static long getTimeThresholdIndex(DateTime dateTime, int minuteThreshold) {
		int factor = 1000*60*minuteThreshold;
		long millis = dateTime.getMillis();
		return millis / factor;
	}
}
