// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity.renderer;

import com.solterio.ashape.shapes.RootAShape;

/** The template shapes of activity views, by paint context (null is the default context). */
public interface ShapeProvider {
	void setShape(RootAShape shape, Object paintContext);

	RootAShape getShape(Object paintContext);
}
