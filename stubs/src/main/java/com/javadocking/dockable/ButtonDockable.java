/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A dockable holding a button for a tool bar line.
 */
package com.javadocking.dockable;

import com.javadocking.dock.DockingMode;
import com.javadocking.dock.LeafDock;
import com.javadocking.event.DockableEvent;
import com.javadocking.event.DockingEventSupport;
import com.javadocking.event.DockingListener;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Starts CLOSED and uses its ID as its title, with no description, icon, actions or header. Docks
 * set its dock, state and last docking mode; of these, only setDock fires a property change, named
 * "dock", and docking events reach listeners through the event support.
 */
public class ButtonDockable implements Dockable {
	private final String id;
	private final Component content;
	private LeafDock dock;
	private int state = DockableState.CLOSED;
	private Object visualizer;
	private int lastDockingMode;
	private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
	private final DockingEventSupport dockingSupport = new DockingEventSupport();

	public ButtonDockable(String id, Component content) {
		this.id = id;
		this.content = content;
	}

	public String getID() {
		return id;
	}

	public Component getContent() {
		return content;
	}

	public String getTitle() {
		return id;
	}

	public String getDescription() {
		return null;
	}

	public Icon getIcon() {
		return null;
	}

	public int getDockingModes() {
		return DockingMode.TOOL_BAR_HORIZONTAL | DockingMode.TOOL_BAR_VERTICAL | DockingMode.MINIMIZE_HORIZONTAL
				| DockingMode.MINIMIZE_VERTICAL;
	}

	public LeafDock getDock() {
		return dock;
	}

	public void setDock(LeafDock dock) {
		LeafDock old = this.dock;
		this.dock = dock;
		propertySupport.firePropertyChange("dock", old, dock);
	}

	public int getState() {
		return state;
	}

	public void setState(int state, Object visualizer) {
		this.state = state;
		this.visualizer = visualizer;
	}

	public Object getVisualizer() {
		return visualizer;
	}

	public int getPossibleStates() {
		return DockableState.NORMAL | DockableState.CLOSED;
	}

	public Action[][] getActions() {
		return null;
	}

	public boolean isWithHeader() {
		return false;
	}

	public int getLastDockingMode() {
		return lastDockingMode;
	}

	public void setLastDockingMode(int mode) {
		lastDockingMode = mode;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener(listener);
	}

	public void addDockingListener(DockingListener listener) {
		dockingSupport.addDockingListener(listener);
	}

	public void removeDockingListener(DockingListener listener) {
		dockingSupport.removeDockingListener(listener);
	}

	public void fireDockingWillChange(DockableEvent event) {
		dockingSupport.fireDockingWillChange(event);
	}

	public void fireDockingChanged(DockableEvent event) {
		dockingSupport.fireDockingChanged(event);
	}
}
