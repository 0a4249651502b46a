/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Minimizes dockables to headers from the component factory, docked by a border docker. Clicking a
 * header restores its dockable.
 */
package com.javadocking.visualizer;

import com.javadocking.DockingManager;
import com.javadocking.dock.Position;
import com.javadocking.dock.docker.BorderDocker;
import com.javadocking.dockable.ButtonDockable;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Minimizing docks a header, named by the dockable ID plus ".minimized", through the border
 * docker; clicking it restores the dockable, and removal undocks it by that ID.
 */
public class DockingMinimizer implements Visualizer {
	private final BorderDocker docker;
	private final Map<String, ButtonDockable> headers = new HashMap<>();

	public DockingMinimizer(BorderDocker docker) {
		this.docker = docker;
	}

	public int getState() {
		return DockableState.MINIMIZED;
	}

	public boolean covers(Component dock) {
		return docker.getBorderDock() != null && docker.getBorderDock().isAncestorOf(dock);
	}

	public void visualizeDockable(Dockable dockable) {
		Component header = (Component) DockingManager.getComponentFactory().createMinimizeHeader(dockable,
				Position.BOTTOM);
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				DockingManager.changeState(dockable, DockableState.NORMAL);
			}
		});
		ButtonDockable headerDockable = new ButtonDockable(dockable.getID() + ".minimized", header);
		headers.put(dockable.getID(), headerDockable);
		docker.dock(headerDockable);
	}

	public void removeVisualizedDockable(Dockable dockable) {
		ButtonDockable header = headers.remove(dockable.getID());
		if (header != null)
			docker.undock(header);
	}
}
