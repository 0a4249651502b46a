/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A composite dock of two child docks, LEFT/RIGHT (or TOP/BOTTOM), in a split pane from the component
 * factory. A child dock without dockables is hidden; with one shown child, it fills the dock alone.
 */
package com.javadocking.dock;

import com.javadocking.DockingManager;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class SplitDock extends JPanel implements CompositeDock {
	private static final long serialVersionUID = 1L;
	private final Dock[] children = new Dock[2];
	private CompositeDock parentDock;
	private JSplitPane splitPane;
	private int orientation = JSplitPane.HORIZONTAL_SPLIT;
	private int dividerLocation = -1;

	public SplitDock() {
		super(new BorderLayout());
	}

	/** Position LEFT or TOP gives the first child, RIGHT or BOTTOM the second. */
	public void addChildDock(Dock childDock, Position position) {
		int p = position.getIndex();
		if (p == Position.TOP || p == Position.BOTTOM)
			orientation = JSplitPane.VERTICAL_SPLIT;
		children[(p == Position.RIGHT || p == Position.BOTTOM) ? 1 : 0] = childDock;
		childDock.setParentDock(this);
		childDockChanged(childDock);
	}

	public void setDividerLocation(int location) {
		dividerLocation = location;
		if (splitPane != null)
			splitPane.setDividerLocation(location);
	}

	public boolean isEmpty() {
		return (children[0] == null || children[0].isEmpty()) && (children[1] == null || children[1].isEmpty());
	}

	public CompositeDock getParentDock() {
		return parentDock;
	}

	public void setParentDock(CompositeDock parentDock) {
		this.parentDock = parentDock;
	}

	/** Shows the non-empty children, split when both are shown. */
	public void childDockChanged(Dock childDock) {
		Component a = shown(children[0]), b = shown(children[1]);
		Component only = (a != null && b != null) ? null : (a != null ? a : b);
		boolean split = a != null && b != null;
		boolean same = getComponentCount() == (split || only != null ? 1 : 0)
				&& (split ? getComponent(0) == splitPane && splitPane.getLeftComponent() == a
						&& splitPane.getRightComponent() == b : only == null || getComponent(0) == only);
		if (!same) {
			if (splitPane != null && splitPane.getParent() == this)
				dividerLocation = splitPane.getDividerLocation();
			removeAll();
			if (split) {
				if (splitPane == null)
					splitPane = DockingManager.getComponentFactory().createJSplitPane();
				splitPane.setOrientation(orientation);
				splitPane.setLeftComponent(a);
				splitPane.setRightComponent(b);
				if (dividerLocation >= 0)
					splitPane.setDividerLocation(dividerLocation);
				add(splitPane, BorderLayout.CENTER);
			} else if (only != null)
				add(only, BorderLayout.CENTER);
			revalidate();
			repaint();
		}
		if (parentDock != null)
			parentDock.childDockChanged(this);
	}

	private static Component shown(Dock dock) {
		return (dock == null || dock.isEmpty()) ? null : (Component) dock;
	}
}
