/*
 * Carries a node's name and version back as the reply to a PingMessage; both values are set at
 * construction and only read afterwards.
 */
package com.elvovia.noah.server.messages;

public class PongMessage extends NoahMessage {

	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = -7583611906290959737L;

	String serverName;
	String serverVersion;

	public PongMessage(String serverName, String serverVersion) {
		this.serverName = serverName;
		this.serverVersion = serverVersion;
	}

	public String getNodeName() {
		return this.serverName;
	}

	public String getNodeVersion() {
		return this.serverVersion;
	}
}
