/*
 * Requests client data from the server's client service in one round trip. A static factory sets
 * the action and input. On the server, process dispatches on the action, stores the result in this
 * same message, clears the view name and returns itself, so the filled message is the reply whose
 * getters the client reads. Collections travel as an EntityCollectionRef that the getters resolve
 * with the caller's context.
 */
package com.elvovia.noah.server.services.client;

import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.server.messages.NoahMessage;

public class ClientServiceMessage extends NoahMessage {

	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = 4572659270863020040L;

	static final int GET_CLIENT_SPEC = 1;
	static final int GET_VIEW_SPEC = 2;
	static final int GET_IMAGE_HANDLER_MACROS = 3;
	static final int GET_CLIENT_FRAME_CONTEXTS = 4;

	/**
	 * Holds one of the four action codes above; any other value makes process return the message
	 * with no result set.
	 */
	int action;
	String viewSpecName;
	ClientSpec spec;
	InfoViewSpec viewSpec;
	EntityCollectionRef collectionRef;

	public static ClientServiceMessage msgGetClientSpec() {
		ClientServiceMessage message = new ClientServiceMessage();
		message.action = GET_CLIENT_SPEC;
		message.viewSpecName = null;
		message.spec = null;
		message.viewSpec = null;
		return message;
	}

	public static ClientServiceMessage msgGetViewSpec(String viewSpecName) {
		ClientServiceMessage message = new ClientServiceMessage();
		message.action = GET_VIEW_SPEC;
		message.viewSpecName = viewSpecName;
		message.spec = null;
		message.viewSpec = null;
		return message;
	}


	public static ClientServiceMessage msgGetImageHandlerMacros() {
		ClientServiceMessage message = new ClientServiceMessage();
		message.action = GET_IMAGE_HANDLER_MACROS;
		message.viewSpecName = null;
		message.spec = null;
		message.viewSpec = null;
		return message;
	}

	public static ClientServiceMessage msgGetClientFrameContexts() {
		ClientServiceMessage message = new ClientServiceMessage();
		message.action = GET_CLIENT_FRAME_CONTEXTS;
		message.viewSpecName = null;
		message.spec = null;
		message.viewSpec = null;
		return message;
	}


	protected ClientServiceMessage() {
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
				case GET_IMAGE_HANDLER_MACROS: {
					// getCollectionRef turns the collection into the reference kept in this
					// message; the collection itself is not stored here.
					this.collectionRef = clients.getImageHandlerMacros(context).getCollectionRef(context);
					break;
				}
				case GET_CLIENT_FRAME_CONTEXTS: {
					this.collectionRef = clients.getClientFrameContexts(context).getCollectionRef(context);
					break;
				}
			}
		}
		catch (Exception e) {
			// If the context's handler returns instead of throwing, the message is still returned
			// with its result fields unset.
			context.handleException(e);
		}
		clearInput();
		return this;
	}

	protected void clearInput() {
		this.viewSpecName = null;
	}

	public ClientSpec getClientSpec() {
		return this.spec;
	}

	public InfoViewSpec getViewSpec() {
		return this.viewSpec;
	}

	public EntityCollection getImageHandlerMacros(NoahContext context)throws NoahException {
		// Both collection getters resolve the same field, so each returns the collection of
		// whichever action the message was built with, or null when no reference was set.
		return  this.collectionRef !=	null ? this.collectionRef.get(context) : null;
	}

	public EntityCollection getClientFrameContexts(NoahContext context)throws NoahException {
		return  this.collectionRef !=	null ? this.collectionRef.get(context) : null;
	}
}
