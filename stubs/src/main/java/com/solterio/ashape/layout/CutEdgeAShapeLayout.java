// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.layout;

import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.AShapeContext;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Places each shape in what the earlier ones left: a shape as wide as the space is cut off its top,
 * any other off its left.
 */
public class CutEdgeAShapeLayout implements AShapeLayout {

	public Rectangle2D[] layout(Rectangle2D r, List<AShape> shapes, AShapeContext ctx) {
		Rectangle2D.Double free = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		Rectangle2D[] out = new Rectangle2D[shapes.size()];
		for (int i = 0; i < out.length; i++) {
			Rectangle2D p = shapes.get(i).placeIn(free, ctx);
			out[i] = p;
			if (p.getWidth() >= free.width) {
				double cut = Math.min(free.height, Math.max(0, p.getMaxY() - free.y));
				free.y += cut;
				free.height -= cut;
			} else {
				double cut = Math.min(free.width, Math.max(0, p.getMaxX() - free.x));
				free.x += cut;
				free.width -= cut;
			}
		}
		return out;
	}
}
