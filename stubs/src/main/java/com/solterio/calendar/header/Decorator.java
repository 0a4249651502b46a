// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.header;

import com.solterio.calendar.datearea.DateGrid;

import java.awt.Graphics2D;

/** Paints a layer of a grid header. */
public interface Decorator {
	/** The order of the layer; lower ones paint first. */
	int getLayer();

	void decorate(Graphics2D g, DateGrid grid, int width, int height);
}
