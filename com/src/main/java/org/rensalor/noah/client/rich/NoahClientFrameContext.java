/*
 * Keeps one client frame's connection settings (server, proxy, idle timeout, locale, initial flag)
 * as a stored entity, plus transient Swing and client objects that exist only while the frame is
 * open. The stored fields feed upggrade, which copies them into the same-named class in the
 * com.elvovia package. Callers attach the transient objects through setters, and dispose closes
 * and releases them. setInitial checks the other stored contexts through the client service before
 * it sets the flag, and equals adds the connection fields to the superclass comparison.
 */
package org.rensalor.noah.client.rich;

import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.client.rich.JSwitchBar;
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

public class NoahClientFrameContext extends AbstractEntity implements ClientFrameContext
{
/*############################################################################*/
private static final long serialVersionUID = 6100968532658584971L;
/*############################################################################*/
String serverAddress;
int serverPort;
/**
 * Stays true for instances built with the two-argument constructor; only the no-argument
 * constructor sets it to false.
 */
boolean remote = true;
String proxyAddress;
int proxyPort;
int connectionIdleTimeoutSec = 10;
String name;
/**
 * Transient like the password, so credentials are never serialized with the settings; both are set
 * together only through setUserCredentials.
 */
transient String userName;
transient char[] userPassword;
String language;
String country;
boolean initial;



transient ApplicationClient client;
transient JToolBar toolBar;
transient JSwitchBar switchBar;	
transient JInfoViewContainer viewContainer;
transient ClientSpec spec;
/**
 * Can become null through setMenuSpecMap(null) or dispose, which is why getMenuSpecMap recreates
 * it on demand.
 */
transient HashMap<String,MenuItemSpec> menuSpecMap = new HashMap<String,MenuItemSpec>();
/*############################################################################*/
public NoahClientFrameContext() throws NoahException
{
	// Passes a null context and collection to the superclass, then marks the context local; the
	// timeout repeats the field default of 10 seconds.
	this(null,null);
	this.remote = false;
	this.connectionIdleTimeoutSec = 10;
}
public NoahClientFrameContext(NoahContext noahContext,EntityCollection collection) throws NoahException
{
	super(noahContext,collection);
}
/* Used for upgrading client context */
public ClientFrameContext upggrade() throws NoahException
{
	// Copies only the persistent settings, in the order of that constructor's parameters;
	// credentials and the attached client and UI objects are not carried over.
	return new com.elvovia.noah.client.rich.NoahClientFrameContext(
		name
		,remote
		,serverAddress
		,serverPort
		,proxyAddress
		,proxyPort
		,connectionIdleTimeoutSec
		,language
		,country
		,initial
		);		
}
/*############################################################################*/
public boolean isRemote()
{
	return remote;
}
/*############################################################################*/
public ApplicationClient getClient()
{
	return client;
}
public void setClient(ApplicationClient client)
{
	this.client = client;
}
public String getName()
{
	return name;
}
public void setName(String name)
{
	this.name = name;
}

public JSwitchBar getSwitchBar()
{
	return switchBar;
}
public void setSwitchBar(JSwitchBar switchBar)
{
	this.switchBar = switchBar;
}
public JInfoViewContainer getViewContainer()
{
	return viewContainer;
}
public void setViewContainer(JInfoViewContainer viewContainer)
{
	this.viewContainer = viewContainer;
}
public HashMap<String, MenuItemSpec> getMenuSpecMap()
{
	// After dispose the map is null, so a later call gets a fresh empty map rather than null.
	if(menuSpecMap == null)
		menuSpecMap = new HashMap<String, MenuItemSpec>();
	return menuSpecMap;
}
public void setMenuSpecMap(HashMap<String, MenuItemSpec> menuSpecMap)
{
	this.menuSpecMap = menuSpecMap;
}

public ClientSpec getSpec()
{
	return spec;
}
public void setSpec(ClientSpec spec)
{
	this.spec = spec;
}
public int getConnectionIdleTimeoutSec()
{
	return connectionIdleTimeoutSec;
}
public String getUserName()
{
	return userName;
}
public char[] getUserPassword()
{
	return userPassword;
}
public String getCountry()
{
	return this.country;
}
public String getLanguage()
{
	return this.language;
}
public Locale getLocale()
{
	Locale locale = null;
    // A locale is built only when both parts are set; for example language "de" with a null
    // country falls back to the JVM default locale, not to a language-only locale.
    if (language != null && country != null)
      locale = new Locale(language, country);
    if (locale == null)
      locale = Locale.getDefault();
    return locale;
}
public String getProxyAddress()
{
	return proxyAddress;
}
public int getProxyPort()
{
	return proxyPort;
}
public String getServerAddress()
{
	return serverAddress;
}
public int getServerPort()
{
	return serverPort;
}
public void setUserCredentials(String userName,char[] userPassword)
{
	this.userName = userName;
	// Stores the caller's array reference itself, so later changes the caller makes to that array
	// show up here.
	this.userPassword = userPassword;
}
public void setProxyAddress(String proxyAddress)
{
	this.proxyAddress = proxyAddress;
}
public void setProxyPort(int proxyPort)
{
	this.proxyPort = proxyPort;
}
public void setServerAddress(String serverAddress)
{
	this.serverAddress = serverAddress;
}
public void setServerPort(int serverPort)
{
	this.serverPort = serverPort;
}
public void setConnectionIdleTimeoutSec(int connectionIdleTimeoutSec)
{
	this.connectionIdleTimeoutSec = connectionIdleTimeoutSec;
}
public JToolBar getToolBar()
{
	return toolBar;
}
public void setToolBar(JToolBar toolBar)
{
	this.toolBar = toolBar;
}
public boolean isInitial()
{
	return initial;
}
/* Only one client frame context may be marked as initial */
public void setInitial(NoahContext noahContext,boolean initial) throws NoahException
{
	// Clearing the flag skips the check entirely; only setting it to true looks at the other
	// contexts.
	if(initial)
	{
		EntityFindSet set = noahContext.getNode().getClientService().getClientFrameContexts(noahContext).getEntities(noahContext,10);
		int size = set.getSize();
		// Positions run from 1 to size, the indexing getEntityAt is called with here.
		for(int ii = 1;ii <= size;ii++)
		{
			NoahClientFrameContext e = (NoahClientFrameContext)set.getEntityAt(noahContext,ii);
			// The UID comparison skips this entity, so re-marking an already initial context does
			// not report itself.
			if(e.getUID() != getUID())
			{
				// Another context already marked initial is reported with code CLI0015 and that
				// context's name.
				if(e.isInitial())
					noahContext.handleException("CLI0015",new String[]{e.getName()});			
			}
		}
	}
	this.initial = initial;
}



/*############################################################################*/
public boolean equals(Object o)
{
	// The connection fields are compared only once super.equals has accepted o; name, language,
	// country and remote take no part in equality.
	boolean out = super.equals(o);
	
	if(out)
	{
		NoahClientFrameContext other = (NoahClientFrameContext)o;
		if(!ObjectTools.safeEquals(serverAddress,other.serverAddress))
			out = false;
		else if(serverPort != other.serverPort)
			out = false;
		else if(!ObjectTools.safeEquals(proxyAddress,other.proxyAddress))
			out = false;
		else if(proxyPort != other.proxyPort)
			out = false;
		else if(connectionIdleTimeoutSec != other.connectionIdleTimeoutSec)
			out = false;	
		else if(initial != other.initial)
		out = false;
	}
	return out;
}
/*############################################################################*/
public String toString()
{
	return name;
}
/*############################################################################*/
public ApplicationServer dispose()
{
	ApplicationServer localServer = null;
	// Errors from the client are swallowed so the UI cleanup below still runs; the local server is
	// read before close so it can be returned even if close fails.
	try
	{
		if(client != null)
		{
			localServer = client.getLocalServer();
			client.close();
			client = null;
		}
	}
	catch(Exception ignore)
	{}
	
	this.toolBar = null;
	
	// Each UI part is disposed before its reference is dropped, and the null checks let dispose
	// run again on an already released context.
	if(this.switchBar != null)
	{
		this.switchBar.dispose();
		this.switchBar  = null;
	}
	if(this.viewContainer != null)
	{
		this.viewContainer.dispose();
		this.viewContainer  = null;
	}
	this.spec = null;
	if(this.menuSpecMap != null)
	{
		this.menuSpecMap.clear();
		this.menuSpecMap = null;
	}
	// Null when no client was attached or getLocalServer failed.
	return localServer;
}
/*############################################################################*/
}
