// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity.view;

import com.solterio.ashape.interaction.MouseKeyInteractor;
import com.solterio.calendar.activity.Activity;

import java.awt.Rectangle;

/**
 * How an activity shows in a date area: one piece per day (or cell) and row it covers, with the
 * part of its time that falls there, its bounds and its interactor.
 */
public class ActivityView {
	private final Activity model;
	/** The day (cell) and row the piece is in, and the time span it shows. */
	public final int day, row;
	public final long start, end;
	/** Whether the activity goes on before or after this piece. */
	public final boolean cutStart, cutEnd;
	public final Rectangle bounds = new Rectangle();
	public MouseKeyInteractor interactor;

	public ActivityView(Activity model, int day, int row, long start, long end, boolean cutStart, boolean cutEnd) {
		this.model = model;
		this.day = day;
		this.row = row;
		this.start = start;
		this.end = end;
		this.cutStart = cutStart;
		this.cutEnd = cutEnd;
	}

	public Activity getModel() { return model; }
}
