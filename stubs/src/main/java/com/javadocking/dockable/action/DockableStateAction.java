/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Action that puts its dockable into a new state (a DockableState bit) through the DockingManager.
 * It is enabled when the dockable may take that state.
 */
package com.javadocking.dockable.action;

import com.javadocking.DockingManager;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class DockableStateAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private final transient Dockable dockable;
	private final int newState;

	public DockableStateAction(Dockable dockable, int newState, String name, Icon icon) {
		super(name, icon);
		putValue(SHORT_DESCRIPTION, name);
		this.dockable = dockable;
		this.newState = newState;
		setEnabled((dockable.getPossibleStates() & newState) != 0);
	}

	public Dockable getDockable() {
		return dockable;
	}

	public int getNewState() {
		return newState;
	}

	public void actionPerformed(ActionEvent e) {
		DockingManager.changeState(dockable, newState);
	}
}
