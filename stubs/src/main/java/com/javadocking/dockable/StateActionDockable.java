/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A dockable whose header actions change its state: one row per listed state other than the current
 * one, made by the state action factory and made again after each state change.
 */
package com.javadocking.dockable;

import com.javadocking.dockable.action.DockableStateActionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

public class StateActionDockable extends ActionDockable {
	private final DockableStateActionFactory factory;
	private final int[] states;
	private Action[][] stateActions;
	private int actionsState = -1;

	public StateActionDockable(Dockable delegate, DockableStateActionFactory factory, int[] states) {
		super(delegate, null);
		this.factory = factory;
		this.states = states;
	}

	public Action[][] getActions() {
		int state = getState();
		if (stateActions == null || actionsState != state) {
			List<Action[]> rows = new ArrayList<>();
			for (int s : states) {
				Action action = (s != state) ? factory.createDockableStateAction(this, s) : null;
				if (action != null)
					rows.add(new Action[] { action });
			}
			Action[][] own = super.getActions();
			if (own != null)
				rows.addAll(Arrays.asList(own));
			stateActions = rows.toArray(new Action[0][]);
			actionsState = state;
		}
		return stateActions;
	}
}
