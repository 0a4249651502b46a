/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A composite dock laying out its child docks in a line, horizontal (orientation 0) or vertical (1);
 * with grid, all in cells of one size. Its child dock factory makes line docks for new dockables.
 */
package com.javadocking.dock;

import com.javadocking.dock.factory.DockFactory;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class CompositeLineDock extends JPanel implements CompositeDock {
	private static final long serialVersionUID = 1L;
	private final List<Dock> childDocks = new ArrayList<>();
	private final LineLayout layout;
	private final DockFactory childDockFactory;
	private final int horizontalDockingMode, verticalDockingMode;
	private CompositeDock parentDock;

	public CompositeLineDock(int orientation, boolean grid, DockFactory childDockFactory, int horizontalDockingMode,
			int verticalDockingMode) {
		layout = new LineLayout(orientation, grid);
		setLayout(layout);
		this.childDockFactory = childDockFactory;
		this.horizontalDockingMode = horizontalDockingMode;
		this.verticalDockingMode = verticalDockingMode;
	}

	public void addChildDock(Dock childDock, Position position) {
		int index = position.in(childDocks.size());
		childDocks.add(index, childDock);
		childDock.setParentDock(this);
		add((Component) childDock, index);
		revalidate();
		repaint();
	}

	public int getChildDockCount() {
		return childDocks.size();
	}

	public Dock getChildDock(int index) {
		return childDocks.get(index);
	}

	public DockFactory getChildDockFactory() {
		return childDockFactory;
	}

	/** The docking mode of the child line docks: horizontal or vertical, after the orientation. */
	public int getDockingMode() {
		return layout.orientation == 0 ? horizontalDockingMode : verticalDockingMode;
	}

	public boolean isEmpty() {
		for (Dock d : childDocks)
			if (!d.isEmpty())
				return false;
		return true;
	}

	public CompositeDock getParentDock() {
		return parentDock;
	}

	public void setParentDock(CompositeDock parentDock) {
		this.parentDock = parentDock;
	}
}
