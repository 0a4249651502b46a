/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * The float dock of an owner window. This replacement floats no dockables by dragging (a drop outside
 * every dock is ignored); the float dock only keeps the factory for the leaf docks of floating
 * dockables.
 */
package com.javadocking.dock;

import com.javadocking.dock.factory.DockFactory;

public class FloatDock {
	private DockFactory childDockFactory;

	public void setChildDockFactory(DockFactory childDockFactory) {
		this.childDockFactory = childDockFactory;
	}
}
