// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx.geometry.numbers;

/** A fixed number of pixels. */
public class AtFixed extends AtNumber {
	private static final long serialVersionUID = 1L;

	public AtFixed(float value) { super(value); }
}
