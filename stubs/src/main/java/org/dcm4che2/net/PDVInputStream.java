/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: the data set of a received DIMSE message,
 * read from its data fragments as they arrive.
 */
package org.dcm4che2.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;

public class PDVInputStream extends InputStream {
    private final Association as;
    final int pcid;
    private final String tsuid;
    boolean last;

    PDVInputStream(Association as, int pcid, String tsuid) {
        this.as = as;
        this.pcid = pcid;
        this.tsuid = tsuid;
    }

    public String getTransferSyntax() {
        return tsuid;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return len == 0 ? 0 : as.readData(this, b, off, len);
    }

    /** Parses the data set in the negotiated transfer syntax. */
    public DicomObject readDataset() throws IOException {
        return new DicomInputStream(this, tsuid).readDicomObject();
    }

    public void copyTo(OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        for (int r; (r = read(b, 0, b.length)) >= 0;)
            out.write(b, 0, r);
    }

    /** Reads and drops what is left of the data set. */
    public void skipAll() throws IOException {
        byte[] b = new byte[8192];
        while (read(b, 0, b.length) >= 0)
            ;
    }
}
