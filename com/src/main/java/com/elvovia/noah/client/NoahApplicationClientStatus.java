/*
 * Plain holder of a client's connection flag, server address and connection speed text, read and
 * written through getters and setters. clone makes a shallow field-by-field copy through
 * Object.clone, and equals compares the flag directly and both strings through
 * ObjectTools.safeEquals.
 */
package com.elvovia.noah.client;

import com.elvovia.noah.common.tools.ObjectTools;

/**
 * The status of a NoahApplicationClient. Two statuses are equal when all their values are, so a
 * clone can be compared with the status refilled later.
 */
public class NoahApplicationClientStatus implements ApplicationClientStatus
{
	boolean connected;
	String serverAddress;
	String connectionSpeed;

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getConnectionSpeed() {
		return connectionSpeed;
	}

	public void setConnectionSpeed(String connectionSpeed) {
		this.connectionSpeed = connectionSpeed;
	}

	public NoahApplicationClientStatus clone() {
		try {
			return (NoahApplicationClientStatus) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError("NoahApplicationClientStatus.clone()");
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof NoahApplicationClientStatus))
			return false;
		NoahApplicationClientStatus other = (NoahApplicationClientStatus) obj;
		return connected == other.connected && ObjectTools.safeEquals(serverAddress, other.serverAddress)
			&& ObjectTools.safeEquals(connectionSpeed, other.connectionSpeed);
	}

	/**
	 * Built from the flag and the server address only, leaving out the speed; statuses that are
	 * equal share both values, so their hashes still match. For example, a connected status with a
	 * null address hashes to 1.
	 */
	public int hashCode() {
		return (connected ? 1 : 0) + 31 * (serverAddress == null ? 0 : serverAddress.hashCode());
	}
}
