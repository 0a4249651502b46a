// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape;

import com.solterio.ashape.shapes.AShapeContext;
import com.solterio.ashape.shapes.RootAShape;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

/** A component that paints a shape tree over its whole area. */
public class AShapeComponent extends JComponent {
	private static final long serialVersionUID = 1L;
	private RootAShape shape;

	public AShapeComponent() { }

	/** Shows the tree; repaint repaints at once. */
	public void setShape(RootAShape shape, boolean repaint) {
		this.shape = shape;
		if (repaint)
			repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (shape != null)
			shape.paint((Graphics2D) g.create(), new Rectangle(0, 0, getWidth(), getHeight()), AShapeContext.EMPTY);
	}
}
