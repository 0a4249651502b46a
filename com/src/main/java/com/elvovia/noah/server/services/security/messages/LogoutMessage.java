/*
 * Asks a node to log a user out. Processing hands this message to the node's security service,
 * which must be a NoahSecurityService, and returns that service's reply.
 */
package com.elvovia.noah.server.services.security.messages;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.messages.NoahMessage;
import com.elvovia.noah.server.services.security.NoahSecurityService;

public final class LogoutMessage extends NoahMessage {
	private static final long serialVersionUID = 8935382744455398227L;
	private String userName;

	public LogoutMessage(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	@Override
	public NoahMessage process(NoahContext ctx) throws NoahException {
		// The cast throws ClassCastException if the node's security service is of another type.
		return ((NoahSecurityService) ctx.getNode().getSecurityService()).logout(this);
	}
}
