// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.decorators;

import com.solterio.calendar.datearea.DateGrid;
import com.solterio.calendar.header.Decorator;
import com.solterio.calendar.header.DefaultSubRowLevel;
import com.solterio.calendar.header.SubRowGridHeader;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Labels each grid row of the header's area with a sub-row level. */
public class SubRowHeaderDecorator implements Decorator {
	private final DefaultSubRowLevel level;
	private final int layer;

	public SubRowHeaderDecorator(SubRowGridHeader header, DefaultSubRowLevel level, int layer, boolean unusedClip) {
		this.level = level;
		this.layer = layer;
	}

	public int getLayer() { return layer; }

	public void decorate(Graphics2D g, DateGrid grid, int width, int height) {
		for (DateGrid.Cell c : grid.getCells(true, 0))
			level.paint(g, new Rectangle(c.pos, 0, c.len, height), c.name);
	}
}
