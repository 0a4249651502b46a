// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.datearea;

import com.solterio.util.dates.ImmutableDateRange;
import com.solterio.util.dates.MutableDateRange;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * The geometry of a date area: its days (or day cells), each split into rows (one per row filter),
 * and in a time grid the time of day running down each day.
 */
public interface DateGrid {
	/** All the time the grid shows. */
	ImmutableDateRange getDateRange();

	/** The rows (time grid) or days (day cells) that the rectangle touches. */
	MutableDateRange getDateRangeForRect(Rectangle r);

	boolean isTimeGrid();

	int getDayCount();

	/** The start of day i (i may be getDayCount(), the end). */
	long getDayStart(int day);

	int getRowCount();

	String getRowName(int row);

	Rectangle getCellRect(int day, int row);

	/** In a time grid, the y of a time of the day, kept inside the day. */
	int getTimePos(int day, long time);

	/** The day under p, or -1. */
	int getDayAt(Point p);

	/** The row under p inside its day, or -1. */
	int getRowAt(Point p);

	/** The time under p: in a time grid rounded down to the grid's time rows, else the start of the day. */
	long getTimeAt(Point p);

	/** The length of a time row of a time grid in minutes. */
	int getRowMinutes();

	int getWidth();

	int getHeight();

	/**
	 * The cells a header shows along an axis (x when horizontal) for a date-boundary type; the row
	 * cells (type 0) carry the row names.
	 */
	List<Cell> getCells(boolean horizontal, int boundaryType);

	/** A header cell: its place on the axis, the time it starts and, for rows, the name. */
	final class Cell {
		public final int pos, len;
		public final long time;
		public final String name;

		public Cell(int pos, int len, long time, String name) {
			this.pos = pos;
			this.len = len;
			this.time = time;
			this.name = name;
		}
	}
}
