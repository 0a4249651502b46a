/*
 * Gives client-side access to entity bases that live on a server: each lookup sends an
 * EntityBaseMessage through the client session and wraps the reply in a RemoteEntityBase. Each
 * base is cached in two maps, one keyed by "type.name" and one by "type.baseUID". A lookup by
 * either key fills both maps, so a later lookup by the other key needs no round trip. Creating
 * bases is not supported: those calls pass an UnsupportedOperationException to the session's
 * handler and return null. Start and stop do nothing, and no console is offered.
 */
package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.client.ClientSessionContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.remote.EntityBaseMessage;
import com.elvovia.noah.entities.remote.RemoteEntityBase;
import com.elvovia.noah.entities.spec.EntityBaseSpec;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.services.AbstractService;
import com.elvovia.noah.server.services.JServiceConsole;

import java.util.HashMap;

/**
 * RemoteEntitiesService serves as a client side access to a remote Entities Service
 * running in a server noah app.
 * 
 */
public class RemoteEntitiesService extends AbstractService implements
		NoahEntitiesService {
	ClientSessionContext clientSession;
	/**
	 * Keyed by type and name, e.g. type 3 and name "orders" give "3.orders"; it holds the same
	 * objects as entityBaseUIDs.
	 */
	HashMap<String, EntityBase> entityBases;
	/**
	 * Keyed by type and base UID, e.g. type 3 and UID 42 give "3.42".
	 */
	HashMap<String, EntityBase> entityBaseUIDs;
    int defaultTransTimeout;
	
	/**
	 * Server-side constructor: the timeout is copied from the local entities service, and
	 * clientSession stays null.
	 */
	public RemoteEntitiesService(ApplicationServer server, long exportUID) {
		super(server, exportUID);
		entityBases = new HashMap<String, EntityBase>();
		entityBaseUIDs = new HashMap<String, EntityBase>();
		EntitiesService entitiesService = server.getEntitiesService();
		defaultTransTimeout = entitiesService.getTransactionTimeout();
	}

	public RemoteEntitiesService(ClientSessionContext clientSession) {
		super(null, 0);
		this.clientSession = clientSession;
		entityBases = new HashMap<String, EntityBase>();
		entityBaseUIDs = new HashMap<String, EntityBase>();
		// Outside debug mode the timeout is 0; in debug mode it is Integer.MAX_VALUE.
		if(!clientSession.getNode().inDebugMode()) defaultTransTimeout = 0; else defaultTransTimeout = Integer.MAX_VALUE;
	}

	public NoahContext createEntitiesServiceContext() {
		throw new UnsupportedOperationException();
	}

	public void setTransactionTimeout(int seconds) {
		defaultTransTimeout = seconds;
	}

	public int getTransactionTimeout() {
		return defaultTransTimeout;
	}

	public EntityBase createEntityBase(EntityBaseSpec spec) throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch(Exception exc) { 
			clientSession.handleException(exc);
		}
		return null;
	}

	public EntityBase createHiddenEntityBase(EntityBaseSpec spec)
			throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch(Exception exc) { 
			clientSession.handleException(exc);
		}
		return null;
	}

	public EntityBase getEntityBase(int entityBaseType, String entityBaseName) throws NoahException {
		String key = entityBaseType + "." + entityBaseName;
		EntityBase eb = entityBases.get(key);
		if(eb == null) {
			EntityBaseMessage msgReq = EntityBaseMessage.msgGetEntityBase(entityBaseType, entityBaseName);
			EntityBaseMessage msgRet = (EntityBaseMessage) clientSession.sendMessage(msgReq);
			// The base UID comes from the reply, so the UID-keyed entry can only be added after
			// the request.
			eb = new RemoteEntityBase(entityBaseType, entityBaseName, msgRet.getBaseUID(), msgRet.getBackupProcessName(),msgRet.getRestoreProcessName());
			entityBases.put(key, eb);
			String key2 = entityBaseType + "." + msgRet.getBaseUID();
			entityBaseUIDs.put(key2, eb);
		}
		return eb;
	}

	public EntityBase getEntityBase(int entityBaseType, long baseUID) throws NoahException {
		// Type -1 or UID Long.MAX_VALUE returns null without sending a request or touching either
		// cache.
		if(entityBaseType == -1 || baseUID == Long.MAX_VALUE) return null;
		String key = entityBaseType + "." + baseUID;
		EntityBase eb = entityBaseUIDs.get(key);
		if(eb == null) {
			EntityBaseMessage msgReq = EntityBaseMessage.msgGetEntityBase(entityBaseType, baseUID);
			EntityBaseMessage msgRet = (EntityBaseMessage) clientSession.sendMessage(msgReq);
			eb = new RemoteEntityBase(entityBaseType, msgRet.getBaseName(), baseUID, msgRet.getBackupProcessName(),msgRet.getRestoreProcessName());
			String key2 = entityBaseType + "." + msgRet.getBaseName();
			entityBases.put(key2, eb);
			entityBaseUIDs.put(key, eb);
		}
		return eb;
	}

	/**
	 * Not cached: each call asks the server. On failure the exception is only logged and null is
	 * returned.
	 */
	public String[] getEntityBaseNames(int type) {
		String[] baseNames = null;
		try {
			EntityBaseMessage msgReq = EntityBaseMessage.msgGetEntityBaseNames(type);
			EntityBaseMessage msgRet = (EntityBaseMessage) clientSession.sendMessage(msgReq);
			baseNames = msgRet.getBaseNames();
		} catch(Exception exc) { 
			clientSession.logException(exc);
		}
		return baseNames;
	}

	public String getName() {
		return "Remote Entities";
	}

	public void start(ProgressReporter progressReporter) throws NoahException {
	}

	public void stop() throws NoahException {
	}

	public JServiceConsole createConsole(ServerConsole console) {
		return null;
	}
}
