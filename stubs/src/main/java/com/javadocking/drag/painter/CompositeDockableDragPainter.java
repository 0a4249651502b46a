/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Passes drags on to each of its painters.
 */
package com.javadocking.drag.painter;

import com.javadocking.dock.Dock;
import com.javadocking.dockable.Dockable;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class CompositeDockableDragPainter implements DockableDragPainter {
	private final List<DockableDragPainter> painters = new ArrayList<>();

	public void addPainter(DockableDragPainter painter) {
		painters.add(painter);
	}

	public void paintDockableDrag(Dockable dockable, Dock target, Rectangle screenBounds, Point screenLocation) {
		for (DockableDragPainter p : painters)
			p.paintDockableDrag(dockable, target, screenBounds, screenLocation);
	}

	public void clear() {
		for (DockableDragPainter p : painters)
			p.clear();
	}
}
