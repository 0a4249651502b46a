// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.interaction;

/** A command that an interaction carries; its value is the command string. */
public interface Command {
	Object getValue();
}
