/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A leaf dock showing its dockables as tabs of a tabbed pane from the component factory. Each tab holds
 * a panel whose first child is the content, and has a selectable header from the factory that is
 * selected while its tab is. A dockable added is selected.
 */
package com.javadocking.dock;

import com.javadocking.DockingManager;
import com.javadocking.component.SelectableHeader;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;
import com.javadocking.event.DockableEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Keeps its dockables in a list indexed like the tabs. Adding clamps the index, inserts a tab with
 * a factory header, selects it and updates each header's selected flag, as the change listener
 * does on every selection change; removing drops the list entry and the tab at one index. Both
 * notify the parent and fire the will-change event first and the changed event last.
 */
public class TabDock extends JPanel implements LeafDock {
	private static final long serialVersionUID = 1L;
	private final JTabbedPane tabbedPane;
	private final List<Dockable> dockables = new ArrayList<>();
	private CompositeDock parentDock;

	public TabDock() {
		super(new BorderLayout());
		setOpaque(false);
		tabbedPane = DockingManager.getComponentFactory().createJTabbedPane();
		tabbedPane.addChangeListener(e -> updateHeaders());
		add(tabbedPane, BorderLayout.CENTER);
	}

	public boolean addDockable(Dockable dockable, Position position) {
		int index = position.in(dockables.size());
		DockableEvent event = new DockableEvent(this, this, dockable);
		dockable.fireDockingWillChange(event);
		dockables.add(index, dockable);
		dockable.setDock(this);
		dockable.setState(DockableState.NORMAL, this);
		dockable.setLastDockingMode(DockingMode.TAB);
		JPanel page = new JPanel(new BorderLayout());
		page.setOpaque(false);
		page.add(dockable.getContent(), BorderLayout.CENTER);
		SelectableHeader header = DockingManager.getComponentFactory().createTabDockHeader(dockable, Position.TOP);
		tabbedPane.insertTab(dockable.getTitle(), null, page, dockable.getDescription(), index);
		tabbedPane.setTabComponentAt(index, (Component) header);
		tabbedPane.setSelectedIndex(index);
		updateHeaders();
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
		tabbedPane.removeTabAt(index);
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

	public void setSelectedDockable(Dockable dockable) {
		int index = DockingManager.indexOf(this, dockable);
		if (index >= 0)
			tabbedPane.setSelectedIndex(index);
	}

	public int getDockingMode() {
		return DockingMode.TAB;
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

	private void updateHeaders() {
		int selected = tabbedPane.getSelectedIndex();
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			Component header = tabbedPane.getTabComponentAt(i);
			if (header instanceof SelectableHeader)
				((SelectableHeader) header).setSelected(i == selected);
		}
	}
}
