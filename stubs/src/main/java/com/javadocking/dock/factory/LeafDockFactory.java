/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Makes leaf docks: line docks for tool bar and minimize modes, else tab docks. This replacement has
 * no grid docks, so the grid flag changes nothing.
 */
package com.javadocking.dock.factory;

import com.javadocking.dock.Dock;
import com.javadocking.dock.DockingMode;
import com.javadocking.dock.TabDock;
import com.javadocking.dockable.Dockable;

public class LeafDockFactory implements DockFactory {
	private static final int LINE_MODES = DockingMode.TOOL_BAR_HORIZONTAL | DockingMode.TOOL_BAR_VERTICAL
			| DockingMode.MINIMIZE_HORIZONTAL | DockingMode.MINIMIZE_VERTICAL;

	public LeafDockFactory(boolean grid) {
	}

	public Dock createDock(Dockable dockable, int dockingMode) {
		return (dockingMode & LINE_MODES) != 0 ? new ToolBarDockFactory().createDock(dockable, dockingMode)
				: new TabDock();
	}
}
