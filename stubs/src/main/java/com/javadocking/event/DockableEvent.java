/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A docking move of one dockable.
 */
package com.javadocking.event;

import com.javadocking.dock.Dock;
import com.javadocking.dockable.Dockable;

public class DockableEvent extends DockingEvent {
	private static final long serialVersionUID = 1L;
	private final transient Dockable dockable;

	public DockableEvent(Object source, Dock destinationDock, Dockable dockable) {
		super(source, destinationDock);
		this.dockable = dockable;
	}

	public Dockable getDockable() {
		return dockable;
	}
}
