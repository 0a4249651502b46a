// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.interaction;

import java.awt.event.InputEvent;
import java.util.EventObject;

/** A command fired by an interactor, with the input event that caused it. */
public class InteractionEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient Command command;
	private final transient InputEvent sourceEvent;

	public InteractionEvent(Interactor source, Command command, InputEvent sourceEvent) {
		super(source);
		this.command = command;
		this.sourceEvent = sourceEvent;
	}

	public Command getCommand() { return command; }
	public Interactor getInteractor() { return (Interactor) getSource(); }
	public InputEvent getSourceEvent() { return sourceEvent; }
}
