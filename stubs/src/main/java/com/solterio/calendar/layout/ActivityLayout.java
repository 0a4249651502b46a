// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.layout;

import com.solterio.calendar.activity.view.ActivityView;
import com.solterio.calendar.datearea.DateGrid;

import java.util.List;

/** Places the activity views of one day (cell) and row of a date grid. */
public interface ActivityLayout {
	void layout(DateGrid grid, int day, int row, List<ActivityView> views);
}
