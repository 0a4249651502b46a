// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.beans;

import com.solterio.util.dates.Boundaries;
import com.solterio.util.dates.DateRange;

/**
 * Connects a date chooser to a date area: a chosen date shows its unit of the boundary type (its
 * year, say) in the area, widened by the expand count of units on each side.
 */
public class DateGroupConnectorBean {
	private int boundaryType = Boundaries.YEAR, expandCount;
	private DateAreaBean area;

	public void setBoundaryType(int type) {
		Boundaries.calendarField(type);
		boundaryType = type;
	}

	public void setConnectedDateArea(DateAreaBean area) { this.area = area; }
	public void setExpandCount(int count) { expandCount = count; }

	public void setDate(long millis) {
		if (area == null)
			return;
		long start = Boundaries.add(Boundaries.roundDown(millis, boundaryType, null, null), boundaryType, -expandCount, null, null);
		area.getDateArea().setVisibleDateRange(new DateRange(start, boundaryType, 1 + 2 * expandCount, null, null));
	}
}
