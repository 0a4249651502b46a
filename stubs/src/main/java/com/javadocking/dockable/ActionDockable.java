/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A dockable wrapping another one and adding header actions. Everything else, the content, dock,
 * state and listeners included, belongs to the wrapped dockable.
 */
package com.javadocking.dockable;

import com.javadocking.dock.LeafDock;
import com.javadocking.event.DockableEvent;
import com.javadocking.event.DockingListener;

import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * getActions returns the actions passed in, or the wrapped dockable's actions when these are null;
 * each other member only forwards its call or result, so docking changes and events land on the
 * wrapped dockable.
 */
public class ActionDockable implements Dockable {
	private final Dockable delegate;
	private final Action[][] actions;

	public ActionDockable(Dockable delegate, Action[][] actions) {
		this.delegate = delegate;
		this.actions = actions;
	}

	public Action[][] getActions() {
		return actions != null ? actions : delegate.getActions();
	}

	public String getID() {
		return delegate.getID();
	}

	public Component getContent() {
		return delegate.getContent();
	}

	public String getTitle() {
		return delegate.getTitle();
	}

	public String getDescription() {
		return delegate.getDescription();
	}

	public Icon getIcon() {
		return delegate.getIcon();
	}

	public int getDockingModes() {
		return delegate.getDockingModes();
	}

	public LeafDock getDock() {
		return delegate.getDock();
	}

	public void setDock(LeafDock dock) {
		delegate.setDock(dock);
	}

	public int getState() {
		return delegate.getState();
	}

	public void setState(int state, Object visualizer) {
		delegate.setState(state, visualizer);
	}

	public Object getVisualizer() {
		return delegate.getVisualizer();
	}

	public int getPossibleStates() {
		return delegate.getPossibleStates();
	}

	public boolean isWithHeader() {
		return delegate.isWithHeader();
	}

	public int getLastDockingMode() {
		return delegate.getLastDockingMode();
	}

	public void setLastDockingMode(int mode) {
		delegate.setLastDockingMode(mode);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		delegate.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		delegate.removePropertyChangeListener(listener);
	}

	public void addDockingListener(DockingListener listener) {
		delegate.addDockingListener(listener);
	}

	public void removeDockingListener(DockingListener listener) {
		delegate.removeDockingListener(listener);
	}

	public void fireDockingWillChange(DockableEvent event) {
		delegate.fireDockingWillChange(event);
	}

	public void fireDockingChanged(DockableEvent event) {
		delegate.fireDockingChanged(event);
	}
}
