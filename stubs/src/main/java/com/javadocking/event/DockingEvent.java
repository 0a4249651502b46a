/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A docking move, with the dock entered (null when leaving a dock).
 */
package com.javadocking.event;

import com.javadocking.dock.Dock;

import java.util.EventObject;

public class DockingEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient Dock destinationDock;

	public DockingEvent(Object source, Dock destinationDock) {
		super(source);
		this.destinationDock = destinationDock;
	}

	public Dock getDestinationDock() {
		return destinationDock;
	}
}
