/*
 * Answers a ping by reading the node's description and version from the context's node on the
 * server and returning them in a new PongMessage.
 */
package com.elvovia.noah.server.messages;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public class PingMessage extends NoahMessage {

	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = -781593812843259258L;

	public PingMessage() {
	}

	@Override
	public NoahMessage process(NoahContext context) throws NoahException {
		String nodeName = context.getNode().getNodeDescription();
		String nodeVersion = context.getNode().getNodeVersion();

		return new PongMessage(nodeName, nodeVersion);
	}

}
