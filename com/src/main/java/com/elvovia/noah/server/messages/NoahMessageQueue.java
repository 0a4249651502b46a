/*
 * Declares an empty queue type that has only a no-argument constructor and no state.
 */
package com.elvovia.noah.server.messages;

public class NoahMessageQueue {

	public NoahMessageQueue() {
	}
}
