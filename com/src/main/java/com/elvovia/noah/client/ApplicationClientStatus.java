/*
 * Read-only view of a client's connection state, server address and speed, copyable via clone.
 */
package com.elvovia.noah.client;

/**
 * The client application status information
 * 
 */
public interface ApplicationClientStatus extends Cloneable
{

    public boolean isConnected();

    public String getServerAddress();

    public String getConnectionSpeed();

    public ApplicationClientStatus clone();
}
