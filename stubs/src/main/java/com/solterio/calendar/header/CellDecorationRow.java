// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.header;

import com.solterio.ashape.shapes.TextAShape;
import com.solterio.calendar.datearea.DateGrid;
import com.solterio.util.dates.DateFormatList;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.numbers.AtRefNumber;
import com.solterio.util.repetition.DefaultRepetition;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Date;
import java.util.TimeZone;

/**
 * One row of a date header: a cell per unit of the date-boundary type (type 0: per grid row, showing
 * the row names), labelled with the first date format that fits, in the row's size. Backgrounds,
 * foregrounds and fonts go round the cells in turn; the repetition picks the cells that get labels.
 */
public class CellDecorationRow {
	final int type;
	private final DateFormatList formats;
	private final AtRefNumber size, alignX, alignY;
	private final AbsRect textPlace;
	private final Paint[] backgrounds, foregrounds;
	private final DefaultRepetition repetition;
	private final Font[] fonts;

	public CellDecorationRow(int type, DateFormatList formats, AtRefNumber size, AbsRect textPlace, Paint[] backgrounds, Paint[] foregrounds,
			DefaultRepetition repetition, Font[] fonts, Integer[] unusedAntiAlias, AtRefNumber alignX, AtRefNumber alignY) {
		this.type = type;
		this.formats = formats;
		this.size = size;
		this.textPlace = textPlace != null ? textPlace : AbsRect.FILL;
		this.backgrounds = backgrounds;
		this.foregrounds = foregrounds;
		this.repetition = repetition;
		this.fonts = fonts;
		this.alignX = alignX;
		this.alignY = alignY;
	}

	public int getType() { return type; }
	public int getSize() { return Math.round(size.getValue(0)); }
	private static <T> T pick(T[] a, int k) { return a == null || a.length == 0 ? null : a[k % a.length]; }

	/** Paints cell k of the row at r. */
	public void paintCell(Graphics2D g, Rectangle r, int k, DateGrid.Cell cell, TimeZone tz, boolean rotate, boolean antiAlias) {
		Paint bg = pick(backgrounds, k);
		if (bg != null) {
			g.setPaint(bg);
			g.fill(r);
		}
		if (repetition != null && !repetition.matches(k))
			return;
		Font f = pick(fonts, k) != null ? pick(fonts, k) : g.getFont();
		Paint fg = pick(foregrounds, k);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setFont(f);
		Rectangle2D place = textPlace.place(rotate ? new Rectangle(0, 0, r.height, r.width) : r, 0, 0);
		if (rotate) {
			g2.translate(r.x, r.y + r.height);
			g2.rotate(-Math.PI / 2);
		}
		String text = cell.name != null ? cell.name : formats.format(new Date(cell.time), tz, g2.getFontMetrics(), (int) place.getWidth());
		TextAShape.paintText(g2, text, place, f, fg != null ? fg : java.awt.Color.BLACK, alignX, alignY, false, antiAlias);
		g2.dispose();
	}
}
