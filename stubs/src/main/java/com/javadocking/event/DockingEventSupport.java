/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Keeps docking listeners and notifies them in the order they were added.
 */
package com.javadocking.event;

import java.util.ArrayList;
import java.util.List;

public class DockingEventSupport {
	private final List<DockingListener> listeners = new ArrayList<>();

	public void addDockingListener(DockingListener listener) {
		listeners.add(listener);
	}

	public void removeDockingListener(DockingListener listener) {
		listeners.remove(listener);
	}

	public void fireDockingWillChange(DockableEvent event) {
		for (DockingListener l : new ArrayList<>(listeners))
			l.dockingWillChange(event);
	}

	public void fireDockingChanged(DockableEvent event) {
		for (DockingListener l : new ArrayList<>(listeners))
			l.dockingChanged(event);
	}
}
