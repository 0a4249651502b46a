/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A dock: a leaf dock holds dockables, a composite dock holds child docks.
 */
package com.javadocking.dock;

public interface Dock {
	CompositeDock getParentDock();

	void setParentDock(CompositeDock parentDock);

	/** True when the dock shows no dockable, so that a parent may hide or drop it. */
	boolean isEmpty();
}
