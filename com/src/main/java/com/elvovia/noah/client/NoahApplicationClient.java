/*
 * Connects a client node to an application server, either remotely over HTTP through a
 * ClientSessionContext or in-process through a local ApplicationServer, and exposes the session's
 * services, serializers and logger. The constructor opens the logger first, then calls
 * reconfigure, which picks the remote or local setup path and ends with login; reconfigure may be
 * called again later to switch connections. Most service getters prefer the local server when one
 * is set and otherwise return the remote proxies built during remote setup. Connection state is
 * kept in one reused status object, and listeners are notified when it changes.
 */
package com.elvovia.noah.client;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.ApplicationNodeCustomConfig;
import com.elvovia.noah.common.NoahApplicationNode;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.common.log.Logger;
import com.elvovia.noah.common.log.NoahLogger;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.Service;
import com.elvovia.noah.server.services.client.ClientService;
import com.elvovia.noah.server.services.client.RemoteClientService;
import com.elvovia.noah.server.services.entities.EntitiesService;
import com.elvovia.noah.server.services.entities.NoahObjectSerializer;
import com.elvovia.noah.server.services.entities.ObjectSerializer;
import com.elvovia.noah.server.services.entities.RemoteEntitiesService;
import com.elvovia.noah.server.services.entities.RemoteObjectSerializer;
import com.elvovia.noah.server.services.process.ProcessService;
import com.elvovia.noah.server.services.process.RemoteProcessService;
import com.elvovia.noah.server.services.security.AbstractNoahLoginContext;
import com.elvovia.noah.server.services.security.NoahSecurityService;
import com.elvovia.noah.server.services.security.SecurityService;
import com.elvovia.noah.server.services.security.UserProfile;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.swing.SwingUtilities;

public class NoahApplicationClient extends NoahApplicationNode implements ApplicationClient {

	protected static final String LOGGER_CONTEXT = "client";
	
	ApplicationServer localServer; // if client works locally
	long uid;
	NoahContext ctx;
	Logger logger;
	
	EntitiesService entitiesService;
	ProcessService processService;
	ClientService clientService;
	ObjectSerializer objectSerializer;
	NoahObjectSerializer localObjectSerializer;
	int connectionIdleTimeout;

	NoahApplicationClientStatus status;
	ApplicationClientStatus lastStatus;

	public NoahApplicationClient(ApplicationClientConfig config) throws NoahException {
		super(config);
		String suffix = "";
		// Only the first server URL's host is used. Slashes, backslashes and dots become
		// underscores, so user "u" with host "h.x" logs as "u_h_x".
		if(config instanceof RemoteClientConfig) // each remote server gets its own log name
			suffix = ("_"+ ((RemoteClientConfig)config).getServerURLs()[0].getHost()).replace('/', '_').replace( '\\', '_').replace('.', '_');
		
		// The logger must exist before reconfigure runs, because configureLocal logs login
		// failures through it.
		logger = createLogger(config.getUserName()+suffix);
		logger.start();
		logger.registerSystemContext(LOGGER_CONTEXT);
		logger.logInfo(LOGGER_CONTEXT, "============================================================");
		logger.logInfo(LOGGER_CONTEXT, getNodeDescription()+" "+getNodeVersion());
		if(this.getNodeCopyright() != null)
			logger.logInfo(LOGGER_CONTEXT, getNodeCopyright());
		logger.logInfo(LOGGER_CONTEXT, "");

		status = new NoahApplicationClientStatus();
		lastStatus = null;

		// Must stay last: reconfigure needs the logger and status objects created above.
		reconfigure(config); // this will setup vital variabled like localServer, ctx, uid, serializers, etc... then login
	}
	
	public void reconfigure(ApplicationClientConfig config) throws NoahException {
		try {
			if(config instanceof RemoteClientConfig) 
				configureRemote((RemoteClientConfig) config);
			else // a local config
				configureLocal((LocalClientConfig) config);
		} 
		finally {
			// Runs in finally, so listeners hear about the new state even when setup or login
			// throws. Here it runs on the calling thread, not the Swing thread.
			fireStatusChangedEvent();
		}
	}
	
	protected void configureRemote(RemoteClientConfig config) throws NoahException {
		connectionIdleTimeout = config.getConnectionIdleTimeout();

		localServer = null;
		// The uid passed here is the previous session's value, or 0 on the first configuration. It
		// is replaced with the context's own UID on the next line.
		ctx = new ClientSessionContext(this, uid, config.getServerURLs(), config.getProxyHost(), config.getProxyPort(), config.getUserName(), config.getUserPassword());
		uid = ctx.getUID();

		entitiesService = new RemoteEntitiesService((ClientSessionContext) ctx);
		processService = new RemoteProcessService((ClientSessionContext) ctx);
		clientService = new RemoteClientService((ClientSessionContext) ctx);
		
		objectSerializer = new RemoteObjectSerializer((ClientSessionContext) ctx);		
		// Stops the serializer from any earlier configuration before replacing it, so a
		// reconfigure does not leave two running.
		if(localObjectSerializer != null)
			localObjectSerializer.stop();
		localObjectSerializer = new NoahObjectSerializer(this); 
		localObjectSerializer.start();

		((ClientSessionContext)ctx).login();
	}


	/**
	 * Only the entities service is stored here. The other service getters read from localServer
	 * directly whenever it is set.
	 */
	protected void configureLocal(LocalClientConfig config) throws NoahException {
		localServer = config.getLocalServer();
		try {
			AbstractNoahLoginContext context = Noah.createLoginContext(this, config.getUserName(), config.getUserPassword());
			context.login();

			ctx = context.getUser().getSessionContext(); 
			uid = ctx.getUID();
		}
		catch(Exception e) {
			// Any login failure is logged in full and rethrown as a NoahException carrying the
			// same message.
			LogMessage message = LogMessage.exceptionToLogMessage(e);
			logger.logError(LOGGER_CONTEXT, message.getFullDescription());
			throw new NoahException(message);
		}

		entitiesService = localServer.getEntitiesService();
	}
	
	protected Logger createLogger(String loggerName) {
		// Read-only configs get a logger with no file path. Otherwise the log file is named
		// loggerName inside the node's home folder.
		if(((ApplicationClientConfig) config).isReadOnly()) {
			return new NoahLogger(getNodeDescription(), null);
		}
		
		String fileName = loggerName;
		File homeFolder = getHomeFolder();
		File file = new File(homeFolder, fileName);
		return new NoahLogger(getNodeDescription(), file.getAbsolutePath());
	}

	@Override
	public int getConnectionIdleTimeout() {
		return connectionIdleTimeout;
	}

	/**
	 * Compares a fresh reading with the last snapshot. The notification is posted to the Swing
	 * event thread, and the snapshot is cloned because getStatus mutates one shared object on
	 * every call.
	 */
	public void updateStatus() {
		ApplicationClientStatus status = getStatus();
		if(!ObjectTools.safeEquals(lastStatus, status)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireStatusChangedEvent();
				}
			});
			lastStatus = status.clone(); 
		}
	}

	/**
	 * Resets the shared status, then fills it in. The session counts as connected when its UID is
	 * not Long.MAX_VALUE. Host, port and speed are filled in only for a connected client-side
	 * context that has a current server URL.
	 */
	public ApplicationClientStatus getStatus() {
		status.setConnected(false);
		status.setServerAddress("");
		status.setConnectionSpeed("");
		if(ctx != null) {
			status.setConnected(ctx.getUID() != Long.MAX_VALUE);
			if(ctx.isClientSide() && status.isConnected()) {
				URL currentServerURL = ((ClientSessionContext) ctx).getCurrentServerURL();
				if(currentServerURL != null) {
					status.setServerAddress(currentServerURL.getHost()+":"+currentServerURL.getPort());
					status.setConnectionSpeed(((ClientSessionContext) ctx).getConnectionSpeed());
				}
			}
		}
		return status;
	}

	/**
	 * Both HTTP helpers cast the context to ClientSessionContext, so they need a remote
	 * configuration.
	 */
	public Object perfomHttpGet(String path, HttpResponseHandler handler, int timeoutSecs) throws NoahException {
		return ((ClientSessionContext) ctx).perfomHttpGet(path, handler, timeoutSecs);
	}

	public Object perfomHttpPost(String path, InputStream stream, int length, HttpResponseHandler handler, int timeoutSecs) throws NoahException {
		return ((ClientSessionContext) ctx).perfomHttpPost(path, stream, length, handler, timeoutSecs);
	}

	public void close() {
		if(ctx != null) {
			try { 
				// A local session is ended by logging the user out of the local security service.
				// A remote one closes its context. Exceptions here are swallowed so shutdown
				// continues.
				if(localServer != null) {
					UserProfile user = ctx.getUser();
					((NoahSecurityService) localServer.getSecurityService()).logout(user);
				}
				else 
					ctx.close(); 
			} catch(Exception ee) {}
		}
		if(localObjectSerializer != null)
			localObjectSerializer.stop();
		
		logger.logInfo(LOGGER_CONTEXT, "Closed.");
		if(logger != null) 
			logger.stop();
	}
		
	@Override
	public NoahContext getContext() {
		// The error is wrapped in a RuntimeException so callers need no checked exception.
		if(ctx == null)
			throw new RuntimeException(new NoahException("CLI0002"));
		return ctx;
	}
	
	public final Logger getLogger() {
		return logger;
	}
	
	public ObjectSerializer getObjectSerializer() {
		if(localServer != null)
			return localServer.getObjectSerializer();
		return objectSerializer;
	}
		
	@Override
	public ObjectSerializer getLocalObjectSerializer() {
		if(localServer != null)
			return localServer.getObjectSerializer();
		return localObjectSerializer;
	}

	public void logException(Exception e) {
		LogMessage message = LogMessage.exceptionToLogMessage(e);
		getLogger().logError(LOGGER_CONTEXT, message.getFullDescription());
	}

	public EntitiesService getEntitiesService() {
		if(localServer != null)
			return localServer.getEntitiesService();
		return entitiesService;
	}
	
	public EntityBase getEntityBase(int clsId, String descr) throws NoahException {
		// Uses the stored field rather than getEntitiesService(). In local mode the field holds
		// the local server's service captured at configuration time.
		return entitiesService.getEntityBase(clsId, descr);
	}

	/**
	 * Remote clients have no security service here, and the generic getService below also returns
	 * null for them.
	 */
	public SecurityService getSecurityService() {
		if(localServer != null)
			return localServer.getSecurityService();
		return null;
	}

	public ClientService getClientService() {
		if(localServer != null)
			return localServer.getClientService();
		return clientService;
	}

	public ProcessService getProcessService() {
		if(localServer != null)
			return localServer.getProcessService();
		return processService;
	}

	/**
	 * Both spec lookups pass the current session context to whichever client service is active.
	 */
	public ClientSpec getClientSpec() throws NoahException {
		return getClientService().getClientSpec(ctx);
	}

	public InfoViewSpec getViewSpec(String name) throws NoahException {
		return getClientService().getViewSpec(ctx, name);
	}

	public Service getService(String serviceType) {
		if(localServer != null)
			return localServer.getService(serviceType);
		return null;
	}

	public double getPerformanceFactor() {
		return 1.0f;
	}

	@Override
	public ApplicationServer getLocalServer() {
		return localServer;
	}

	@Override
	public ApplicationNodeCustomConfig getCustomConfig() {
		return config.getCustomConfig();
	}
}
