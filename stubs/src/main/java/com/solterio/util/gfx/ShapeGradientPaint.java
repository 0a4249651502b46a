// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * A two-colour gradient laid over the bounds of whatever it fills. The angle is in degrees (0 left
 * to right, 90 top to bottom); the gradient runs over length (a fraction of the extent along the
 * angle) centred at center (a fraction as well).
 */
public class ShapeGradientPaint implements Paint {
	private final Color c1, c2;
	private final float angle, length, center;
	private final boolean cyclic;

	public ShapeGradientPaint(Color c1, Color c2, float angle, float length, float center, boolean cyclic) {
		this.c1 = c1;
		this.c2 = c2;
		this.angle = angle;
		this.length = length;
		this.center = center;
		this.cyclic = cyclic;
	}

	/** From the colour lightened (tint &gt; 0) or darkened by tint to the colour itself, over the whole extent. */
	public ShapeGradientPaint(Color c, float tint, int angle, boolean cyclic) { this(GfxUtil.tintColor(c, tint), c, angle, 1f, 0.5f, cyclic); }

	@Override
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		Rectangle2D b = userBounds != null ? userBounds : new Rectangle2D.Double(0, 0, 1, 1);
		double rad = Math.toRadians(angle), dx = Math.cos(rad), dy = Math.sin(rad);
		// extent of the bounds along the direction, measured from its start corner
		double ext = Math.abs(b.getWidth() * dx) + Math.abs(b.getHeight() * dy);
		double sx = dx >= 0 ? b.getMinX() : b.getMaxX(), sy = dy >= 0 ? b.getMinY() : b.getMaxY();
		double from = ext * (center - length / 2), to = ext * (center + length / 2);
		if (to - from < 1e-3)
			to = from + 1e-3;
		Point2D p1 = new Point2D.Double(sx + dx * from, sy + dy * from), p2 = new Point2D.Double(sx + dx * to, sy + dy * to);
		return new GradientPaint(p1, c1, p2, c2, cyclic).createContext(cm, deviceBounds, b, xform, hints);
	}

	@Override
	public int getTransparency() { return c1.getAlpha() == 255 && c2.getAlpha() == 255 ? OPAQUE : TRANSLUCENT; }
}
