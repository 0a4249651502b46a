// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** A fixed list of activities, taken when it is asked for, so the depository may change meanwhile. */
public class ActivityList implements Iterable<Activity> {
	private final List<Activity> list;

	public ActivityList(Collection<Activity> activities) { this.list = new ArrayList<>(activities); }
	public Object get(int i) { return list.get(i); }
	public int size() { return list.size(); }
	public Iterator<Activity> iterator() { return list.iterator(); }
}
