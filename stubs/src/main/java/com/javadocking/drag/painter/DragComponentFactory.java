/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Makes the component shown over a drop target.
 */
package com.javadocking.drag.painter;

import com.javadocking.dockable.Dockable;

import javax.swing.JComponent;

public interface DragComponentFactory {
	JComponent createDragComponent(Dockable dockable);
}
