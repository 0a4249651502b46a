/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Makes the Swing components of the docks: labels, icon buttons, headers, split and tabbed panes.
 * Headers must be components.
 */
package com.javadocking.component;

import com.javadocking.dock.LeafDock;
import com.javadocking.dockable.Dockable;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public interface SwComponentFactory {
	JLabel createJLabel();

	Component createIconButton(Action action);

	SelectableHeader createTabDockHeader(Dockable dockable, int position);

	DockHeader createDockHeader(LeafDock dock, int position);

	SelectableHeader createMinimizeHeader(Dockable dockable, int position);

	JSplitPane createJSplitPane();

	JTabbedPane createJTabbedPane();
}
