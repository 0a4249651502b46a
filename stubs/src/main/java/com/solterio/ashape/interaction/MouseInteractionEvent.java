// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.interaction;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/** A mouse event on an interactor; the key is MouseKeyInteractor.MOUSE_PRESS, MOUSE_RELEASE or MOUSE_CLICK. */
public class MouseInteractionEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int eventKey;
	private final transient MouseEvent originalEvent;

	public MouseInteractionEvent(MouseKeyInteractor source, int eventKey, MouseEvent originalEvent) {
		super(source);
		this.eventKey = eventKey;
		this.originalEvent = originalEvent;
	}

	public int getEventKey() { return eventKey; }
	public MouseKeyInteractor getMouseKeyInteractor() { return (MouseKeyInteractor) getSource(); }
	public MouseEvent getOriginalEvent() { return originalEvent; }
}
