/*
 * Clips a line segment to an axis-aligned rectangle in place, using region outcodes. setClip
 * stores the bounds, regionCode marks which sides a point lies beyond, and clip keeps moving an
 * outside endpoint onto the boundary it crosses until both endpoints are inside or both share an
 * outside side. setClip must run, directly or through the rectangle constructor, before clip,
 * because otherwise all bounds stay zero.
 */
package com.elvovia.medical.imaging.model.geometry;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public final class CohenSutherland2d {

	private double xMin;
	private double yMin;
	private double xMax;
	private double yMax;

	/**
	 * LEFT and RIGHT exclude each other, as do BOTTOM and TOP, so a code holds at most one
	 * horizontal and one vertical bit.
	 */
	private static final int INSIDE = 0;
	private static final int LEFT = 1;
	private static final int RIGHT = 2;
	private static final int BOTTOM = 4;
	private static final int TOP = 8;

	public CohenSutherland2d() {
		super();
	}

	public CohenSutherland2d(final Rectangle2D clippingRect) {
		this();
		this.setClip(clippingRect);
	}

	public void setClip(final Rectangle2D clippingRect) {
		xMin = clippingRect.getX();
		xMax = xMin + clippingRect.getWidth();
		yMin = clippingRect.getY();
		yMax = yMin + clippingRect.getHeight();
	}

	private final int regionCode(final double x, final double y) {
		// The comparisons are strict, so points on an edge count as inside; with bounds 0..10, the
		// point (-1,12) gives LEFT|TOP = 9.
		int result = x < xMin ? LEFT : x > xMax ? RIGHT : INSIDE;

		if (y < yMin)
			result |= BOTTOM;
		else if (y > yMax)
			result |= TOP;

		return result;
	}

	public boolean clip(final Line2D line) {
		double x1 = line.getX1();
		double y1 = line.getY1();
		double x2 = line.getX2();
		double y2 = line.getY2();

		double x = 0.0, y = 0.0;

		// The slope of a vertical line is never used in the LEFT or RIGHT branches, because if
		// such a line were left or right of the box, both endpoints would share that bit and be
		// rejected earlier; the same holds for a horizontal line and division in BOTTOM or TOP.
		final boolean verticalLine = x1 == x2;
		final double slope = verticalLine ? 0.0 : (y2 - y1) / (x2 - x1);

		int code1 = regionCode(x1, y1);
		int code2 = regionCode(x2, y2);
		int test;

		while (code1 != INSIDE || code2 != INSIDE) {

			// both end points share an outside region: line is fully outside
			if ((code1 & code2) != INSIDE)
				return false;

			test = code1 == INSIDE ? code2 : code1;

			// Horizontal bits are handled first, and a corner endpoint is recoded and moved again
			// on a later pass. Example: (-5,5)-(5,5) on 0..10 moves x1 to 0 with y = 5.
			if ((test & LEFT) != INSIDE) {

				x = xMin;
				y = y1 + (x - x1) * slope;
			} else if ((test & RIGHT) != INSIDE) {

				x = xMax;
				y = y1 + (x - x1) * slope;
			} else if ((test & BOTTOM) != INSIDE) {

				y = yMin;
				x = verticalLine ? x1 : x1 + (y - y1) / slope;
			} else if ((test & TOP) != INSIDE) {

				y = yMax;
				x = verticalLine ? x1 : x1 + (y - y1) / slope;
			}

			// code1 and code2 never both equal test here, since a shared nonzero code was rejected
			// and both zero ends the loop.
			if (test == code1) {
				x1 = x;
				y1 = y;
				code1 = regionCode(x1, y1);
			} else {
				x2 = x;
				y2 = y;
				code2 = regionCode(x2, y2);
			}
		}

		// The line is written back only on success; when rejected, it returns false and the line
		// is left unchanged.
		line.setLine(x1, y1, x2, y2);

		return true;
	}
}
