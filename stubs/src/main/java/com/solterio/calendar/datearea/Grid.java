// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.datearea;

import com.solterio.calendar.category.CategoryFilter;
import com.solterio.calendar.layout.DistributorBridge;
import com.solterio.util.dates.Boundaries;
import com.solterio.util.dates.DateRange;
import com.solterio.util.dates.ImmutableDateRange;
import com.solterio.util.dates.MutableDateRange;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The grid of a date area at a size: a time grid has a column per day with the time of day running
 * down; otherwise the days are cells of a week per line. Each day is split into one row per row
 * filter (side by side in a time grid, stacked in a cell). Columns, lines and rows are distributed
 * with the project's Distributor.
 */
final class Grid implements DateGrid {
	final boolean time;
	final TimeZone tz;
	final Locale locale;
	final long[] days;
	final int n, rows, w, h, rowMinutes, lines;
	final float ppm;
	final String[] rowNames;
	final int[] colX, colW, lineY, lineH;

	Grid(DefaultDateArea a, int width, int height) {
		ImmutableDateRange v = a.getVisibleDateRange();
		time = a.isTimeGrid();
		tz = v.getTimeZone();
		locale = v.getLocale();
		int unit = time ? Boundaries.DAY : Boundaries.WEEK;
		long first = Boundaries.roundDown(v.getStartMillis(), unit, tz, locale);
		long last = Math.max(Boundaries.roundUp(v.getEndMillis(), unit, tz, locale), Boundaries.add(first, unit, 1, tz, locale));
		List<Long> ds = new ArrayList<>();
		Calendar c = Boundaries.calendar(first, tz, locale);
		while (c.getTimeInMillis() < last) {
			ds.add(c.getTimeInMillis());
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		ds.add(c.getTimeInMillis());
		days = ds.stream().mapToLong(Long::longValue).toArray();
		n = days.length - 1;
		CategoryFilter[] rf = a.rowFilters;
		rows = rf == null || rf.length == 0 ? 1 : rf.length;
		rowNames = new String[rows];
		for (int i = 0; i < rows; i++)
			rowNames[i] = rf == null || rf.length == 0 ? "" : rf[i].getName();
		rowMinutes = Math.max(1, a.getRowMinutes());
		ppm = a.hourHeight / 60f;
		w = width;
		int[] cols = DistributorBridge.cells(0, width, null, null, null, time ? n : 7);
		colX = even(cols);
		colW = odd(cols);
		if (time) {
			lines = 1;
			h = Math.round(24 * 60 * ppm);
			lineY = new int[] { 0 };
			lineH = new int[] { h };
		} else {
			lines = n / 7;
			h = a.rowHeight > 0 ? lines * a.rowHeight : height;
			int[] ls = DistributorBridge.cells(0, h, null, null, null, lines);
			lineY = even(ls);
			lineH = odd(ls);
		}
	}

	private static int[] even(int[] a) {
		int[] r = new int[a.length / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = a[2 * i];
		return r;
	}

	private static int[] odd(int[] a) {
		int[] r = new int[a.length / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = a[2 * i + 1];
		return r;
	}

	public ImmutableDateRange getDateRange() { return new ImmutableDateRange(days[0], days[n], false, tz, locale); }
	public boolean isTimeGrid() { return time; }
	public int getDayCount() { return n; }
	public long getDayStart(int day) { return days[Math.max(0, Math.min(n, day))]; }
	public int getRowCount() { return rows; }
	public String getRowName(int row) { return rowNames[row]; }
	public int getRowMinutes() { return rowMinutes; }
	public int getWidth() { return w; }
	public int getHeight() { return h; }

	/** The whole day (all rows). */
	Rectangle getDayRect(int day) {
		return time ? new Rectangle(colX[day], 0, colW[day], h) : new Rectangle(colX[day % 7], lineY[day / 7], colW[day % 7], lineH[day / 7]);
	}

	public Rectangle getCellRect(int day, int row) {
		Rectangle d = getDayRect(day);
		if (rows == 1)
			return d;
		int[] r = DistributorBridge.cells(time ? d.x : d.y, time ? d.width : d.height, null, null, null, rows);
		return time ? new Rectangle(r[2 * row], d.y, r[2 * row + 1], d.height) : new Rectangle(d.x, r[2 * row], d.width, r[2 * row + 1]);
	}

	public int getTimePos(int day, long t) {
		long c = Math.max(days[day], Math.min(days[day + 1], t));
		return Math.min(h, Math.round((c - days[day]) / 60000f * ppm));
	}

	private static int index(int[] starts, int[] lens, int v) {
		if (starts.length == 0)
			return -1;
		for (int i = 0; i < starts.length; i++)
			if (v < starts[i] + lens[i])
				return i;
		return starts.length - 1;
	}

	/** p moved inside the grid. */
	Point clamp(Point p) { return new Point(Math.max(0, Math.min(w - 1, p.x)), Math.max(0, Math.min(h - 1, p.y))); }

	public int getDayAt(Point p) {
		if (p.x < 0 || p.y < 0 || p.x >= w || p.y >= h)
			return -1;
		if (time)
			return index(colX, colW, p.x);
		int d = index(lineY, lineH, p.y) * 7 + index(colX, colW, p.x);
		return d >= 0 && d < n ? d : -1;
	}

	public int getRowAt(Point p) {
		int day = getDayAt(p);
		if (day < 0)
			return -1;
		for (int r = 0; r < rows; r++)
			if (getCellRect(day, r).contains(p))
				return r;
		return rows - 1;
	}

	public long getTimeAt(Point p) {
		int day = getDayAt(p);
		if (day < 0)
			return days[0];
		if (!time)
			return days[day];
		int m = (int) (p.y / ppm) / rowMinutes * rowMinutes;
		return Math.min(days[day + 1], days[day] + m * 60000L);
	}

	/** In a time grid, the row boundary nearest to p in its day. */
	long getNearestTime(Point p) {
		int day = getDayAt(clamp(p));
		int m = Math.round(Math.max(0, p.y) / ppm / rowMinutes) * rowMinutes;
		return Math.min(days[day + 1], days[day] + m * 60000L);
	}

	public MutableDateRange getDateRangeForRect(Rectangle r) {
		Point a = clamp(r.getLocation()), b = clamp(new Point(r.x + Math.max(0, r.width - 1), r.y + Math.max(0, r.height - 1)));
		long s = getTimeAt(a), e;
		if (time)
			e = getTimeAt(b) + rowMinutes * 60000L;
		else
			e = getDayStart(getDayAt(b) + 1);
		return new DateRange(s, Math.max(e, s), false, tz, locale);
	}

	public List<Cell> getCells(boolean horizontal, int type) {
		List<Cell> out = new ArrayList<>();
		if (type == 0) {
			if (horizontal == time)
				for (int d = 0; d < (time ? n : lines * 7); d += time ? 1 : 7)
					for (int r = 0; r < rows; r++) {
						Rectangle c = getCellRect(d, r);
						out.add(new Cell(time ? c.x : c.y, time ? c.width : c.height, days[d], rowNames[r]));
					}
		} else if (horizontal) {
			for (int i = 0; i < colX.length; i++)
				merge(out, colX[i], colW[i], days[i], time ? type : Boundaries.DAY);
		} else if (time) {
			int step = type == Boundaries.MINUTE ? rowMinutes : 60;
			if (type == Boundaries.HOUR || type == Boundaries.MINUTE)
				for (int m = 0; m < 24 * 60; m += step)
					out.add(new Cell(Math.round(m * ppm), Math.round(step * ppm), days[0] + m * 60000L, null));
			else
				out.add(new Cell(0, h, days[0], null));
		} else {
			for (int i = 0; i < lines; i++)
				merge(out, lineY[i], lineH[i], days[i * 7], type == Boundaries.MONTH || type == Boundaries.YEAR ? type : Boundaries.DAY);
		}
		return out;
	}

	/** Adds a cell, or widens the last one when both start in the same unit of the type. */
	private void merge(List<Cell> out, int pos, int len, long t, int type) {
		Cell last = out.isEmpty() ? null : out.get(out.size() - 1);
		if (type != Boundaries.DAY && type != Boundaries.HOUR && type != Boundaries.MINUTE && last != null
				&& Boundaries.roundDown(last.time, type, tz, locale) == Boundaries.roundDown(t, type, tz, locale))
			out.set(out.size() - 1, new Cell(last.pos, pos + len - last.pos, last.time, null));
		else
			out.add(new Cell(pos, len, t, null));
	}
}
