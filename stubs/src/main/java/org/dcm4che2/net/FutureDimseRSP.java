/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: the responses to one request, queued by the
 * reader thread and taken by next(); after autoCancel pending responses a C-CANCEL-RQ is sent.
 */
package org.dcm4che2.net;

import java.io.IOException;
import java.util.LinkedList;

import org.dcm4che2.data.DicomObject;

class FutureDimseRSP extends DimseRSPHandler implements DimseRSP {
    private final LinkedList<DicomObject[]> queue = new LinkedList<DicomObject[]>();
    private final int timeout, autoCancel;
    private DicomObject cmd, data;
    private boolean finished, closed;
    private int pending;

    FutureDimseRSP(int timeout, int autoCancel) {
        this.timeout = timeout;
        this.autoCancel = autoCancel;
    }

    @Override
    public synchronized void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
        queue.add(new DicomObject[] { cmd, data });
        notifyAll();
        if (CommandUtils.isPending(cmd) && ++pending == autoCancel)
            try {
                as.cancel(this);
            } catch (IOException e) {
                Association.LOG.warning("C-CANCEL failed: " + e);
            }
    }

    @Override
    synchronized void onClosed(Association as) {
        closed = true;
        notifyAll();
    }

    public synchronized boolean next() throws IOException, InterruptedException {
        if (finished)
            return false;
        long end = System.currentTimeMillis() + timeout;
        while (queue.isEmpty() && !closed) {
            long left = timeout > 0 ? end - System.currentTimeMillis() : 0;
            if (timeout > 0 && left <= 0)
                throw new IOException("No DIMSE response within " + timeout + " ms");
            wait(left);
        }
        if (queue.isEmpty())
            throw new IOException("Association closed before the final DIMSE response");
        DicomObject[] r = queue.removeFirst();
        cmd = r[0];
        data = r[1];
        finished = !CommandUtils.isPending(cmd);
        return true;
    }

    public synchronized DicomObject getCommand() {
        return cmd;
    }

    public synchronized DicomObject getDataset() {
        return data;
    }

    public void cancel(Association as) throws IOException {
        as.cancel(this);
    }
}
