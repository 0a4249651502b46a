/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Makes the action that puts a dockable into a given state.
 */
package com.javadocking.dockable.action;

import com.javadocking.dockable.Dockable;

public interface DockableStateActionFactory {
	DockableStateAction createDockableStateAction(Dockable dockable, int state);
}
