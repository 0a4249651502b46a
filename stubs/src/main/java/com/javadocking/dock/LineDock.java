/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A leaf dock laying out its dockables in a line, horizontal (orientation 0) or vertical (1), after a
 * dock header (a grip) from the component factory. Dockables get the horizontal or vertical docking
 * mode of the line. Other components added directly take part in the line as well.
 */
package com.javadocking.dock;

import com.javadocking.DockingManager;
import com.javadocking.component.DockHeader;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;
import com.javadocking.event.DockableEvent;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Keeps its dockables in a list alongside their contents, which follow the header added in the
 * constructor. Adding clamps the index, inserts the content before that of the dockable now at
 * that index (or at the end), updates the dockable and the parent, and fires the will-change event
 * first and the changed event last; removing mirrors this.
 */
public class LineDock extends JPanel implements LeafDock {
	private static final long serialVersionUID = 1L;
	private final List<Dockable> dockables = new ArrayList<>();
	private final LineLayout layout = new LineLayout(0, false);
	private final DockHeader header;
	private CompositeDock parentDock;
	private int horizontalDockingMode = DockingMode.TOOL_BAR_HORIZONTAL;
	private int verticalDockingMode = DockingMode.TOOL_BAR_VERTICAL;

	public LineDock() {
		setLayout(layout);
		header = DockingManager.getComponentFactory().createDockHeader(this, Position.LEFT);
		add((Component) header);
	}

	public void setOrientation(int orientation) {
		layout.orientation = orientation;
		header.setPosition(orientation == 0 ? Position.LEFT : Position.TOP);
		revalidate();
	}

	public void setHorizontalDockingMode(int mode) {
		horizontalDockingMode = mode;
	}

	public void setVerticalDockingMode(int mode) {
		verticalDockingMode = mode;
	}

	public int getDockingMode() {
		return layout.orientation == 0 ? horizontalDockingMode : verticalDockingMode;
	}

	public boolean addDockable(Dockable dockable, Position position) {
		int index = position.in(dockables.size());
		DockableEvent event = new DockableEvent(this, this, dockable);
		dockable.fireDockingWillChange(event);
		int at = index < dockables.size() ? getComponentZOrder(dockables.get(index).getContent()) : -1;
		dockables.add(index, dockable);
		dockable.setDock(this);
		dockable.setState(DockableState.NORMAL, this);
		dockable.setLastDockingMode(getDockingMode());
		add(dockable.getContent(), at);
		if (parentDock != null)
			parentDock.childDockChanged(this);
		revalidate();
		repaint();
		dockable.fireDockingChanged(event);
		return true;
	}

	public boolean removeDockable(Dockable dockable) {
		int index = DockingManager.indexOf(this, dockable);
		if (index < 0)
			return false;
		Dockable stored = dockables.get(index);
		DockableEvent event = new DockableEvent(this, null, stored);
		stored.fireDockingWillChange(event);
		dockables.remove(index);
		remove(stored.getContent());
		stored.setDock(null);
		if (parentDock != null)
			parentDock.childDockChanged(this);
		revalidate();
		repaint();
		stored.fireDockingChanged(event);
		return true;
	}

	public int getDockableCount() {
		return dockables.size();
	}

	public Dockable getDockable(int index) {
		return dockables.get(index);
	}

	public boolean isEmpty() {
		return dockables.isEmpty();
	}

	public CompositeDock getParentDock() {
		return parentDock;
	}

	public void setParentDock(CompositeDock parentDock) {
		this.parentDock = parentDock;
	}
}
