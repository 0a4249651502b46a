package com.elvovia.noah.server;

import com.elvovia.noah.common.ApplicationNodeConfig;
import com.elvovia.noah.common.ApplicationNodeCustomConfig;
import com.elvovia.noah.entities.spec.EntityBaseSpec;

/**
 * Configuration data for a server node.
 */
public class ApplicationServerConfig extends ApplicationNodeConfig
{
	private static final long serialVersionUID = 514998782859291374L;

	/**
	 * Fields are package-private, so code in this package can set them directly. The setters do no
	 * range or null checks.
	 */
	int maxHttpThreads, maxProcessThreads;
	/**
	 * systemBaseSpec and the LDAP settings stay null until set. The LDAP values are passed
	 * unchanged to the security config.
	 */
	EntityBaseSpec systemBaseSpec;
	boolean localServer;
	int connectionIdleTimeout;
	boolean useShutdownHook;
	String ldapServerUrl;
	String ldapDomain;

	public ApplicationServerConfig(ApplicationNodeCustomConfig config)
	{
		super(config);

		// Defaults are up to 512 HTTP threads and 16 process threads. NoahApplicationServer reads
		// them only in its constructor, so changing them after the server is built has no effect.
		maxHttpThreads = 512;
		maxProcessThreads = 16;

		// A local server gets an unlimited user inactivity limit. After a failed start up it also
		// returns instead of calling System.exit.
		localServer = false;

		// 10000 ms, i.e. 10 seconds.
		connectionIdleTimeout = 10000;
		// On by default. After a successful start up, a JVM shutdown hook calls shutDown.
		useShutdownHook = true;
	}

	/**
	 * Returns max number of http threads.
	 *
	 * @return
	 */
	public int getMaxHttpThreads()
	{
		return maxHttpThreads;
	}

	/**
	 * Sets max number of http threads.
	 *
	 * @param maxHttpThreads
	 */
	public void setMaxHttpThreads(int maxHttpThreads)
	{
		this.maxHttpThreads = maxHttpThreads;
	}

	/**
	 * Returns max number of process threads.
	 *
	 * @return
	 */
	public int getMaxProcessThreads()
	{
		return maxProcessThreads;
	}

	/**
	 * Sets max number of process threads.
	 *
	 * @param maxProcessThreads
	 */
	public void setMaxProcessThreads(int maxProcessThreads)
	{
		this.maxProcessThreads = maxProcessThreads;
	}

	/**
	 * Returns flag indicating if this is a "local" server.
	 *
	 * @return
	 */
	public boolean isLocalServer()
	{
		return localServer;
	}

	/**
	 * Sets flag indicating if this is a "local" server.
	 *
	 * @param localServer
	 */
	public void setLocalServer(boolean localServer)
	{
		this.localServer = localServer;
	}

	/**
	 * Returns connection idle time out in milli-seconds.
	 *
	 * @return
	 */
	public int getConnectionIdleTimeout()
	{
		return this.connectionIdleTimeout;
	}

	/**
	 * Sets connection idle time out in milli-seconds.
	 *
	 * @param connectionIdleTimeout
	 */
	public void setConnectionIdleTimeout(int connectionIdleTimeout)
	{
		this.connectionIdleTimeout = connectionIdleTimeout;
	}

	/**
	 * Returns system base specification.
	 *
	 * @return
	 */
	public EntityBaseSpec getSystemBaseSpec()
	{
		return systemBaseSpec;
	}

	/**
	 * Sets system base specification.
	 *
	 * @param systemSpec
	 */
	public void setSystemBaseSpec(EntityBaseSpec systemSpec)
	{
		this.systemBaseSpec = systemSpec;
	}

	/**
	 * Returns flag indicating if Shut Down Hook will be used.
	 *
	 * @return
	 */
	public boolean useShutdownHook()
	{
		return useShutdownHook;
	}

	/**
	 * Sets flag indicating if Shut Down Hook will be used.
	 *
	 * @param useShutdownHook
	 */
	public void setUseShutdownHook(boolean useShutdownHook)
	{
		this.useShutdownHook = useShutdownHook;
	}

	/**
	 * Returns URL of LDAP server.
	 * @return
	 */
	public String getLdapServerUrl()
	{
		return ldapServerUrl;
	}

	/**
	 * Sets URL of LDAP server.
	 * @param ldapServerUrl
	 */
	public void setLdapServerUrl(String ldapServerUrl)
	{
		this.ldapServerUrl = ldapServerUrl;
	}

	/**
	 * Returns LDAP domain.
	 * @return
	 */
	public String getLdapDomain()
	{
		return ldapDomain;
	}

	/**
	 * Sets LDAP domain.
	 * @param ldapDomain
	 */
	public void setLdapDomain(String ldapDomain)
	{
		this.ldapDomain = ldapDomain;
	}
}
