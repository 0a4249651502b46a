/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A composite dock with a center component and a child dock at each border: LEFT, RIGHT, TOP (3) and
 * BOTTOM (4). In mode 1 (tool bars) its border docks take tool bar docking modes, in mode 2
 * (minimized dockables) minimize modes, and a border dock left empty is taken away.
 */
package com.javadocking.dock;

import com.javadocking.dock.factory.DockFactory;
import com.javadocking.dockable.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class BorderDock extends JPanel implements CompositeDock {
	private static final long serialVersionUID = 1L;
	public static final int MODE_TOOL_BAR = 1;
	public static final int MODE_MINIMIZE_BAR = 2;
	private static final String[] PLACES = { BorderLayout.CENTER, BorderLayout.WEST, BorderLayout.EAST,
			BorderLayout.NORTH, BorderLayout.SOUTH };

	private final DockFactory childDockFactory;
	private final Dock[] docks = new Dock[5];
	private Component centerComponent;
	private CompositeDock parentDock;
	private int mode = MODE_TOOL_BAR;

	public BorderDock(DockFactory childDockFactory) {
		this(childDockFactory, null);
	}

	public BorderDock(DockFactory childDockFactory, Dock centerDock) {
		super(new BorderLayout());
		this.childDockFactory = childDockFactory;
		if (centerDock != null)
			setDock(centerDock, Position.CENTER);
	}

	public void setCenterComponent(Component component) {
		if (centerComponent != null)
			remove(centerComponent);
		if (docks[Position.CENTER] != component)
			docks[Position.CENTER] = null;
		centerComponent = component;
		if (component != null)
			add(component, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Puts the dock at the position (CENTER, LEFT, RIGHT, TOP or BOTTOM), replacing any there; null clears it. */
	public void setDock(Dock dock, int position) {
		if (docks[position] != null) {
			remove((Component) docks[position]);
			docks[position].setParentDock(null);
		}
		docks[position] = dock;
		if (position == Position.CENTER) {
			if (centerComponent != null)
				remove(centerComponent);
			centerComponent = (Component) dock;
		}
		if (dock != null) {
			dock.setParentDock(this);
			add((Component) dock, PLACES[position]);
		}
		revalidate();
		repaint();
	}

	/** The docking mode for a border dock at the position: horizontal at TOP and BOTTOM, after the mode. */
	public int getDockingMode(int position) {
		boolean horizontal = position == Position.TOP || position == Position.BOTTOM;
		if (mode == MODE_MINIMIZE_BAR)
			return horizontal ? DockingMode.MINIMIZE_HORIZONTAL : DockingMode.MINIMIZE_VERTICAL;
		return horizontal ? DockingMode.TOOL_BAR_HORIZONTAL : DockingMode.TOOL_BAR_VERTICAL;
	}

	/**
	 * Docks the dockable at the end of the border dock at the position, which the child dock factory
	 * makes when there is none yet.
	 */
	public boolean addDockable(Dockable dockable, int position) {
		int dockingMode = getDockingMode(position);
		Dock dock = docks[position];
		if (dock == null)
			setDock(dock = childDockFactory.createDock(dockable, dockingMode), position);
		if (dock instanceof CompositeLineDock) {
			CompositeLineDock line = (CompositeLineDock) dock;
			Dock child = line.getChildDockCount() > 0 ? line.getChildDock(line.getChildDockCount() - 1) : null;
			if (!(child instanceof LeafDock))
				line.addChildDock(child = line.getChildDockFactory().createDock(dockable, line.getDockingMode()),
						new Position(line.getChildDockCount()));
			dock = child;
		}
		if (!(dock instanceof LeafDock))
			return false;
		LeafDock leaf = (LeafDock) dock;
		return leaf.addDockable(dockable, new Position(leaf.getDockableCount()));
	}

	public void addChildDock(Dock childDock, Position position) {
		setDock(childDock, position.getIndex());
	}

	public void childDockChanged(Dock childDock) {
		if (mode == MODE_MINIMIZE_BAR && childDock.isEmpty())
			for (int p = 1; p < docks.length; p++)
				if (docks[p] == childDock)
					setDock(null, p);
	}

	public boolean isEmpty() {
		return false;
	}

	public CompositeDock getParentDock() {
		return parentDock;
	}

	public void setParentDock(CompositeDock parentDock) {
		this.parentDock = parentDock;
	}
}
