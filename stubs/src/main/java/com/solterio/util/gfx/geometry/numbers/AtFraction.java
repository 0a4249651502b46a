// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx.geometry.numbers;

/** A fraction of the reference: getValue(ref) = fraction * ref. */
public class AtFraction extends AtRefNumber {
	private static final long serialVersionUID = 1L;
	public static final AtFraction CENTER = new AtFraction(0.5f);
	private final float fraction;

	public AtFraction(float fraction) { this.fraction = fraction; }
	@Override
	public float getValue(float refValue) { return fraction * refValue; }
}
