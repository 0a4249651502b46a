// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.layout;

import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.AShapeContext;

import java.awt.geom.Rectangle2D;
import java.util.List;

/** Places the sub shapes of a container shape. */
public interface AShapeLayout {
	/** The places of the shapes inside r, in their order. */
	Rectangle2D[] layout(Rectangle2D r, List<AShape> shapes, AShapeContext ctx);
}
