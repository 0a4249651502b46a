// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx;

import java.awt.geom.RoundRectangle2D;

/** A rounded rectangle; when a shape places it, the frame follows the place and the arcs stay in pixels. */
public class RoundRectangle extends RoundRectangle2D.Float {
	private static final long serialVersionUID = 1L;

	public RoundRectangle(float x, float y, float w, float h, float arcW, float arcH) { super(x, y, w, h, arcW, arcH); }
}
