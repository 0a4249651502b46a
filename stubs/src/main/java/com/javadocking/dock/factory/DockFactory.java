/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Makes a dock for a dockable that is docked with a docking mode.
 */
package com.javadocking.dock.factory;

import com.javadocking.dock.Dock;
import com.javadocking.dockable.Dockable;

public interface DockFactory {
	Dock createDock(Dockable dockable, int dockingMode);
}
