/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: the command or data set of one DIMSE
 * message, cut into presentation data values no longer than the peer's maximum PDU length allows (PS3.8 9.3.5, E.2);
 * the last fragment is flagged when the message ends.
 */
package org.dcm4che2.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDVOutputStream extends OutputStream {
    private final Association as;
    private final int pcid, mch;
    private final byte[] buf;
    private int count;

    PDVOutputStream(Association as, int pcid, boolean command, int maxLength) {
        this.as = as;
        this.pcid = pcid;
        this.mch = command ? 1 : 0;
        this.buf = new byte[maxLength];
    }

    @Override
    public void write(int b) throws IOException {
        if (count == buf.length)
            send(false);
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (count == buf.length)
                send(false);
            int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    /** Copies the rest of the input stream. */
    public void copyFrom(InputStream in) throws IOException {
        for (int r;;) {
            if (count == buf.length) {
                if ((r = in.read()) < 0)
                    return;
                send(false);
                buf[count++] = (byte) r;
            }
            if ((r = in.read(buf, count, buf.length - count)) < 0)
                return;
            count += r;
        }
    }

    /** Sends the last fragment; the association calls it when the writer is done. */
    void finish() throws IOException {
        send(true);
    }

    private void send(boolean last) throws IOException {
        as.writePDV(pcid, mch | (last ? 2 : 0), buf, count);
        count = 0;
    }
}
