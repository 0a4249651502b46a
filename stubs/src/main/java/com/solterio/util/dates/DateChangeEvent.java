// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.dates;

import java.util.EventObject;

/**
 * A change of a date area's ranges. Types: SELECTION_SET (1) a selection set by code,
 * SELECTION_PRESSED (2) a selection made with the mouse, VISIBLE_CHANGED (3) the visible range.
 */
public class DateChangeEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	public static final int SELECTION_SET = 1, SELECTION_PRESSED = 2, VISIBLE_CHANGED = 3;
	private final int type;
	private final ImmutableDateRange newRange;

	public DateChangeEvent(Object source, int type, ImmutableDateRange newRange) {
		super(source);
		this.type = type;
		this.newRange = newRange;
	}

	public int getType() { return type; }
	public ImmutableDateRange getNewRange() { return newRange; }
}
