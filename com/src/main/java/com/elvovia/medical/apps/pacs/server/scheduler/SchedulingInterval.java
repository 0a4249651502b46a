/*
 * Joda interval that also carries a tracking method, BUSY_TIME or FREE_TIME, which the schedule
 * manager reads to decide whether the span marks a resource busy or frees it. Each constructor
 * without a method argument delegates with BUSY_TIME.
 */
package com.elvovia.medical.apps.pacs.server.scheduler;

import org.joda.time.Interval;
import org.joda.time.ReadableDuration;
import org.joda.time.ReadableInstant;
import org.joda.time.base.BaseInterval;

public class SchedulingInterval extends BaseInterval {
	
    private static final long serialVersionUID = -3942546205344129043L;

    /**
     * ScheduleManager acts only on these two values; any other number is counted as neither and
     * changes no slot.
     */
    public static final int BUSY_TIME = 0;
    public static final int FREE_TIME = 1;
    
	int trackingMethod = BUSY_TIME;
	
	public SchedulingInterval(Interval interval) {
	   this(interval.getStartMillis(),interval.getEndMillis(),BUSY_TIME);
    }
	
	public SchedulingInterval(Interval interval, int trackingMethod) {
		   this(interval.getStartMillis(),interval.getEndMillis(),trackingMethod);
	    }

	public SchedulingInterval(long startInstant, long endInstant) {
		this(startInstant,endInstant,BUSY_TIME);
	}
	
	public SchedulingInterval(long startInstant, long endInstant, int trackingMethod) {
		// A null chronology makes Joda use ISO in the default time zone.
		super(startInstant, endInstant,null);
		this.trackingMethod = trackingMethod;
	}

	public SchedulingInterval(ReadableInstant startInstant, ReadableDuration duration) {
		this(startInstant,duration,BUSY_TIME);
	}
	
	public SchedulingInterval(ReadableInstant startInstant, ReadableDuration duration, int trackingMethod) {
		super(startInstant, duration);
		this.trackingMethod = trackingMethod;
	}

	public int getTrackingMethod() {
		return trackingMethod;
	}

	public void setTrackingMethod(int trackingMethod) {
		this.trackingMethod = trackingMethod;
	}
		
}
