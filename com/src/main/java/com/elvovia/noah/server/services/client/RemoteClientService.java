package com.elvovia.noah.server.services.client;

import com.elvovia.noah.client.ClientSessionContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.AbstractService;

public class RemoteClientService extends AbstractService implements ClientService {
	/**
	 * Receives the exceptions from unsupported operations; the query methods send through their
	 * context argument instead.
	 */
	ClientSessionContext clientSession;

	public RemoteClientService(ClientSessionContext clientSessionContext) {
		// No server and UID 0, matching what getServer and getUID return.
		super(null, 0);
		clientSession = clientSessionContext;
	}
	
	@Override
	public void registerClientSpec(NoahContext context, ClientSpec spec)
			throws NoahException {
	}
	
	@Override
	public ClientSpec getClientSpec(NoahContext context) throws NoahException {
		ClientServiceMessage msg = ClientServiceMessage.msgGetClientSpec();
		// The reply replaces the request; the cast throws ClassCastException if the context is not
		// a ClientSessionContext.
		msg = (ClientServiceMessage)((ClientSessionContext)context).sendMessage(msg);
		return msg.getClientSpec();
	}
	
	@Override
	public InfoViewSpec getViewSpec(NoahContext context, String name) throws NoahException {
		// Checks the local repository first and asks the server only when it has no spec of that
		// name, so a locally known view needs no round trip.
		InfoViewSpec result = ClientSpecRepository.getInstance().getViewSpec(name);
		if (result == null) {	
			ClientServiceMessage msg = ClientServiceMessage.msgGetViewSpec(name);
			msg = (ClientServiceMessage)((ClientSessionContext)context).sendMessage(msg);
			result = msg.getViewSpec();
		}
		return result;
	}
	
	@Override
	public String getName() {
		return "Client";
	}
	
	@Override
	public long getUID() {
		return 0;
	}
	
	@Override
	public void start(ProgressReporter prog) throws NoahException {
		try {
			// Throwing and catching at once routes the refusal through the session's error
			// handling; the method returns normally unless handleException throws.
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}
	
	@Override
	public void stop() throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}
	
	@Override
	public ApplicationServer getServer() {
		return null;
	}

	@Override
	public void addClientUpdateFiles(NoahContext context, String[] files) throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}

	@Override
	public void addClientUpdateDirectories(NoahContext context, String[] directories) throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}

	@Override
	public void setClientUpdateFiles(NoahContext context, String[] files) throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}

	@Override
	public void setClientUpdateDirectories(NoahContext context, String[] directories) throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}
	
	@Override
	public EntityCollection getImageHandlerMacros(NoahContext context) throws NoahException {
		// The collection is read from the reply using the caller's context.
		ClientServiceMessage msg = ClientServiceMessage.msgGetImageHandlerMacros();
		msg = (ClientServiceMessage)((ClientSessionContext)context).sendMessage(msg);
		return msg.getImageHandlerMacros(context);
	}
	
	@Override
	public EntityCollection getClientFrameContexts(NoahContext context) throws NoahException {
		ClientServiceMessage msg = ClientServiceMessage.msgGetClientFrameContexts();
		msg = (ClientServiceMessage)((ClientSessionContext)context).sendMessage(msg);
		return msg.getImageHandlerMacros(context);
	}
}
