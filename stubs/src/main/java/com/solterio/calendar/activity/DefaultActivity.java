// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity;

import com.solterio.util.dates.ImmutableDateRange;

/** A plain activity. */
public class DefaultActivity extends AbstractActivity {

	public DefaultActivity(ImmutableDateRange range, Object id) { super(range, id); }
}
