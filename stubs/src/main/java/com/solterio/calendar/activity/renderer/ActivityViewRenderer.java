// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity.renderer;

import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.AShapeContext;
import com.solterio.ashape.shapes.RootAShape;
import com.solterio.calendar.activity.view.ActivityView;

import java.awt.Graphics2D;
import java.util.Set;

/** Paints activity views. */
public interface ActivityViewRenderer {
	/** The shape tree the views of this paint context show, or null when they show none. */
	RootAShape getShape(Object paintContext);

	/** What the view's shape is painted with; hovered are the shapes under the mouse. */
	AShapeContext createContext(ActivityView view, Set<AShape> hovered);

	void paint(Graphics2D g, ActivityView view, Object paintContext, Set<AShape> hovered);
}
