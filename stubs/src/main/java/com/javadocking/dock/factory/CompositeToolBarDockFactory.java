/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Makes composite line docks whose children are tool bar line docks.
 */
package com.javadocking.dock.factory;

import com.javadocking.dock.CompositeLineDock;
import com.javadocking.dock.Dock;
import com.javadocking.dock.DockingMode;
import com.javadocking.dockable.Dockable;

public class CompositeToolBarDockFactory implements DockFactory {

	public Dock createDock(Dockable dockable, int dockingMode) {
		int orientation = (dockingMode & (DockingMode.TOOL_BAR_VERTICAL | DockingMode.MINIMIZE_VERTICAL)) != 0 ? 1 : 0;
		return new CompositeLineDock(orientation, false, new ToolBarDockFactory(), DockingMode.TOOL_BAR_HORIZONTAL,
				DockingMode.TOOL_BAR_VERTICAL);
	}
}
