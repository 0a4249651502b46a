/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: a device with its application entities and
 * network connections; it listens on its connections for the associations that its acceptor AEs answer.
 */
package org.dcm4che2.net;

import java.io.IOException;

public class Device {
    private final String deviceName;
    private String manufacturer, manufacturerModelName;
    private int associationReaperPeriod;
    private NetworkApplicationEntity[] aes = {};
    private NetworkConnection[] conns = {};

    public Device(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setManufacturerModelName(String name) {
        this.manufacturerModelName = name;
    }

    /** Kept for the configuration; response timeouts are checked while waiting for the responses. */
    public void setAssociationReaperPeriod(int ms) {
        this.associationReaperPeriod = ms;
    }

    public void setNetworkApplicationEntity(NetworkApplicationEntity ae) {
        aes = new NetworkApplicationEntity[] { ae };
    }

    public void setNetworkConnection(NetworkConnection conn) {
        conns = new NetworkConnection[] { conn };
    }

    /** The acceptor AE with this title, null when none. */
    NetworkApplicationEntity acceptorFor(String aet) {
        for (NetworkApplicationEntity ae : aes)
            if (ae.isAssociationAcceptor() && aet.equals(ae.getAETitle()))
                return ae;
        return null;
    }

    public void startListening(Executor executor) throws IOException {
        for (NetworkConnection c : conns)
            c.bind(this, executor);
    }

    public void stopListening() {
        for (NetworkConnection c : conns)
            c.unbind();
    }
}
