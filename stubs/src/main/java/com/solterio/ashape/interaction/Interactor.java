// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.interaction;

import java.awt.event.InputEvent;
import java.util.List;

/** Turns input events on something shown (the interacted object) into commands for its listeners. */
public abstract class Interactor {
	private final Object interacted;
	private final List<InteractionListener> listeners;

	protected Interactor(Object interacted, List<InteractionListener> listeners) {
		this.interacted = interacted;
		this.listeners = listeners;
	}

	public Object getInteracted() { return interacted; }

	public abstract void processEvent(InputEvent e);

	/** Tells the listeners of the command. */
	public void fire(String command, InputEvent e) {
		InteractionEvent ev = new InteractionEvent(this, () -> command, e);
		for (InteractionListener l : listeners.toArray(new InteractionListener[0]))
			l.interactionOccured(ev);
	}
}
