// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.shapes;

import com.solterio.util.gfx.geometry.AbsRect;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws the outline of its geometry. It is hit on the line itself, or on the whole area inside
 * when A_REPORT_HIT_AREA is true.
 */
public class DrawAShape extends AShape {
	private final Stroke stroke;

	public DrawAShape(String name, Shape shape, AbsRect place, Paint paint, Stroke stroke, int antiAlias) {
		super(name, shape, place, paint, antiAlias);
		this.stroke = stroke != null ? stroke : new BasicStroke(1f);
	}

	@Override
	protected void paintSelf(Graphics2D g, Rectangle2D r, AShapeContext ctx) {
		Object p = ctx.get(this, A_PAINT);
		Shape s = getGeometry(r, ctx);
		if (p instanceof Paint && s != null) {
			g.setPaint((Paint) p);
			g.setStroke(stroke);
			g.draw(s);
		}
	}

	@Override
	protected boolean hits(Rectangle2D r, Point2D p, AShapeContext ctx) {
		Shape s = getGeometry(r, ctx);
		if (s == null)
			return false;
		return Boolean.TRUE.equals(ctx.get(this, A_REPORT_HIT_AREA)) ? s.contains(p) || stroked(s, stroke).contains(p) : stroked(s, stroke).contains(p);
	}
}
