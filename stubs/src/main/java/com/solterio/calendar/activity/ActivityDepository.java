// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity;

import com.solterio.calendar.activity.iofilter.ActivitySubscription;
import com.solterio.util.dates.ImmutableDateRange;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activities the calendars show, put in by brokers (who load them). Date areas subscribe the
 * range they show: a new subscription is reported as "subscription_added" (new value the
 * ActivitySubscription) after the subscriber's old one as "subscription_removed", so brokers load
 * what is shown. Each added or removed activity is reported as "activities".
 */
public final class ActivityDepository {
	public static final String SUBSCRIPTION_ADDED = "subscription_added", SUBSCRIPTION_REMOVED = "subscription_removed", ACTIVITIES = "activities";
	private static final ActivityDepository INSTANCE = new ActivityDepository();

	private final List<Activity> activities = new ArrayList<>();
	private final Map<Object, ActivitySubscription> subscriptions = new HashMap<>();
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	private ActivityDepository() { }

	public static ActivityDepository getInstance() { return INSTANCE; }
	public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
	public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }

	public void addBrokedActivity(Activity a, Object broker) {
		synchronized (this) { activities.add(a); }
		pcs.firePropertyChange(ACTIVITIES, null, a);
	}

	public void removeBrokedActivity(Activity a) {
		boolean removed;
		synchronized (this) { removed = activities.remove(a); }
		if (removed)
			pcs.firePropertyChange(ACTIVITIES, a, null);
	}

	/** The activities now held, as a list that later changes leave alone. */
	public synchronized ActivityList getActivities() { return new ActivityList(activities); }

	/** Subscribes the range for the subscriber, replacing its former subscription; nothing happens when the range is the same. */
	public void subscribe(Object subscriber, ImmutableDateRange range) {
		ActivitySubscription old, sub = new ActivitySubscription(subscriber, range);
		synchronized (this) {
			old = subscriptions.get(subscriber);
			if (old != null && old.getDateRange().equals(range))
				return;
			subscriptions.put(subscriber, sub);
		}
		if (old != null)
			pcs.firePropertyChange(SUBSCRIPTION_REMOVED, old, null);
		pcs.firePropertyChange(SUBSCRIPTION_ADDED, null, sub);
	}
}
