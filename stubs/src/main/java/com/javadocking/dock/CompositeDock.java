/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A dock holding child docks.
 */
package com.javadocking.dock;

public interface CompositeDock extends Dock {
	void addChildDock(Dock childDock, Position position);

	/** Called by a child dock whose dockables changed. */
	default void childDockChanged(Dock childDock) {
	}
}
