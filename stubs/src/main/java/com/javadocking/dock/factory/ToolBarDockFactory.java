/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Makes line docks: vertical for a vertical docking mode, else horizontal, with tool bar (or for
 * minimize modes, minimize) docking modes.
 */
package com.javadocking.dock.factory;

import com.javadocking.dock.Dock;
import com.javadocking.dock.DockingMode;
import com.javadocking.dock.LineDock;
import com.javadocking.dockable.Dockable;

public class ToolBarDockFactory implements DockFactory {

	public Dock createDock(Dockable dockable, int dockingMode) {
		LineDock dock = new LineDock();
		boolean minimize = (dockingMode & (DockingMode.MINIMIZE_HORIZONTAL | DockingMode.MINIMIZE_VERTICAL)) != 0;
		dock.setOrientation(
				(dockingMode & (DockingMode.TOOL_BAR_VERTICAL | DockingMode.MINIMIZE_VERTICAL)) != 0 ? 1 : 0);
		dock.setHorizontalDockingMode(minimize ? DockingMode.MINIMIZE_HORIZONTAL : DockingMode.TOOL_BAR_HORIZONTAL);
		dock.setVerticalDockingMode(minimize ? DockingMode.MINIMIZE_VERTICAL : DockingMode.TOOL_BAR_VERTICAL);
		return dock;
	}
}
