/*
 * Settings for one server connection as the client keeps them: whether it is remote or the initial
 * one, the attached ApplicationClient, user credentials, idle timeout, and proxy and server
 * endpoints. ClientFrameContextManager keys contexts by getName. It keeps any non-null
 * ApplicationServer that dispose returns as the embedded server.
 */
package com.elvovia.noah.client.rich;

import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.server.ApplicationServer;

public interface ClientFrameContext {
	
	public boolean isRemote();
	
	public boolean isInitial();
	
	public ApplicationClient getClient();
	
	public void setClient(ApplicationClient client);
	
	public void setUserCredentials(String user, char[] password);
	
	public String getUserName();
	
	public char[] getUserPassword();
	
	public String getName();
	
	public int getConnectionIdleTimeoutSec();

	public void setConnectionIdleTimeoutSec(int connectionIdleTimeoutSec);
	
	public String getProxyAddress();
	
	public void setProxyAddress(String proxyAddress);
	
	public int getProxyPort();
	
	public void setProxyPort(int proxyPort);
	
	public String getServerAddress();
	
	public void setServerAddress(String serverAddress);
	
	public int getServerPort();
	
	public void setServerPort(int serverPort);
	
	
	public ApplicationServer dispose();
}
