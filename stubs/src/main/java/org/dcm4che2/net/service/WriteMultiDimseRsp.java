/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: writes the current response of a DimseRSP,
 * then each next one, until next() returns false; a failure aborts the association.
 */
package org.dcm4che2.net.service;

import java.util.logging.Logger;

import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSP;

public class WriteMultiDimseRsp implements Runnable {
    private final Association as;
    private final int pcid;
    private final DimseRSP rsp;

    public WriteMultiDimseRsp(Association as, int pcid, DimseRSP rsp) {
        this.as = as;
        this.pcid = pcid;
        this.rsp = rsp;
    }

    public void run() {
        try {
            do
                as.writeDimseRSP(pcid, rsp.getCommand(), rsp.getDataset());
            while (rsp.next());
        } catch (Exception e) {
            Logger.getLogger(WriteMultiDimseRsp.class.getName()).warning("Writing responses on " + as + " failed: " + e);
            as.abort();
        }
    }
}
