/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Shows its root component, or instead one maximized dockable under its header. The root stays a
 * (hidden) child meanwhile. Maximizing another dockable restores the first.
 */
package com.javadocking.visualizer;

import com.javadocking.DockingManager;
import com.javadocking.component.SelectableHeader;
import com.javadocking.dock.Position;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;

/**
 * Card panel switching between the root and one maximized dockable under its selected header;
 * maximizing another restores the previous one first, and removal acts only for the maximized ID.
 */
public class SingleMaximizer extends JPanel implements Visualizer {
	private static final long serialVersionUID = 1L;
	private final Component root;
	private final JPanel maximizedPanel = new JPanel(new BorderLayout());
	private final CardLayout cards = new CardLayout();
	private transient Dockable maximized;

	public SingleMaximizer(Component root) {
		this.root = root;
		setLayout(cards);
		setOpaque(false);
		maximizedPanel.setOpaque(false);
		add(root, "root");
		add(maximizedPanel, "maximized");
	}

	public int getState() {
		return DockableState.MAXIMIZED;
	}

	public boolean covers(Component dock) {
		return dock == root || (root instanceof Container && ((Container) root).isAncestorOf(dock));
	}

	public void visualizeDockable(Dockable dockable) {
		if (maximized != null)
			DockingManager.changeState(maximized, DockableState.NORMAL);
		maximized = dockable;
		SelectableHeader header = DockingManager.getComponentFactory().createTabDockHeader(dockable, Position.TOP);
		header.setSelected(true);
		maximizedPanel.add((Component) header, BorderLayout.NORTH);
		maximizedPanel.add(dockable.getContent(), BorderLayout.CENTER);
		cards.show(this, "maximized");
		revalidate();
		repaint();
	}

	public void removeVisualizedDockable(Dockable dockable) {
		if (maximized == null || !maximized.getID().equals(dockable.getID()))
			return;
		maximized = null;
		maximizedPanel.removeAll();
		cards.show(this, "root");
		revalidate();
		repaint();
	}
}
