package com.elvovia.noah.client;

import com.elvovia.noah.common.ApplicationNodeCustomConfig;
import com.elvovia.noah.server.ApplicationServer;

/**
 * The configuration object of the local client
 * 
 */
public class LocalClientConfig extends ApplicationClientConfig
{
    private static final long serialVersionUID = -6796175364959080401L;

    /**
     * public Constructor
     */
    public LocalClientConfig(ApplicationNodeCustomConfig cfg)
    {
	super(cfg);
    }

    ///
    /// The local server the client runs on
    ///
    ApplicationServer localServer;

    /**
     * Gets the local server
     */
    public ApplicationServer getLocalServer()
    {
	return localServer;
    }

    /**
     * Sets the local server
     */
    public void setLocalServer(ApplicationServer localServer)
    {
	this.localServer = localServer;
    }

}
