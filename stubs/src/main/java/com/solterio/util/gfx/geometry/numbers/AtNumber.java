// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx.geometry.numbers;

/** An absolute value that needs no reference: getValue(ref) gives the same fixed value. */
public class AtNumber extends AtRefNumber {
	private static final long serialVersionUID = 1L;
	private final float value;

	public AtNumber(float value) { this.value = value; }
	public float getValue() { return value; }
	@Override
	public float getValue(float refValue) { return value; }
}
