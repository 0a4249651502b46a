// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.datearea;

import com.solterio.ashape.interaction.InteractionListener;
import com.solterio.calendar.category.CategoryFilter;
import com.solterio.util.dates.Boundaries;
import com.solterio.util.dates.DateChangeEvent;
import com.solterio.util.dates.DateChangeListener;
import com.solterio.util.dates.DateRange;
import com.solterio.util.dates.DateRangeI;
import com.solterio.util.dates.ImmutableDateRange;
import com.solterio.util.filter.Filter;
import com.solterio.util.states.ToolTipProvider;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A component that shows a range of dates with the activities in it: the visible range, the
 * selected range, the filter of the activities shown and the row filters that split each day in
 * rows.
 */
public abstract class DateArea extends JComponent {
	private static final long serialVersionUID = 1L;

	protected ImmutableDateRange visibleRange = new DateRange(System.currentTimeMillis(), Boundaries.DAY, 1, null, null).getImmutable();
	protected ImmutableDateRange selection;
	protected Filter activityViewFilter;
	protected CategoryFilter[] rowFilters;
	protected final List<InteractionListener> interactionListeners = new ArrayList<>();
	protected ToolTipProvider toolTipProvider;
	private final List<DateChangeListener> dateListeners = new ArrayList<>();

	public abstract DateGrid getDateGrid();

	/** Builds the activity views again from the depository. */
	public abstract void recreateActivityViews();

	/** Called when the visible range or the rows change. */
	protected abstract void gridChanged();

	/** Called when a selection is set, to note its size. */
	protected abstract void selectionSet();

	public ImmutableDateRange getVisibleDateRange() { return visibleRange; }

	public void setVisibleDateRange(DateRangeI range) {
		ImmutableDateRange r = new ImmutableDateRange(range);
		if (r.equals(visibleRange))
			return;
		visibleRange = r;
		gridChanged();
		fireDateChange(DateChangeEvent.VISIBLE_CHANGED, r);
	}

	/** Selects the range; with fire the listeners get a change of the given type. */
	public void setDateRangeSelection(DateRangeI range, int type, boolean fire) {
		selection = range != null ? new ImmutableDateRange(range) : null;
		selectionSet();
		repaint();
		if (fire && selection != null)
			fireDateChange(type, selection);
	}

	public void setSelectedRange(DateRangeI range) { setDateRangeSelection(range, DateChangeEvent.SELECTION_SET, true); }

	public void setActivityViewFilter(Filter filter) {
		activityViewFilter = filter;
		recreateActivityViews();
	}

	/** One row per filter, showing the activities it accepts; null for a single row with all. */
	public void setRowFilters(CategoryFilter[] filters) {
		rowFilters = filters;
		gridChanged();
	}

	public void setToolTipProvider(ToolTipProvider provider) {
		toolTipProvider = provider;
		setToolTipText(provider != null ? "" : null);
	}

	public void addDateChangeListener(DateChangeListener l, boolean unusedWeak) { dateListeners.add(l); }

	/** Gets the commands fired by the activity shapes. */
	public void addInteractionListener(InteractionListener l) { interactionListeners.add(l); }

	protected void fireDateChange(int type, ImmutableDateRange r) {
		DateChangeEvent e = new DateChangeEvent(this, type, r);
		for (DateChangeListener l : dateListeners.toArray(new DateChangeListener[0]))
			l.dateRangeChanged(e);
	}
}
