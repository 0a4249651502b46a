/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: a DICOM association over TCP (PS3.8):
 * association establishment with presentation context negotiation, P-DATA-TF transfer of DIMSE messages, release and
 * abort; the DIMSE requests of the SCU side (PS3.7 9, 10) with their responses matched by message ID, and the dispatch
 * of received requests to the services registered on the local AE. One reader thread (run on the executor) reads all
 * PDUs; services are called on it.
 */
package org.dcm4che2.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomCodingException;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.service.CFindService;
import org.dcm4che2.net.service.CMoveSCP;
import org.dcm4che2.net.service.NActionSCP;
import org.dcm4che2.net.service.NCreateService;
import org.dcm4che2.net.service.NEventReportSCU;
import org.dcm4che2.net.service.StorageService;
import org.dcm4che2.net.service.VerificationService;

public class Association implements Runnable {
    static final Logger LOG = Logger.getLogger(Association.class.getName());
    private static final int AC = 2, RJ = 3, PDATA = 4, RELEASE_RQ = 5, RELEASE_RP = 6, ABORT = 7;
    private static final String[] NATIVE_TS = { UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian,
            UID.ExplicitVRBigEndian };

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final NetworkConnection conn;
    private final boolean requestor;
    private NetworkApplicationEntity ae;
    private AAssociate rq, ac;
    private final HashMap<Integer, AAssociate.PC> pcs = new HashMap<Integer, AAssociate.PC>();
    private final HashMap<Integer, DimseRSPHandler> rspHandlers = new HashMap<Integer, DimseRSPHandler>();
    private final HashMap<Integer, DimseRSP> cancelHandlers = new HashMap<Integer, DimseRSP>();
    private final Object writeLock = new Object();
    private int maxPDV, msgId;
    private volatile boolean closed;
    private int pduRemaining, pdvRemaining, pdvPcid, pdvMch;

    private Association(Socket socket, NetworkConnection conn, NetworkApplicationEntity ae, boolean requestor)
            throws IOException {
        this.socket = socket;
        this.conn = conn;
        this.ae = ae;
        this.requestor = requestor;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
        this.out = new BufferedOutputStream(socket.getOutputStream(), 65536);
    }

    // ------------------------------------------------------------------ establishment

    static Association request(Socket s, NetworkConnection conn, NetworkApplicationEntity ae, String calledAET,
            Executor executor) throws IOException {
        Association a = new Association(s, conn, ae, true);
        try {
            AAssociate rq = new AAssociate();
            rq.calledAET = calledAET;
            rq.callingAET = ae.getAETitle();
            rq.maxPDULength = ae.getMaxPDULengthReceive();
            int id = 1;
            for (TransferCapability tc : ae.getTransferCapability()) {
                rq.addPC(id, 0, tc.getSopClass(), tc.getTransferSyntax());
                id += 2;
            }
            a.rq = rq;
            a.writePDU(1, rq.encode(true));
            s.setSoTimeout(conn.getAcceptTimeout());
            int type = a.in.readUnsignedByte();
            a.in.readUnsignedByte();
            byte[] body = new byte[a.in.readInt()];
            a.in.readFully(body);
            s.setSoTimeout(0);
            if (type == RJ)
                throw new IOException("Association rejected by " + calledAET + ": result " + body[1] + ", source "
                        + body[2] + ", reason " + body[3]);
            if (type != AC)
                throw new IOException("Association with " + calledAET + " refused by PDU type " + type);
            a.ac = AAssociate.decode(body);
            a.establish(a.ac.maxPDULength);
        } catch (IOException | RuntimeException e) {
            a.closeSocket();
            throw e;
        }
        executor.execute(a);
        return a;
    }

    /** Answers an association request on an accepted socket, then reads its PDUs until it ends. */
    static void accept(Socket s, NetworkConnection conn, Device device) {
        Association a;
        try {
            a = new Association(s, conn, null, false);
            s.setSoTimeout(conn.getRequestTimeout());
            int type = a.in.readUnsignedByte();
            a.in.readUnsignedByte();
            byte[] body = new byte[a.in.readInt()];
            a.in.readFully(body);
            s.setSoTimeout(0);
            if (type != 1) {
                a.abort();
                return;
            }
            a.rq = AAssociate.decode(body);
            a.ae = device.acceptorFor(a.rq.calledAET);
            int source = 1, reason = a.ae == null ? 7
                    : !AAssociate.APPLICATION_CONTEXT.equals(a.rq.applicationContext) ? 2 : 0;
            if (reason == 0 && (a.rq.protocolVersion & 1) == 0)
                source = reason = 2;
            if (reason != 0) {
                a.writePDU(RJ, new byte[] { 0, 1, (byte) source, (byte) reason });
                LOG.info("Rejected association from " + a.rq.callingAET + " to " + a.rq.calledAET);
                a.closeSocketAfterDelay();
                return;
            }
            a.ac = negotiate(a.ae, a.rq);
            a.writePDU(AC, a.ac.encode(false));
            a.establish(a.rq.maxPDULength);
        } catch (IOException | RuntimeException e) {
            LOG.warning("Association request failed: " + e);
            try {
                s.close();
            } catch (IOException ignore) {
            }
            return;
        }
        a.run();
    }

    private static AAssociate negotiate(NetworkApplicationEntity ae, AAssociate rq) {
        AAssociate ac = new AAssociate();
        ac.calledAET = rq.calledAET;
        ac.callingAET = rq.callingAET;
        ac.maxPDULength = ae.getMaxPDULengthReceive();
        ac.async = rq.async;
        for (AAssociate.PC p : rq.pcs.values()) {
            TransferCapability tc = p.abstractSyntax == null ? null
                    : ae.findTransferCapability(p.abstractSyntax, TransferCapability.SCP);
            String ts = null;
            if (tc != null)
                for (String t : tc.getTransferSyntax())
                    if (ts == null && ("*".equals(t) ? !p.ts.isEmpty() : p.ts.contains(t)))
                        ts = "*".equals(t) ? p.ts.get(0) : t;
            int result = tc == null ? 3 : ts == null ? 4 : 0;
            ac.addPC(p.id, result, null, ts != null ? ts : p.ts.isEmpty() ? UID.ImplicitVRLittleEndian : p.ts.get(0));
        }
        for (String cuid : rq.roles.keySet())
            ac.roles.put(cuid, new int[] { rq.roles.get(cuid)[0], 0 });
        return ac;
    }

    private void establish(int peerMaxPDU) {
        for (AAssociate.PC p : ac.pcs.values()) {
            AAssociate.PC r = rq.pcs.get(p.id);
            if (p.result == 0 && r != null && !p.ts.isEmpty())
                pcs.put(p.id, new AAssociate().addPC(p.id, 0, r.abstractSyntax, p.ts.get(0)));
        }
        int send = ae.getMaxPDULengthSend() > 0 ? ae.getMaxPDULengthSend() : 16384;
        maxPDV = (peerMaxPDU > 0 ? Math.min(peerMaxPDU, send) : send) - 6;
        LOG.fine("Association " + this + " established");
    }

    // ------------------------------------------------------------------ accessors

    public String getCallingAET() {
        return rq.callingAET;
    }

    /** The transfer syntaxes accepted for the SOP class, as requestor (SCU). */
    public TransferCapability getTransferCapabilityAsSCU(String cuid) {
        return accepted(cuid, TransferCapability.SCU);
    }

    /** The transfer syntaxes accepted for the SOP class, as acceptor (SCP). */
    public TransferCapability getTransferCapabilityAsSCP(String cuid) {
        return accepted(cuid, TransferCapability.SCP);
    }

    private TransferCapability accepted(String cuid, String role) {
        LinkedHashSet<String> ts = new LinkedHashSet<String>();
        for (AAssociate.PC p : pcs.values())
            if (p.abstractSyntax.equals(cuid))
                ts.add(p.ts.get(0));
        return ts.isEmpty() ? null : new TransferCapability(cuid, ts.toArray(new String[0]), role);
    }

    private AAssociate.PC pcFor(String asuid, String tsuid) throws IOException {
        for (AAssociate.PC p : pcs.values())
            if (p.abstractSyntax.equals(asuid) && (tsuid == null || p.ts.get(0).equals(tsuid)))
                return p;
        throw new IOException("No presentation context accepted for " + asuid + (tsuid != null ? ", " + tsuid : ""));
    }

    @Override
    public String toString() {
        return (rq != null ? rq.callingAET + (requestor ? "->" : "<-") + rq.calledAET : "?") + "@"
                + socket.getRemoteSocketAddress();
    }

    // ------------------------------------------------------------------ SCU side

    private int nextMessageID() {
        synchronized (rspHandlers) {
            msgId = (msgId % 0xFFFF) + 1;
            return msgId;
        }
    }

    private void invoke(String asuid, String tsuid, DicomObject cmd, DataWriter data, DimseRSPHandler h)
            throws IOException {
        AAssociate.PC pc = pcFor(asuid, tsuid);
        h.pcid = pc.id;
        h.msgId = cmd.getInt(Tag.MessageID);
        synchronized (rspHandlers) {
            if (closed)
                throw new IOException("Association " + this + " is closed");
            rspHandlers.put(h.msgId, h);
        }
        try {
            writeMessage(pc.id, cmd, data, pc.ts.get(0));
        } catch (IOException e) {
            synchronized (rspHandlers) {
                rspHandlers.remove(h.msgId);
            }
            throw e;
        }
    }

    private static DataWriter writerOf(final DicomObject ds) {
        return ds == null ? null : new DataWriter() {
            public void writeTo(PDVOutputStream out, String tsuid) throws IOException {
                new DicomOutputStream(out).writeDataset(ds, TransferSyntax.valueOf(tsuid));
            }
        };
    }

    private FutureDimseRSP future(int autoCancel) {
        return new FutureDimseRSP(ae.getDimseRspTimeout(), autoCancel);
    }

    public void cstore(String asuid, String cuid, String iuid, int priority, DataWriter data, String tsuid,
            DimseRSPHandler handler) throws IOException, InterruptedException {
        cstore(asuid, cuid, iuid, priority, data, tsuid, null, -1, handler);
    }

    public void cstore(String asuid, String cuid, String iuid, int priority, DataWriter data, String tsuid,
            String moveOriginatorAET, int moveOriginatorMsgId, DimseRSPHandler handler)
            throws IOException, InterruptedException {
        DicomObject cmd = CommandUtils.mkRQ(CommandUtils.C_STORE_RQ, nextMessageID(), cuid, iuid, false);
        cmd.putInt(Tag.Priority, VR.US, priority);
        if (moveOriginatorAET != null) {
            cmd.putString(Tag.MoveOriginatorApplicationEntityTitle, VR.AE, moveOriginatorAET);
            cmd.putInt(Tag.MoveOriginatorMessageID, VR.US, moveOriginatorMsgId);
        }
        invoke(asuid, tsuid, cmd, data, handler);
    }

    /** C-FIND; a C-CANCEL-RQ follows the autoCancel-th pending response (Integer.MAX_VALUE: never). */
    public DimseRSP cfind(String cuid, int priority, DicomObject keys, String tsuid, int autoCancel)
            throws IOException, InterruptedException {
        DicomObject cmd = CommandUtils.mkRQ(CommandUtils.C_FIND_RQ, nextMessageID(), cuid, null, false);
        cmd.putInt(Tag.Priority, VR.US, priority);
        FutureDimseRSP rsp = future(autoCancel);
        invoke(cuid, tsuid, cmd, writerOf(keys), rsp);
        return rsp;
    }

    public void cmove(String cuid, int priority, DicomObject keys, String tsuid, String moveDestination,
            DimseRSPHandler handler) throws IOException, InterruptedException {
        DicomObject cmd = CommandUtils.mkRQ(CommandUtils.C_MOVE_RQ, nextMessageID(), cuid, null, false);
        cmd.putInt(Tag.Priority, VR.US, priority);
        cmd.putString(Tag.MoveDestination, VR.AE, moveDestination);
        invoke(cuid, tsuid, cmd, writerOf(keys), handler);
    }

    public DimseRSP cmove(String cuid, int priority, DicomObject keys, String tsuid, String moveDestination)
            throws IOException, InterruptedException {
        FutureDimseRSP rsp = future(0);
        cmove(cuid, priority, keys, tsuid, moveDestination, rsp);
        return rsp;
    }

    /** N-CREATE; without iuid the SCP assigns the instance UID and returns it in (0000,1000). */
    public void ncreate(String asuid, String cuid, String iuid, DicomObject attrs, String tsuid,
            DimseRSPHandler handler) throws IOException, InterruptedException {
        invoke(asuid, tsuid, CommandUtils.mkRQ(CommandUtils.N_CREATE_RQ, nextMessageID(), cuid, iuid, false),
                writerOf(attrs), handler);
    }

    public DimseRSP nset(String asuid, String cuid, String iuid, DicomObject attrs, String tsuid)
            throws IOException, InterruptedException {
        FutureDimseRSP rsp = future(0);
        invoke(asuid, tsuid, CommandUtils.mkRQ(CommandUtils.N_SET_RQ, nextMessageID(), cuid, iuid, true),
                writerOf(attrs), rsp);
        return rsp;
    }

    public void naction(String asuid, String cuid, String iuid, int actionTypeId, DicomObject attrs, String tsuid,
            DimseRSPHandler handler) throws IOException, InterruptedException {
        DicomObject cmd = CommandUtils.mkRQ(CommandUtils.N_ACTION_RQ, nextMessageID(), cuid, iuid, true);
        cmd.putInt(Tag.ActionTypeID, VR.US, actionTypeId);
        invoke(asuid, tsuid, cmd, writerOf(attrs), handler);
    }

    /** Sends a C-CANCEL-RQ for the request that the handler waits on. */
    void cancel(DimseRSPHandler h) throws IOException {
        DicomObject cmd = CommandUtils.mkRQ(CommandUtils.C_CANCEL_RQ, 0, null, null, false);
        cmd.remove(Tag.MessageID);
        cmd.putInt(Tag.MessageIDBeingRespondedTo, VR.US, h.msgId);
        writeMessage(h.pcid, cmd, null, null);
    }

    /** Waits until every request sent has had its final response, or the association has ended. */
    public void waitForDimseRSP() throws InterruptedException {
        int timeout = ae.getDimseRspTimeout();
        synchronized (rspHandlers) {
            while (!rspHandlers.isEmpty() && !closed) {
                long t0 = System.currentTimeMillis();
                rspHandlers.wait(timeout);
                if (timeout > 0 && System.currentTimeMillis() - t0 >= timeout && !rspHandlers.isEmpty()) {
                    LOG.warning("No DIMSE response within " + timeout + " ms on " + this + " - abort");
                    abort();
                }
            }
        }
    }

    // ------------------------------------------------------------------ SCP side

    public void writeDimseRSP(int pcid, DicomObject cmd) throws IOException {
        writeDimseRSP(pcid, cmd, null);
    }

    public void writeDimseRSP(int pcid, DicomObject cmd, DicomObject data) throws IOException {
        AAssociate.PC pc = pcs.get(pcid);
        if (pc == null)
            throw new IOException("No presentation context " + pcid);
        if (!CommandUtils.isPending(cmd))
            synchronized (cancelHandlers) {
                cancelHandlers.remove(cmd.getInt(Tag.MessageIDBeingRespondedTo));
            }
        writeMessage(pcid, cmd, writerOf(data), pc.ts.get(0));
    }

    /** A C-CANCEL-RQ for the request cmd will call rsp.cancel until the final response is written. */
    public void registerCancelRQHandler(DicomObject cmd, DimseRSP rsp) {
        synchronized (cancelHandlers) {
            cancelHandlers.put(cmd.getInt(Tag.MessageID), rsp);
        }
    }

    private void onRequest(int pcid, AAssociate.PC pc, int field, DicomObject cmd, PDVInputStream data)
            throws IOException {
        String cuid = cmd.getString(Tag.AffectedSOPClassUID, cmd.getString(Tag.RequestedSOPClassUID));
        String as = pc.abstractSyntax;
        try {
            if (field == CommandUtils.C_STORE_RQ && ae.serviceFor(StorageService.class, as, cuid) != null) {
                ae.serviceFor(StorageService.class, as, cuid).cstore(this, pcid, cmd, data, pc.ts.get(0));
                return;
            }
            if (field == CommandUtils.C_ECHO_RQ && ae.serviceFor(VerificationService.class, as, cuid) != null) {
                ae.serviceFor(VerificationService.class, as, cuid).cecho(this, pcid, cmd);
                return;
            }
            DicomObject ds = data != null ? data.readDataset() : null;
            if (field == CommandUtils.C_FIND_RQ && ae.serviceFor(CFindService.class, as, cuid) != null)
                ae.serviceFor(CFindService.class, as, cuid).cfind(this, pcid, cmd, ds);
            else if (field == CommandUtils.C_MOVE_RQ && ae.serviceFor(CMoveSCP.class, as, cuid) != null)
                ae.serviceFor(CMoveSCP.class, as, cuid).cmove(this, pcid, cmd, ds);
            else if (field == CommandUtils.N_CREATE_RQ && ae.serviceFor(NCreateService.class, as, cuid) != null)
                ae.serviceFor(NCreateService.class, as, cuid).ncreate(this, pcid, cmd, ds);
            else if (field == CommandUtils.N_ACTION_RQ && ae.serviceFor(NActionSCP.class, as, cuid) != null)
                ae.serviceFor(NActionSCP.class, as, cuid).naction(this, pcid, cmd, ds);
            else if (field == CommandUtils.N_EVENT_REPORT_RQ && ae.serviceFor(NEventReportSCU.class, as, cuid) != null)
                ae.serviceFor(NEventReportSCU.class, as, cuid).neventReport(this, pcid, cmd, ds);
            else
                writeDimseRSP(pcid, CommandUtils.mkRSP(cmd, Status.UnrecognizedOperation));
        } catch (DicomServiceException e) {
            DicomObject rsp = CommandUtils.mkRSP(cmd, e.getStatus());
            if (e.getMessage() != null)
                rsp.putString(Tag.ErrorComment, VR.LO,
                        e.getMessage().length() > 64 ? e.getMessage().substring(0, 64) : e.getMessage());
            writeDimseRSP(pcid, rsp);
        }
    }

    private void onResponse(DicomObject cmd, DicomObject data) {
        int id = cmd.getInt(Tag.MessageIDBeingRespondedTo);
        DimseRSPHandler h;
        synchronized (rspHandlers) {
            h = rspHandlers.get(id);
        }
        if (h == null) {
            LOG.warning("Response to unknown message ID " + id + " on " + this);
            return;
        }
        try {
            h.onDimseRSP(this, cmd, data);
        } catch (RuntimeException e) {
            LOG.warning("Response handler failed: " + e);
        } finally {
            synchronized (rspHandlers) {
                if (!CommandUtils.isPending(cmd))
                    rspHandlers.remove(id);
                rspHandlers.notifyAll();
            }
        }
    }

    // ------------------------------------------------------------------ reading

    /** The reader: reassembles commands from PDVs and handles each message. */
    public void run() {
        ByteArrayOutputStream cmdBuf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        try {
            while (nextPDV()) {
                if ((pdvMch & 1) == 0)
                    throw new DicomCodingException("Data fragment without command on " + this);
                while (pdvRemaining > 0) {
                    int n = in.read(b, 0, Math.min(b.length, pdvRemaining));
                    if (n < 0)
                        throw new EOFException();
                    pdvRemaining -= n;
                    cmdBuf.write(b, 0, n);
                }
                if ((pdvMch & 2) != 0) {
                    DicomObject cmd = new DicomInputStream(new ByteArrayInputStream(cmdBuf.toByteArray()),
                            TransferSyntax.ImplicitVRLittleEndian).readDicomObject();
                    cmdBuf.reset();
                    onCommand(pdvPcid, cmd);
                }
            }
        } catch (IOException e) {
            if (!closed) {
                LOG.warning("Association " + this + " failed: " + e);
                abort();
            }
        } catch (RuntimeException e) {
            LOG.warning("Association " + this + " failed: " + e);
            abort();
        } finally {
            closeSocket();
        }
    }

    private void onCommand(int pcid, DicomObject cmd) throws IOException {
        AAssociate.PC pc = pcs.get(pcid);
        if (pc == null)
            throw new DicomCodingException("Message on unknown presentation context " + pcid);
        int field = cmd.getInt(Tag.CommandField);
        PDVInputStream data = cmd.getInt(Tag.CommandDataSetType, CommandUtils.NO_DATASET) != CommandUtils.NO_DATASET
                ? new PDVInputStream(this, pcid, pc.ts.get(0)) : null;
        if ((field & CommandUtils.RSP) != 0)
            onResponse(cmd, data != null ? data.readDataset() : null);
        else if (field == CommandUtils.C_CANCEL_RQ) {
            DimseRSP rsp;
            synchronized (cancelHandlers) {
                rsp = cancelHandlers.get(cmd.getInt(Tag.MessageIDBeingRespondedTo));
            }
            if (rsp != null)
                rsp.cancel(this);
        } else
            onRequest(pcid, pc, field, cmd, data);
        if (data != null)
            data.skipAll();
    }

    /** Moves to the next PDV; handles release and abort PDUs; false when the association has ended. */
    private boolean nextPDV() throws IOException {
        while (pdvRemaining > 0) {
            int n = in.skipBytes(pdvRemaining);
            if (n <= 0 && in.read() < 0)
                throw new EOFException("Connection closed by peer");
            pdvRemaining -= Math.max(n, 1);
        }
        while (pduRemaining <= 0) {
            int type = in.read();
            if (type < 0)
                throw new EOFException("Connection closed by peer");
            in.readUnsignedByte();
            int len = in.readInt();
            if (type == PDATA) {
                pduRemaining = len;
                continue;
            }
            in.readFully(new byte[len]);
            if (type == RELEASE_RQ) {
                writePDU(RELEASE_RP, new byte[4]);
                closeSocketAfterDelay();
            } else if (type == RELEASE_RP) {
                closeSocket();
            } else if (type == ABORT) {
                LOG.info("Association " + this + " aborted by peer");
                closeSocket();
            } else
                throw new DicomCodingException("Unexpected PDU type " + type + " on " + this);
            return false;
        }
        int itemLen = in.readInt();
        pdvPcid = in.readUnsignedByte();
        pdvMch = in.readUnsignedByte();
        pduRemaining -= 4 + itemLen;
        pdvRemaining = itemLen - 2;
        return true;
    }

    /** Reads data set bytes of the message being received; -1 after its last fragment. */
    int readData(PDVInputStream s, byte[] b, int off, int len) throws IOException {
        while (pdvRemaining == 0) {
            if (s.last)
                return -1;
            if (!nextPDV())
                throw new EOFException("Association ended during a data set");
            if ((pdvMch & 1) != 0 || pdvPcid != s.pcid)
                throw new DicomCodingException("Expected a data fragment on " + this);
            s.last = (pdvMch & 2) != 0;
        }
        int n = in.read(b, off, Math.min(len, pdvRemaining));
        if (n < 0)
            throw new EOFException();
        pdvRemaining -= n;
        return n;
    }

    // ------------------------------------------------------------------ writing

    private void writeMessage(int pcid, DicomObject cmd, DataWriter data, String tsuid) throws IOException {
        synchronized (writeLock) {
            cmd.putInt(Tag.CommandDataSetType, VR.US, data == null ? CommandUtils.NO_DATASET : 0);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            new DicomOutputStream(b).writeDataset(cmd, TransferSyntax.ImplicitVRLittleEndian);
            PDVOutputStream pdv = new PDVOutputStream(this, pcid, true, maxPDV);
            DicomOutputStream dos = new DicomOutputStream(pdv);
            dos.setTransferSyntax(TransferSyntax.ImplicitVRLittleEndian);
            dos.writeElement(new BasicDicomObject().putInt(Tag.CommandGroupLength, VR.UL, b.size()));
            b.writeTo(pdv);
            pdv.finish();
            if (data != null) {
                pdv = new PDVOutputStream(this, pcid, false, maxPDV);
                data.writeTo(pdv, tsuid);
                pdv.finish();
            }
        }
    }

    void writePDV(int pcid, int mch, byte[] b, int len) throws IOException {
        synchronized (out) {
            if (closed)
                throw new IOException("Association " + this + " is closed");
            writeHeader(PDATA, len + 6);
            writeInt(len + 2);
            out.write(pcid);
            out.write(mch);
            out.write(b, 0, len);
            out.flush();
        }
    }

    private void writePDU(int type, byte[] body) throws IOException {
        synchronized (out) {
            writeHeader(type, body.length);
            out.write(body);
            out.flush();
        }
    }

    private void writeHeader(int type, int len) throws IOException {
        out.write(type);
        out.write(0);
        writeInt(len);
    }

    private void writeInt(int v) throws IOException {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ------------------------------------------------------------------ release, abort

    /** Releases the association (after the outstanding responses when waitForRSP). */
    public void release(boolean waitForRSP) throws InterruptedException {
        if (waitForRSP)
            waitForDimseRSP();
        if (closed)
            return;
        try {
            writePDU(RELEASE_RQ, new byte[4]);
        } catch (IOException e) {
            closeSocket();
            return;
        }
        long end = System.currentTimeMillis() + conn.getReleaseTimeout();
        synchronized (rspHandlers) {
            while (!closed && System.currentTimeMillis() < end)
                rspHandlers.wait(Math.max(1, end - System.currentTimeMillis()));
        }
        closeSocket();
    }

    public void abort() {
        if (closed)
            return;
        try {
            writePDU(ABORT, new byte[4]);
        } catch (IOException ignore) {
        }
        closeSocketAfterDelay();
    }

    private void closeSocketAfterDelay() {
        try {
            Thread.sleep(conn.getSocketCloseDelay());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closeSocket();
    }

    private void closeSocket() {
        ArrayList<DimseRSPHandler> open;
        synchronized (rspHandlers) {
            if (closed)
                return;
            closed = true;
            open = new ArrayList<DimseRSPHandler>(rspHandlers.values());
            rspHandlers.clear();
            rspHandlers.notifyAll();
        }
        try {
            socket.close();
        } catch (IOException ignore) {
        }
        for (DimseRSPHandler h : open)
            h.onClosed(this);
        LOG.fine("Association " + this + " closed");
    }
}
