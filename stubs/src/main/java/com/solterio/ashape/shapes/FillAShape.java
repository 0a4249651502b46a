// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.shapes;

import com.solterio.util.gfx.geometry.AbsRect;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/** Fills its geometry with its paint (nothing when the paint is null). */
public class FillAShape extends AShape {

	public FillAShape(String name, Shape shape, AbsRect place, Paint paint, int antiAlias) { super(name, shape, place, paint, antiAlias); }

	@Override
	protected void paintSelf(Graphics2D g, Rectangle2D r, AShapeContext ctx) {
		Object p = ctx.get(this, A_PAINT);
		Shape s = getGeometry(r, ctx);
		if (p instanceof Paint && s != null) {
			g.setPaint((Paint) p);
			g.fill(s);
		}
	}
}
