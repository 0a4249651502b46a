/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A dock holding dockables, each at an index given by a Position.
 */
package com.javadocking.dock;

import com.javadocking.dockable.Dockable;

public interface LeafDock extends Dock {
	/** Docks the dockable at the index of the position: sets its dock and state NORMAL, fires its events. */
	boolean addDockable(Dockable dockable, Position position);

	/** Undocks the dockable (or the one with its ID), firing its events with a null destination. */
	boolean removeDockable(Dockable dockable);

	int getDockableCount();

	Dockable getDockable(int index);

	/** The DockingMode bit under which dockables are docked here. */
	int getDockingMode();
}
