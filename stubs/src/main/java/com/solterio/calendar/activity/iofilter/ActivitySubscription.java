// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity.iofilter;

import com.solterio.util.dates.ImmutableDateRange;

/** A wish of a subscriber (a date area) to have the activities of a date range in the depository. */
public class ActivitySubscription {
	private final Object subscriber;
	private final ImmutableDateRange range;

	public ActivitySubscription(Object subscriber, ImmutableDateRange range) {
		this.subscriber = subscriber;
		this.range = range;
	}

	public Object getSubscriber() { return subscriber; }
	public ImmutableDateRange getDateRange() { return range; }
}
