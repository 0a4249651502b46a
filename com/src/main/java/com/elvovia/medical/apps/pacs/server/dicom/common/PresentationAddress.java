package com.elvovia.medical.apps.pacs.server.dicom.common;

import java.io.Serializable;

/**
 * The network address of a DICOM application entity: host name and TCP port.
 */
public class PresentationAddress implements Serializable {

	private static final long serialVersionUID = 2604452137356542830L;

	private final String hostname;
	private final int port;

	public PresentationAddress(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}
}
