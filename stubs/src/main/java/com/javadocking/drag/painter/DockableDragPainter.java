/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Shows where a dragged dockable would be docked.
 */
package com.javadocking.drag.painter;

import com.javadocking.dock.Dock;
import com.javadocking.dockable.Dockable;

import java.awt.Point;
import java.awt.Rectangle;

public interface DockableDragPainter {
	/** The target dock and its screen bounds, both null when the dockable cannot be dropped here. */
	void paintDockableDrag(Dockable dockable, Dock target, Rectangle screenBounds, Point screenLocation);

	void clear();
}
