package com.elvovia.noah.client;

import com.elvovia.noah.common.ApplicationNodeCustomConfig;

import java.net.URL;

/**
 * Configuration data for a client that talks to a server over HTTP. It is serializable because it
 * travels inside server tasks.
 */
public class RemoteClientConfig extends ApplicationClientConfig
{
	private static final long serialVersionUID = -2270316874907156470L;

	URL[] serverURLs;
	String proxyHost;
	int proxyPort;
	int connectionIdleTimeout;

	public RemoteClientConfig(ApplicationNodeCustomConfig config)
	{
		super(config);
	}

	public URL[] getServerURLs() {
		return serverURLs;
	}

	public void setServerURLs(URL[] serverURLs) {
		this.serverURLs = serverURLs;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * In milliseconds.
	 */
	public int getConnectionIdleTimeout() {
		return connectionIdleTimeout;
	}

	public void setConnectionIdleTimeout(int connectionIdleTimeout) {
		this.connectionIdleTimeout = connectionIdleTimeout;
	}
}
