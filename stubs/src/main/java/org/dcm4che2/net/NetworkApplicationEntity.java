/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: an application entity: AE title, role
 * (requestor, acceptor), PDU and DIMSE settings, transfer capabilities and the services that answer requests on its
 * associations.
 */
package org.dcm4che2.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.dcm4che2.net.service.DicomService;

public class NetworkApplicationEntity {
    private String aet;
    private boolean acceptor, initiator, installed = true, packPDV;
    private int maxPDULengthReceive = 16384, maxPDULengthSend = 16384, maxOpsInvoked = 1, dimseRspTimeout = 60000;
    private NetworkConnection[] conns = {};
    private TransferCapability[] tcs = {};
    private final ArrayList<DicomService> services = new ArrayList<DicomService>();

    public String getAETitle() {
        return aet;
    }

    public void setAETitle(String aet) {
        this.aet = aet;
    }

    public boolean isAssociationAcceptor() {
        return acceptor;
    }

    public void setAssociationAcceptor(boolean acceptor) {
        this.acceptor = acceptor;
    }

    public void setAssociationInitiator(boolean initiator) {
        this.initiator = initiator;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public int getMaxPDULengthReceive() {
        return maxPDULengthReceive;
    }

    public void setMaxPDULengthReceive(int len) {
        maxPDULengthReceive = len;
    }

    public int getMaxPDULengthSend() {
        return maxPDULengthSend;
    }

    public void setMaxPDULengthSend(int len) {
        maxPDULengthSend = len;
    }

    public void setMaxOpsInvoked(int maxOpsInvoked) {
        this.maxOpsInvoked = maxOpsInvoked;
    }

    public void setPackPDV(boolean packPDV) {
        this.packPDV = packPDV;
    }

    public int getDimseRspTimeout() {
        return dimseRspTimeout;
    }

    /** How long to wait for the next response; 0 waits for ever. */
    public void setDimseRspTimeout(int ms) {
        dimseRspTimeout = ms;
    }

    public void setNetworkConnection(NetworkConnection conn) {
        setNetworkConnection(new NetworkConnection[] { conn });
    }

    public void setNetworkConnection(NetworkConnection[] conns) {
        this.conns = conns.clone();
    }

    public TransferCapability[] getTransferCapability() {
        return tcs.clone();
    }

    public void setTransferCapability(TransferCapability[] tcs) {
        this.tcs = tcs.clone();
    }

    /** The transfer capability in this role for the SOP class, or one for "*". */
    TransferCapability findTransferCapability(String cuid, String role) {
        TransferCapability any = null;
        for (TransferCapability tc : tcs)
            if (role.equals(tc.getRole()) && cuid.equals(tc.getSopClass()))
                return tc;
            else if (role.equals(tc.getRole()) && "*".equals(tc.getSopClass()))
                any = tc;
        return any;
    }

    /** Registers a service for its SOP classes; several services may share a SOP class for different operations. */
    public synchronized void register(DicomService service) {
        services.add(service);
    }

    /** The first registered service of the type for one of the SOP classes (tried in order), or for "*". */
    synchronized <T> T serviceFor(Class<T> type, String... cuids) {
        for (String cuid : cuids)
            for (DicomService s : services)
                if (type.isInstance(s) && cuid != null && Arrays.asList(s.getSopClasses()).contains(cuid))
                    return type.cast(s);
        for (DicomService s : services)
            if (type.isInstance(s) && Arrays.asList(s.getSopClasses()).contains("*"))
                return type.cast(s);
        return null;
    }

    /** Opens an association to the remote AE, proposing one presentation context per transfer capability. */
    public Association connect(NetworkApplicationEntity remote, Executor executor)
            throws ConfigurationException, IOException, InterruptedException {
        if (!initiator || !installed)
            throw new ConfigurationException(aet + " is not an installed association initiator");
        if (remote.conns.length == 0 || remote.conns[0].getHostname() == null)
            throw new ConfigurationException("No network connection for " + remote.aet);
        if (tcs.length == 0 || tcs.length > 128)
            throw new ConfigurationException(tcs.length + " transfer capabilities for " + aet);
        NetworkConnection local = conns.length > 0 ? conns[0] : new NetworkConnection();
        return Association.request(local.connect(remote.conns[0]), local, this, remote.aet, executor);
    }
}
