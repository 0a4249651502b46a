// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx.geometry.numbers;

/** An offset from the end of the reference: getValue(ref) = ref + offset. */
public class AtEnd extends AtRefNumber {
	private static final long serialVersionUID = 1L;
	private final float offset;

	public AtEnd(float offset) { this.offset = offset; }
	@Override
	public float getValue(float refValue) { return refValue + offset; }
}
