/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Content that accepts the drag listener of its dockable.
 */
package com.javadocking.dockable;

import com.javadocking.drag.DragListener;

public interface DraggableContent {
	void addDragListener(DragListener listener);
}
