// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx;

import com.solterio.util.gfx.geometry.numbers.AtRefNumber;

import java.awt.Color;

/** Colour and size helpers. */
public final class GfxUtil {
	private GfxUtil() { }

	/** size against refValue, clamped to the bounds that are not null; the minimum wins over the maximum. */
	public static float getConstrainedSize(AtRefNumber size, AtRefNumber min, AtRefNumber max, float refValue) {
		float v = size.getValue(refValue);
		if (max != null)
			v = Math.min(v, max.getValue(refValue));
		if (min != null)
			v = Math.max(v, min.getValue(refValue));
		return v;
	}

	/** Moves the colour toward white (amount &gt; 0) or black (amount &lt; 0); 1 and -1 reach them. */
	public static Color tintColor(Color c, float amount) {
		float t = Math.max(-1f, Math.min(1f, amount));
		int target = t > 0 ? 255 : 0;
		float a = Math.abs(t);
		return new Color(Math.round(c.getRed() + (target - c.getRed()) * a), Math.round(c.getGreen() + (target - c.getGreen()) * a),
				Math.round(c.getBlue() + (target - c.getBlue()) * a), c.getAlpha());
	}

	public static Color alphaColor(Color c, int alpha) { return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha); }
}
