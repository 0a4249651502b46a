/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Listener told before and after a dockable moves into or out of a dock.
 */
package com.javadocking.event;

public interface DockingListener {
	void dockingWillChange(DockingEvent event);

	void dockingChanged(DockingEvent event);
}
