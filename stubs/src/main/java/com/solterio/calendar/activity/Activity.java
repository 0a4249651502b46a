// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity;

import com.solterio.calendar.category.Categorizable;
import com.solterio.util.dates.ImmutableDateRange;

/** Something scheduled over a date range, in categories, with a summary and a description. */
public interface Activity extends Categorizable {
	Object getID();

	ImmutableDateRange getBaseDateRange();

	void setBaseDateRange(ImmutableDateRange range);

	void setCategoryIDs(Object[] ids);

	String getSummary();

	void setSummary(String summary);

	String getDescription();

	void setDescription(String description);
}
