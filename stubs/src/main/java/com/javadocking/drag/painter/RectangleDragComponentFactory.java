/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Makes drag components that paint a rectangle, and the title of the dockable when asked to.
 */
package com.javadocking.drag.painter;

import com.javadocking.dockable.Dockable;

import java.awt.Graphics;

import javax.swing.JComponent;

public class RectangleDragComponentFactory implements DragComponentFactory {
	private final RectanglePainter painter;
	private final boolean withTitle;

	public RectangleDragComponentFactory(RectanglePainter painter, boolean withTitle) {
		this.painter = painter;
		this.withTitle = withTitle;
	}

	public JComponent createDragComponent(Dockable dockable) {
		return new JComponent() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				painter.paintRectangle(g, 0, 0, getWidth(), getHeight());
				if (withTitle && dockable.getTitle() != null)
					g.drawString(dockable.getTitle(), 8, 8 + g.getFontMetrics().getAscent());
			}
		};
	}
}
