// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.header;

import com.solterio.ashape.shapes.TextAShape;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.numbers.AtRefNumber;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

/**
 * How a sub-row header labels each grid row: a template where $gridRowName$ is the row's name, cut
 * to maxChars, in the place inside the cell after the indent, with a background and foreground.
 */
public class DefaultSubRowLevel {
	private final String template;
	private final AtRefNumber indent, alignX, alignY;
	private final AbsRect place;
	private final Paint background, foreground;
	private final int maxChars;
	private final Font font;
	private boolean antiAlias = true;

	public DefaultSubRowLevel(String template, AtRefNumber indent, AbsRect place, Paint background, Paint foreground, Paint unusedHighlight, int maxChars,
			Font font, Object unusedFormat, AtRefNumber alignX, AtRefNumber alignY, int unusedLevel, int unusedOrientation) {
		this.template = template;
		this.indent = indent;
		this.place = place != null ? place : AbsRect.FILL;
		this.background = background;
		this.foreground = foreground != null ? foreground : Color.BLACK;
		this.maxChars = maxChars;
		this.font = font;
		this.alignX = alignX;
		this.alignY = alignY;
	}

	/** 0 paints the text without anti-aliasing. */
	public void setTextAntiAlias(int mode) { antiAlias = mode != 0; }

	public void paint(Graphics2D g, Rectangle cell, String rowName) {
		if (background != null) {
			g.setPaint(background);
			g.fill(cell);
		}
		int in = indent != null ? Math.round(indent.getValue(cell.width)) : 0;
		String text = template.replace("$gridRowName$", rowName != null ? rowName : "");
		if (text.length() > maxChars)
			text = text.substring(0, maxChars);
		TextAShape.paintText(g, text, place.place(new Rectangle(cell.x + in, cell.y, Math.max(0, cell.width - in), cell.height), 0, 0),
				font != null ? font : g.getFont(), foreground, alignX, alignY, false, antiAlias);
	}
}
