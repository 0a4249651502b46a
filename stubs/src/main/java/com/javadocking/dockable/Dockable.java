/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A component that can be docked. States are the DockableState bits; docking modes the DockingMode bits.
 */
package com.javadocking.dockable;

import com.javadocking.dock.LeafDock;
import com.javadocking.event.DockableEvent;
import com.javadocking.event.DockingListener;

import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;

public interface Dockable {
	String getID();

	Component getContent();

	String getTitle();

	String getDescription();

	Icon getIcon();

	int getDockingModes();

	LeafDock getDock();

	void setDock(LeafDock dock);

	int getState();

	void setState(int state, Object visualizer);

	Object getVisualizer();

	int getPossibleStates();

	Action[][] getActions();

	boolean isWithHeader();

	int getLastDockingMode();

	void setLastDockingMode(int mode);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	void addDockingListener(DockingListener listener);

	void removeDockingListener(DockingListener listener);

	void fireDockingWillChange(DockableEvent event);

	void fireDockingChanged(DockableEvent event);
}
