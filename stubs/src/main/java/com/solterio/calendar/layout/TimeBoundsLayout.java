// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.layout;

import com.solterio.calendar.activity.view.ActivityView;
import com.solterio.calendar.datearea.DateGrid;
import com.solterio.util.dates.BoundaryRounder;
import com.solterio.util.gfx.GfxUtil;
import com.solterio.util.gfx.geometry.numbers.AtRefNumber;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays activity views out by their time bounds. In a time grid a view spans its time down the day;
 * views that overlap share the width in columns, distributed across [x1, x2] of the cell with the
 * gap. In a grid of day cells the views are bars of the bar size, stacked with the gap in [y1, y2]
 * of the cell; bars that do not fit are left out. A rounder first rounds the time bounds.
 */
public class TimeBoundsLayout implements ActivityLayout {
	private final AtRefNumber gap, x1, x2, y1, y2, minSize, barSize, maxSize;
	private final BoundaryRounder rounder;

	public TimeBoundsLayout(AtRefNumber gap, AtRefNumber x1, AtRefNumber x2, AtRefNumber y1, AtRefNumber y2, int unusedAlign,
			AtRefNumber minSize, AtRefNumber barSize, AtRefNumber maxSize, String[] unusedNames, BoundaryRounder rounder) {
		this.gap = gap;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.minSize = minSize;
		this.barSize = barSize;
		this.maxSize = maxSize;
		this.rounder = rounder;
	}

	public void layout(DateGrid grid, int day, int row, List<ActivityView> views) {
		Rectangle c = grid.getCellRect(day, row);
		int left = c.x + Math.round(x1.getValue(c.width)), right = c.x + Math.round(x2.getValue(c.width));
		views.sort(Comparator.<ActivityView>comparingLong(v -> v.start).thenComparingLong(v -> -v.end));
		if (!grid.isTimeGrid()) {
			int top = c.y + Math.round(y1.getValue(c.height)), bottom = c.y + Math.round(y2.getValue(c.height));
			int[] cells = DistributorBridge.cells(top, Math.max(1, bottom - top), barSize, gap, null, views.size());
			float size = GfxUtil.getConstrainedSize(barSize, minSize, maxSize, c.height);
			for (int i = 0; i < views.size(); i++)
				if (cells[2 * i] + size <= bottom)
					views.get(i).bounds.setBounds(left, cells[2 * i], right - left, Math.round(size));
			return;
		}
		// clusters of overlapping views; each view takes the first column free at its start
		int from = 0;
		while (from < views.size()) {
			List<long[]> colEnds = new ArrayList<>();
			int[] col = new int[views.size()];
			long clusterEnd = Long.MIN_VALUE;
			int to = from;
			for (; to < views.size(); to++) {
				long[] b = bounds(grid, views.get(to));
				if (to > from && b[0] >= clusterEnd)
					break;
				int k = 0;
				while (k < colEnds.size() && colEnds.get(k)[0] > b[0])
					k++;
				if (k == colEnds.size())
					colEnds.add(new long[1]);
				colEnds.get(k)[0] = Math.max(b[1], b[0] + 1);
				col[to] = k;
				clusterEnd = Math.max(clusterEnd, colEnds.get(k)[0]);
			}
			int[] cells = DistributorBridge.cells(left, right - left, null, gap, null, colEnds.size());
			for (int i = from; i < to; i++) {
				ActivityView v = views.get(i);
				long[] b = bounds(grid, v);
				int y = grid.getTimePos(day, b[0]);
				int h = Math.max(grid.getTimePos(day, b[1]) - y, Math.round(minSize != null ? minSize.getValue(c.height) : 0));
				v.bounds.setBounds(cells[2 * col[i]], y, Math.max(1, cells[2 * col[i] + 1]), h);
			}
			from = to;
		}
	}

	private long[] bounds(DateGrid grid, ActivityView v) {
		if (rounder == null)
			return new long[] { v.start, v.end };
		long[] r = rounder.round(v.start, v.end, grid.getDateRange().getTimeZone(), grid.getDateRange().getLocale());
		return new long[] { Math.max(r[0], grid.getDayStart(v.day)), Math.min(r[1], grid.getDayStart(v.day + 1)) };
	}
}
