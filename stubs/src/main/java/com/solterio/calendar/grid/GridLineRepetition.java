// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.grid;

import com.solterio.util.gfx.geometry.numbers.AtRefNumber;

import java.awt.Paint;

/**
 * Which grid lines a rule is for and how they are drawn: lines first, first + every, ... (a first
 * of Integer.MAX_VALUE is the last line, an every of Integer.MAX_VALUE only that one line), with the
 * thickness (0 hides them), the paint and the extent [start, end] along the line. The two offsets
 * are not needed by this replacement: lines stay on the cell edges.
 */
public class GridLineRepetition {
	final int first, every, thickness;
	final Paint paint;
	final AtRefNumber start, end;

	public GridLineRepetition(int first, int every, AtRefNumber unusedOffset1, AtRefNumber unusedOffset2, int thickness, Paint paint, AtRefNumber start, AtRefNumber end) {
		this.first = first;
		this.every = every;
		this.thickness = thickness;
		this.paint = paint;
		this.start = start;
		this.end = end;
	}

	boolean matches(int line, int count) {
		int f = first == Integer.MAX_VALUE ? count - 1 : first;
		return every == Integer.MAX_VALUE || every <= 0 ? line == f : line >= f && (line - f) % every == 0;
	}
}
