/*
 * Fetches the client spec or a named view spec from the client service. A factory sets the action,
 * process runs on the server, stores the result in this message, clears the view name and returns
 * this message as the reply.
 */
package com.elvovia.noah.server.services.client;

import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.messages.NoahMessage;

public class ClientSpecMessage extends NoahMessage {

	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = 4572659270863020040L;

	static final int GET_CLIENT_SPEC = 1;
	static final int GET_VIEW_SPEC = 2;

	int action;
	String viewSpecName;
	ClientSpec spec;
	InfoViewSpec viewSpec;

	public static ClientSpecMessage msgGetClientSpec() {
		ClientSpecMessage message = new ClientSpecMessage();
		message.action = GET_CLIENT_SPEC;
		message.viewSpecName = null;
		message.spec = null;
		message.viewSpec = null;
		return message;
	}

	public static ClientSpecMessage msgGetViewSpec(String viewSpecName) {
		ClientSpecMessage message = new ClientSpecMessage();
		message.action = GET_VIEW_SPEC;
		message.viewSpecName = viewSpecName;
		message.spec = null;
		message.viewSpec = null;
		return message;
	}

	protected ClientSpecMessage() {
	}

	@Override
	public NoahMessage process(NoahContext context) throws NoahException {
		try {
			ClientService clients = context.getNode().getClientService();

			switch (this.action) {
				case GET_CLIENT_SPEC: {
					this.spec = clients.getClientSpec(context);
					break;
				}
				case GET_VIEW_SPEC: {
					this.viewSpec = clients.getViewSpec(context, this.viewSpecName);
					break;
				}
			}
		}
		catch (Exception e) {
			// If the context's handler returns instead of throwing, the reply still goes out with
			// the requested spec left null.
			context.handleException(e);
		}
		clearInput();
		return this;
	}

	protected void clearInput() {
		// Only the input is cleared; the results must stay set because this object is the reply.
		this.viewSpecName = null;
	}

	public ClientSpec getClientSpec() {
		return this.spec;
	}

	public InfoViewSpec getViewSpec() {
		return this.viewSpec;
	}
}
