// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.interaction;

import java.util.EventListener;

public interface InteractionListener extends EventListener {
	void interactionOccured(InteractionEvent e);
}
