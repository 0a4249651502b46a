/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Gives the painter that shows where a dragged dockable would be docked.
 */
package com.javadocking.drag;

import com.javadocking.drag.painter.DockableDragPainter;

public interface DraggerFactory {
	DockableDragPainter getDockableDragPainter();
}
