/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Docks minimized dockables (their header dockables) at the bottom of a border dock.
 */
package com.javadocking.dock.docker;

import com.javadocking.dock.BorderDock;
import com.javadocking.dock.Position;
import com.javadocking.dockable.Dockable;

public class BorderDocker {
	private BorderDock borderDock;

	public void setBorderDock(BorderDock borderDock) {
		this.borderDock = borderDock;
	}

	public BorderDock getBorderDock() {
		return borderDock;
	}

	public boolean dock(Dockable dockable) {
		return borderDock != null && borderDock.addDockable(dockable, Position.BOTTOM);
	}

	public boolean undock(Dockable dockable) {
		return dockable.getDock() != null && dockable.getDock().removeDockable(dockable);
	}
}
