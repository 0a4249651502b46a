// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.shapes;

import com.solterio.ashape.layout.AShapeLayout;
import com.solterio.util.gfx.geometry.AbsRect;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** A shape that only holds sub shapes, placed by its layout. */
public class ContainerAShape extends AShape {
	private final AShapeLayout layout;

	public ContainerAShape(String name, AbsRect place, AShapeLayout layout) {
		super(name, null, place, null, 1);
		this.layout = layout;
	}

	@Override
	protected Rectangle2D placeOf(int i, Rectangle2D r, AShapeContext ctx) {
		return layout != null ? layout.layout(r, getSubShapes(), ctx)[i] : super.placeOf(i, r, ctx);
	}

	@Override
	protected boolean hits(Rectangle2D r, Point2D p, AShapeContext ctx) { return false; }
}
