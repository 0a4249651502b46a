/*
 * Entity that stores one client connection profile: server and proxy endpoints, idle timeout,
 * locale parts, a display name and an initial flag. It also holds the runtime objects of the frame
 * built from that profile. The runtime objects and the user credentials are transient, so only the
 * profile settings take part in Java serialization. setInitial checks the other stored profiles
 * before a second one is marked initial. dispose tears down the runtime side and returns the
 * client's local server.
 */
package com.elvovia.noah.client.rich;

import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.rich.view.JInfoViewContainer;
import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.navigate.MenuItemSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.ApplicationServer;

import java.util.HashMap;
import java.util.Locale;

import javax.swing.JToolBar;

public class NoahClientFrameContext
 extends AbstractEntity
 implements ClientFrameContext {

	private static final long serialVersionUID = 6100968532658584971L;

	String					name;
	boolean					remote;
	String					serverAddress;
	int						serverPort;
	String					proxyAddress;
	int						proxyPort;
	int						connectionIdleTimeoutSec;
	/**
	 * The credentials are set only through setUserCredentials.
	 */
	transient String			userName;
	transient char				userPassword[];
	String					language;
	String					country;
	boolean					initial;
	transient ApplicationClient client;
	transient JToolBar			toolBar;
	transient JSwitchBar			switchBar;
	transient JInfoViewContainer	viewContainer;
	transient ClientSpec			spec;
	transient HashMap<String, MenuItemSpec> menuSpecMap;

	/**
	 * Local profile: calls the entity constructor with no context and collection, then sets remote
	 * back to false.
	 */
	public NoahClientFrameContext() throws NoahException {
		this((NoahContext) null, null);
		remote = false;
		connectionIdleTimeoutSec = 10;
	}

	public NoahClientFrameContext(NoahContext ctx,
	  EntityCollection collection) throws NoahException {
		super(ctx, collection);
		// A context built for an entity collection defaults to remote, with a 10 second idle
		// timeout.
		remote = true;
		connectionIdleTimeoutSec = 10;
		menuSpecMap = new HashMap<String, MenuItemSpec>();
	}

	/**
	 * Calls the superclass no-argument constructor implicitly and leaves menuSpecMap null, which
	 * getMenuSpecMap fills on demand.
	 */
	public NoahClientFrameContext(String name, boolean remote,
	  String serverAddress, int serverPort,
	  String proxyAddress, int proxyPort,
	  int connectionIdleTimeoutSec,
	  String language, String country,
	  boolean initial) {
		this.name = name;
		this.remote = remote;
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.proxyAddress = proxyAddress;
		this.proxyPort = proxyPort;
		this.connectionIdleTimeoutSec = connectionIdleTimeoutSec;
		this.language = language;
		this.country = country;
		this.initial = initial;
	}

	public boolean isRemote() {
		return remote;
	}
	
	public ApplicationClient getClient() {
		return client;
	}

	public void setClient(ApplicationClient client) {
		this.client = client;
	}

	public String getName() {
    	return name;
    }

	public void setName(String name) {
    	this.name = name;
    }

	public JSwitchBar getSwitchBar() {
    	return switchBar;
    }

	public void setSwitchBar(JSwitchBar switchBar) {
    	this.switchBar = switchBar;
    }

	public JInfoViewContainer getViewContainer() {
    	return viewContainer;
    }

	public void setViewContainer(JInfoViewContainer viewContainer) {
    	this.viewContainer = viewContainer;
    }

	public HashMap<String, MenuItemSpec> getMenuSpecMap() {
		// Created on demand because the field-setting constructor leaves the map null and the
		// field is transient.
		if ( menuSpecMap == null ) {
			menuSpecMap = new HashMap<String, MenuItemSpec>();
		}
		return menuSpecMap;
	}

	public void setMenuSpecMap(HashMap<String, MenuItemSpec> menuItemSpec) {
		this.menuSpecMap = menuItemSpec;
	}

	public ClientSpec getSpec() {
		return spec;
	}

	public void setSpec(ClientSpec spec) {
		this.spec = spec;
	}

	public int getConnectionIdleTimeoutSec() {
    	return connectionIdleTimeoutSec;
    }

	public String getUserName() {
    	return userName;
    }

	/**
	 * Returns the same array that was handed to setUserCredentials.
	 */
	public char[] getUserPassword() {
    	return userPassword;
    }

	public String getCountry() {
    	return country;
    }

	public String getLanguage() {
    	return language;
    }

	public Locale getLocale() {
		Locale locale = null;
		// Both parts are needed: language de with country CH gives de_CH, while a language with a
		// null country falls back to the JVM default locale.
		if ( language != null && country != null ) {
			locale = new Locale(language, country);
		}
		if ( locale == null ) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	public String getProxyAddress() {
    	return proxyAddress;
    }

	public int getProxyPort() {
    	return proxyPort;
    }

	public String getServerAddress() {
    	return serverAddress;
    }

	public int getServerPort() {
    	return serverPort;
    }

	public void setUserCredentials(String userName, char[] userPassword) {
		this.userName = userName;
		this.userPassword = userPassword;
	}

	public void setProxyAddress(String proxyAddress) {
    	this.proxyAddress = proxyAddress;
    }

	public void setProxyPort(int proxyPort) {
    	this.proxyPort = proxyPort;
    }

	public void setServerAddress(String serverAddress) {
    	this.serverAddress = serverAddress;
    }

	public void setServerPort(int serverPort) {
    	this.serverPort = serverPort;
    }

	public void setConnectionIdleTimeoutSec(int connectionIdleTimeoutSec) {
    	this.connectionIdleTimeoutSec = connectionIdleTimeoutSec;
    }

	public JToolBar getToolBar() {
    	return toolBar;
    }

	public void setToolBar(JToolBar toolBar) {
    	this.toolBar = toolBar;
    }
    
	public boolean isInitial() {
		return initial;
	}

	/**
	 * Only turning the flag on is checked; turning it off is not.
	 */
	public void setInitial(NoahContext ctx, boolean initial) throws NoahException {
		if ( initial ) {
			// Make sure no other ClientFrameContext is marked as initial
			EntityFindSet set = ctx.getNode().getClientService().
			  getClientFrameContexts(ctx).getEntities(ctx, 10);
			NoahClientFrameContext xctx;
			// The find set is indexed from 1 to its size. Each other profile already marked
			// initial is reported through handleException with code CLI0015 and its name, and the
			// flag is assigned only after the loop.
			for ( int recordIndex = 1, size = set.getSize(); recordIndex <= size; recordIndex++ ) {
				xctx = (NoahClientFrameContext) set.getEntityAt(ctx, recordIndex);
				if ( xctx.getUID() != this.getUID() && xctx.isInitial() ) {
					ctx.handleException("CLI0015", new String[] { xctx.getName() });
				}
			}
		}
		this.initial = initial;
	}
	
	/**
	 * Profiles that are equal under the entity comparison must also match on server, proxy, idle
	 * timeout and initial flag; name, remote, language and country are not compared.
	 */
	public boolean equals(Object obj) {
		boolean equals = super.equals(obj);
		if ( equals ) {
			NoahClientFrameContext xobj = (NoahClientFrameContext) obj;
			if ( !ObjectTools.safeEquals(serverAddress, xobj.serverAddress) ) {
				equals = false;
			} else if ( serverPort != xobj.serverPort ) {
				equals = false;
			} else if ( !ObjectTools.safeEquals(proxyAddress, xobj.proxyAddress) ) {
				equals = false;
			} else if ( proxyPort != xobj.proxyPort ) {
				equals = false;
			} else if ( connectionIdleTimeoutSec != xobj.connectionIdleTimeoutSec ) {
				equals = false;
			} else if ( initial != xobj.initial ) {
				equals = false;
			}
		}
		return equals;
	}
	
	/**
	 * Uses the profile name as display text, which is null when no name was set.
	 */
	public String toString() {
		return name;
	}

	/**
	 * Reads the local server before closing the client so the caller still gets it; returns null
	 * when there was no client.
	 */
	public ApplicationServer dispose() {
		ApplicationServer localServer = null;
		// A failure from getLocalServer or close is swallowed and leaves client set, but the rest
		// of the teardown still runs.
		try {
			if ( client != null ) {
				localServer = client.getLocalServer();
				
				client.close();
				client = null;
			}
		} catch ( Exception ex ) {
			// Ignore
		}
		toolBar = null;
		if ( switchBar != null ) {
			switchBar.dispose();
			switchBar = null;
		}
		if ( viewContainer != null ) {
			viewContainer.dispose();
			viewContainer = null;
		}
		spec = null;
		// The map is emptied before it is released, so any caller still holding it from
		// getMenuSpecMap sees an empty map.
		if ( menuSpecMap != null ) {
			menuSpecMap.clear();
			menuSpecMap = null;
		}
		return localServer;
	}

}
