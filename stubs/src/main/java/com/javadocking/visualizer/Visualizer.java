/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Shows dockables that are in one state other than NORMAL and CLOSED: maximized, minimized or
 * externalized.
 */
package com.javadocking.visualizer;

import com.javadocking.dockable.Dockable;

import java.awt.Component;

public interface Visualizer {
	/** The DockableState bit of the dockables shown here. */
	int getState();

	/** True when this visualizer serves dockables docked in the given dock. */
	boolean covers(Component dock);

	void visualizeDockable(Dockable dockable);

	void removeVisualizedDockable(Dockable dockable);
}
