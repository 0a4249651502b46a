// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.decorators;

import com.solterio.calendar.datearea.DateGrid;
import com.solterio.calendar.header.Decorator;
import com.solterio.calendar.header.SubRowGridHeader;

import java.awt.Color;
import java.awt.Graphics2D;

/** Draws the lines between the grid rows of the header's area, in the header's line paint. */
public class GridLineDecorator implements Decorator {
	private final SubRowGridHeader header;
	private final int layer;

	public GridLineDecorator(SubRowGridHeader header, int layer) {
		this.header = header;
		this.layer = layer;
	}

	public int getLayer() { return layer; }

	public void decorate(Graphics2D g, DateGrid grid, int width, int height) {
		g.setPaint(header.getLinePaint() != null ? header.getLinePaint() : Color.GRAY);
		for (DateGrid.Cell c : grid.getCells(true, 0))
			g.drawLine(c.pos + c.len - 1, 0, c.pos + c.len - 1, height);
	}
}
