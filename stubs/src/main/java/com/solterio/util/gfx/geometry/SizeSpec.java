// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx.geometry;

import com.solterio.util.gfx.GfxUtil;
import com.solterio.util.gfx.geometry.numbers.AtRefNumber;

import java.io.Serializable;

/** A preferred size with optional minimum and maximum. */
public class SizeSpec implements Serializable {
	private static final long serialVersionUID = 1L;
	private final AtRefNumber min, preferred, max;

	public SizeSpec(AtRefNumber min, AtRefNumber preferred, AtRefNumber max) {
		this.min = min;
		this.preferred = preferred;
		this.max = max;
	}

	/** The size against ref; the callers give the fixed size as the first value. */
	public float getSize(float ref) {
		AtRefNumber size = preferred != null ? preferred : min != null ? min : max;
		return GfxUtil.getConstrainedSize(size, min, max, ref);
	}
}
