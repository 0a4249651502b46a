/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Shows a drag component over a drop target in the same window as the dragged dockable, in the drag
 * layer of that window.
 */
package com.javadocking.drag.painter;

import com.javadocking.dock.Dock;
import com.javadocking.dockable.Dockable;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class SwDockableDragPainter implements DockableDragPainter {
	private final DragComponentFactory factory;
	private JLayeredPane layer;
	private JComponent component;

	public SwDockableDragPainter(DragComponentFactory factory) {
		this.factory = factory;
	}

	public void paintDockableDrag(Dockable dockable, Dock target, Rectangle screenBounds, Point screenLocation) {
		JRootPane root = target == null ? null : SwingUtilities.getRootPane((Component) target);
		if (root == null || root != SwingUtilities.getRootPane(dockable.getContent())) {
			clear();
			return;
		}
		if (layer != root.getLayeredPane()) {
			clear();
			layer = root.getLayeredPane();
			component = factory.createDragComponent(dockable);
			layer.add(component, JLayeredPane.DRAG_LAYER);
		}
		Point p = screenBounds.getLocation();
		SwingUtilities.convertPointFromScreen(p, layer);
		component.setBounds(p.x, p.y, screenBounds.width, screenBounds.height);
		layer.repaint();
	}

	public void clear() {
		if (layer != null) {
			layer.remove(component);
			layer.repaint();
		}
		layer = null;
		component = null;
	}
}
