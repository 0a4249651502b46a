// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx.geometry.numbers;

/** An offset from the start of the reference: getValue(ref) = offset. */
public class AtStart extends AtRefNumber {
	private static final long serialVersionUID = 1L;
	private final float offset;

	public AtStart(float offset) { this.offset = offset; }
	@Override
	public float getValue(float refValue) { return offset; }
}
