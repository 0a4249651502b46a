/*
 * The helper bound as jfx inside server-side scripts. It holds the server node taken from the
 * task's context. It can create a local application client that logs in to this same server with
 * given credentials, and it can fetch entity bases by name through a client's entities service.
 */
package com.elvovia.noah.server.console.script;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.LocalClientConfig;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.server.ApplicationServer;

public class ScriptingJfx {

	ApplicationServer server;
	
	public ScriptingJfx(NoahContext aContext) {
		// The context's node must be an ApplicationServer, or the cast throws ClassCastException.
		server = (ApplicationServer)aContext.getNode();
	}
	
	/**
	 * The client shares the server's home folder and debug mode and connects to it as a local
	 * server. The password array is passed through as given.
	 */
	public ApplicationClient createClient(String aUserName, char[] aPassword) throws Exception {
		LocalClientConfig tClientConfig = new LocalClientConfig(null);
		tClientConfig.setNodeDescription("Scripting");
		tClientConfig.setHomeFolder(server.getHomeFolder());
		tClientConfig.setLocalServer(server);
		tClientConfig.setUserName(aUserName);
		tClientConfig.setUserPassword(aPassword);
		tClientConfig.setInDebugMode(server.inDebugMode());
		
		return Noah.createApplicationClient(tClientConfig);	
	}
	
	/**
	 * Both lookups go through the given client's node and use Noah.JDBC_PROVIDER with the supplied
	 * name.
	 */
	public EntityBase getJfxEntityBase(ApplicationClient aClient, String aEntityBaseName) throws Exception {
		return aClient.getContext().getNode().getEntitiesService().<EntityBase>getEntityBase(Noah.JDBC_PROVIDER, aEntityBaseName);
	}
	
	public EntityBase getJdbcEntityBase(ApplicationClient aClient, String aEntityBaseName) throws Exception {
		return aClient.getContext().getNode().getEntitiesService().<EntityBase>getEntityBase(Noah.JDBC_PROVIDER, aEntityBaseName);
	}
}
