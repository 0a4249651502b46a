// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.grid;

import java.awt.Paint;

/** A rule that draws some grid lines otherwise than the rest; the first rule that matches a line wins. */
public abstract class GridLineException {
	protected final GridLineRepetition repetition;

	protected GridLineException(GridLineRepetition repetition) { this.repetition = repetition; }

	/** The first rule for line i of count, or null. */
	public static GridLineException find(GridLineException[] rules, int line, int count) {
		if (rules != null)
			for (GridLineException r : rules)
				if (r.repetition.matches(line, count))
					return r;
		return null;
	}

	public int getThickness() { return repetition.thickness; }
	public Paint getPaint() { return repetition.paint; }
	public float getStart(float length) { return repetition.start != null ? repetition.start.getValue(length) : 0; }
	public float getEnd(float length) { return repetition.end != null ? repetition.end.getValue(length) : length; }
}
