// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.grid;

/** A grid-line rule for the lines at offsets given by a repetition. */
public class OffsetException extends GridLineException {

	public OffsetException(GridLineRepetition repetition) { super(repetition); }
}
