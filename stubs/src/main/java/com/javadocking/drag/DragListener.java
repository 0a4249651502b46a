/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Mouse listener that drags a dockable.
 */
package com.javadocking.drag;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface DragListener extends MouseListener, MouseMotionListener {
}
