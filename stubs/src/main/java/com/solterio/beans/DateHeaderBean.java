// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.beans;

import com.solterio.calendar.datearea.DateGrid;
import com.solterio.calendar.datearea.DefaultDateArea;
import com.solterio.calendar.grid.GridLineException;
import com.solterio.calendar.header.CellDecorationRow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JComponent;

/**
 * A date header beside a date area: rows of cells along the area's x axis (north, south) or y axis
 * (west, east), one row per CellDecorationRow; rows of type 0 show the area's row names when it has
 * more than one row. A line goes after each cell.
 */
public class DateHeaderBean extends JComponent {
	private static final long serialVersionUID = 1L;
	private static final Color LINE = new Color(0, 0, 0, 45);
	private CellDecorationRow[] rows = new CellDecorationRow[0];
	private Paint backgroundPaint = new Color(236, 236, 236);
	private int rowGap, labelRotation, expandToCorner;
	private GridLineException[] lineExceptions;
	private DefaultDateArea area;
	private boolean horizontal, textAntiAlias = true;

	public DateHeaderBean() { setOpaque(true); }

	/** Shows the area's grid along x (horizontal) or y. */
	public void setDateArea(DefaultDateArea area, boolean horizontal) {
		this.area = area;
		this.horizontal = horizontal;
		area.addHeader(this);
		area.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				revalidate();
				repaint();
			}
		});
	}

	public void setHeaderRows(CellDecorationRow[] rows) {
		this.rows = rows != null ? rows : new CellDecorationRow[0];
		revalidate();
		repaint();
	}

	public void setBackgroundPaint(Paint p) {
		backgroundPaint = p;
		repaint();
	}

	public Paint getBackgroundPaint() { return backgroundPaint; }

	public void setRowGap(int gap) {
		rowGap = gap;
		revalidate();
	}

	/** 0 keeps labels level; any other value turns them to read upwards. */
	public void setLabelRotation(int rotation) {
		labelRotation = rotation;
		repaint();
	}

	/** Which corners beside it the header's background fills (a container reads it); 0 none. */
	public void setExpandToCorner(int corner) { expandToCorner = corner; }
	public int getExpandToCorner() { return expandToCorner; }

	public void setGridLineExceptions(GridLineException[] exceptions) {
		lineExceptions = exceptions;
		repaint();
	}

	/** 0 paints the text without anti-aliasing. */
	public void setTextAntiAlias(int mode) {
		textAntiAlias = mode != 0;
		repaint();
	}

	private boolean shows(CellDecorationRow r, DateGrid g) { return r.getType() != 0 || g.getRowCount() > 1; }

	/** The header's depth across its axis. */
	public int getThickness(DateGrid g) {
		int t = 0;
		for (CellDecorationRow r : rows)
			if (shows(r, g))
				t += r.getSize() + rowGap;
		return Math.max(0, t - rowGap);
	}

	@Override
	public Dimension getPreferredSize() {
		if (area == null || isPreferredSizeSet())
			return super.getPreferredSize();
		DateGrid g = area.getDateGrid();
		int t = getThickness(g);
		return horizontal ? new Dimension(area.getWidth(), t) : new Dimension(t, g.getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (area != null)
			paintHeader((Graphics2D) g.create(), area.getDateGrid(), getWidth(), getHeight());
	}

	/** Paints the header for a grid at a size (also for printing). */
	public void paintHeader(Graphics2D g, DateGrid grid, int w, int h) {
		if (backgroundPaint != null) {
			g.setPaint(backgroundPaint);
			g.fillRect(0, 0, w, h);
		}
		int off = 0;
		for (CellDecorationRow row : rows) {
			if (!shows(row, grid))
				continue;
			int size = row.getSize();
			List<DateGrid.Cell> cells = grid.getCells(horizontal, row.getType());
			for (int k = 0; k < cells.size(); k++) {
				DateGrid.Cell c = cells.get(k);
				Rectangle r = horizontal ? new Rectangle(c.pos, off, c.len, size) : new Rectangle(off, c.pos, size, c.len);
				row.paintCell(g, r, k, c, grid.getDateRange().getTimeZone(), labelRotation != 0, textAntiAlias);
				GridLineException e = GridLineException.find(lineExceptions, k, cells.size());
				if (e == null || e.getThickness() > 0) {
					g.setPaint(e != null && e.getPaint() != null ? e.getPaint() : LINE);
					int a = e != null ? Math.round(e.getStart(size)) : 0, b = e != null ? Math.round(e.getEnd(size)) : size;
					if (horizontal)
						g.drawLine(r.x + r.width - 1, off + a, r.x + r.width - 1, off + b - 1);
					else
						g.drawLine(off + a, r.y + r.height - 1, off + b - 1, r.y + r.height - 1);
				}
			}
			off += size + rowGap;
		}
		g.setPaint(LINE);
		if (horizontal)
			g.drawLine(0, h - 1, w, h - 1);
		else
			g.drawLine(w - 1, 0, w - 1, h);
	}
}
