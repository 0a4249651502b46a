/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Holds the component factory, dock model, dragger and drag listener factories, and moves dockables
 * between the states NORMAL (in a leaf dock), CLOSED, MAXIMIZED, MINIMIZED and EXTERNALIZED (in a
 * visualizer of the dock model).
 */
package com.javadocking;

import com.javadocking.component.DefaultSwComponentFactory;
import com.javadocking.component.SwComponentFactory;
import com.javadocking.dock.LeafDock;
import com.javadocking.dock.Position;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;
import com.javadocking.drag.DragListenerFactory;
import com.javadocking.drag.DraggerFactory;
import com.javadocking.model.DockModel;
import com.javadocking.visualizer.Visualizer;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

public class DockingManager {
	private static SwComponentFactory componentFactory = new DefaultSwComponentFactory();
	private static DockModel dockModel;
	private static DraggerFactory draggerFactory;
	private static final DragListenerFactory dragListenerFactory = new DragListenerFactory();
	/** Where each dockable out of state NORMAL was last docked: its leaf dock and index. */
	private static final Map<Dockable, Object[]> homes = new HashMap<>();

	private DockingManager() {
	}

	public static SwComponentFactory getComponentFactory() {
		return componentFactory;
	}

	public static void setComponentFactory(SwComponentFactory factory) {
		componentFactory = factory;
	}

	public static DockModel getDockModel() {
		return dockModel;
	}

	public static void setDockModel(DockModel model) {
		dockModel = model;
	}

	public static DraggerFactory getDraggerFactory() {
		return draggerFactory;
	}

	public static void setDraggerFactory(DraggerFactory factory) {
		draggerFactory = factory;
	}

	public static DragListenerFactory getDockableDragListenerFactory() {
		return dragListenerFactory;
	}

	/** The index in the dock of the dockable, or of a dockable with its ID; -1 when absent. */
	public static int indexOf(LeafDock dock, Dockable dockable) {
		for (int i = 0; i < dock.getDockableCount(); i++) {
			Dockable d = dock.getDockable(i);
			if (d == dockable || d.getID().equals(dockable.getID()))
				return i;
		}
		return -1;
	}

	/**
	 * Takes the dockable out of its dock or visualizer and puts it into the new state: back into its
	 * last leaf dock (NORMAL), nowhere (CLOSED), or into the maximizer, minimizer or externalizer of
	 * the dock model that covers its last dock. False when the state is the current one, not possible,
	 * or has no place to go.
	 */
	public static boolean changeState(Dockable dockable, int newState) {
		int old = dockable.getState();
		if (old == newState || (dockable.getPossibleStates() & newState) == 0)
			return false;
		LeafDock dock = dockable.getDock();
		if (old == DockableState.NORMAL && dock != null)
			homes.put(dockable, new Object[] { dock, indexOf(dock, dockable) });
		Object[] home = homes.get(dockable);
		Visualizer target = null;
		if (newState == DockableState.NORMAL && home == null)
			return false;
		if (newState != DockableState.NORMAL && newState != DockableState.CLOSED
				&& (target = findVisualizer(newState, home == null ? null : (Component) home[0])) == null)
			return false;

		if (old == DockableState.NORMAL && dock != null)
			dock.removeDockable(dockable);
		else if (dockable.getVisualizer() instanceof Visualizer)
			((Visualizer) dockable.getVisualizer()).removeVisualizedDockable(dockable);

		if (newState == DockableState.NORMAL) {
			homes.remove(dockable);
			LeafDock homeDock = (LeafDock) home[0];
			homeDock.addDockable(dockable, new Position((Integer) home[1]));
		} else if (newState == DockableState.CLOSED) {
			homes.remove(dockable);
			dockable.setState(DockableState.CLOSED, null);
		} else {
			dockable.setState(newState, target);
			target.visualizeDockable(dockable);
		}
		return true;
	}

	private static Visualizer findVisualizer(int state, Component homeDock) {
		if (dockModel == null)
			return null;
		for (Object o : dockModel.getVisualizers())
			if (o instanceof Visualizer && ((Visualizer) o).getState() == state
					&& (homeDock == null || ((Visualizer) o).covers(homeDock)))
				return (Visualizer) o;
		return null;
	}
}
