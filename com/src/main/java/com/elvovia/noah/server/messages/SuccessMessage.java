package com.elvovia.noah.server.messages;

/**
 * Indicates successful processing
 */

public class SuccessMessage extends NoahMessage {

	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = 2460480795187468028L;

	public SuccessMessage() {
	}

}
