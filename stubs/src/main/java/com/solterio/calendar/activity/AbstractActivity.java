// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity;

import com.solterio.util.PropertyKey;
import com.solterio.util.dates.ImmutableDateRange;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity base. A change of the date range is reported to the static listeners, as the
 * property BASE_DATE_RANGE with the activity as source, only when the range really changes.
 */
public abstract class AbstractActivity implements Activity {
	public static final PropertyKey BASE_DATE_RANGE = PropertyKey.getKey("baseDateRange");
	private static final List<Object> STATIC_LISTENERS = new ArrayList<>();

	private final Object id;
	private ImmutableDateRange range;
	private Object[] categoryIDs;
	private String summary, description;

	protected AbstractActivity(ImmutableDateRange range, Object id) {
		this.range = range;
		this.id = id;
	}

	/** Adds a listener to the changes of all activities; weak ones do not keep the listener alive. */
	public static void addStaticPropertyChangeListener(PropertyChangeListener l, boolean weak) {
		synchronized (STATIC_LISTENERS) { STATIC_LISTENERS.add(weak ? new WeakReference<>(l) : l); }
	}

	protected void fireStatic(PropertyChangeEvent e) {
		List<PropertyChangeListener> ls = new ArrayList<>();
		synchronized (STATIC_LISTENERS) {
			STATIC_LISTENERS.removeIf(o -> o instanceof WeakReference && ((WeakReference<?>) o).get() == null);
			for (Object o : STATIC_LISTENERS) {
				Object l = o instanceof WeakReference ? ((WeakReference<?>) o).get() : o;
				if (l != null)
					ls.add((PropertyChangeListener) l);
			}
		}
		for (PropertyChangeListener l : ls)
			l.propertyChange(e);
	}

	public Object getID() { return id; }
	public ImmutableDateRange getBaseDateRange() { return range; }

	public void setBaseDateRange(ImmutableDateRange newRange) {
		ImmutableDateRange old = range;
		if (newRange == null || newRange.equals(old))
			return;
		range = newRange;
		fireStatic(new PropertyChangeEvent(this, BASE_DATE_RANGE.getName(), old, newRange));
	}

	public Object[] getCategoryIDs() { return categoryIDs; }
	public void setCategoryIDs(Object[] ids) { this.categoryIDs = ids; }
	public String getSummary() { return summary; }
	public void setSummary(String summary) { this.summary = summary; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	@Override
	public String toString() { return id + " " + range; }
}
