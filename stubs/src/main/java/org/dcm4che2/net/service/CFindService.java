/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: answers C-FIND requests: doCFind gives the
 * responses (by default only the prepared final one); the first is fetched here, and pending ones are written on the
 * executor so that a C-CANCEL-RQ can reach them.
 */
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.Executor;
import org.dcm4che2.net.Status;

public class CFindService extends DicomService {
    private final Executor executor;

    public CFindService(String[] sopClasses, Executor executor) {
        super(sopClasses);
        this.executor = executor;
    }

    public void cfind(Association as, int pcid, DicomObject rq, DicomObject keys)
            throws DicomServiceException, IOException {
        DimseRSP rsp = doCFind(as, pcid, rq, keys, CommandUtils.mkRSP(rq, Status.Success));
        try {
            rsp.next();
        } catch (InterruptedException e) {
            throw new DicomServiceException(rq, Status.ProcessingFailure, e.getMessage());
        }
        if (CommandUtils.isPending(rsp.getCommand())) {
            as.registerCancelRQHandler(rq, rsp);
            executor.execute(new WriteMultiDimseRsp(as, pcid, rsp));
        } else
            as.writeDimseRSP(pcid, rsp.getCommand(), rsp.getDataset());
    }

    protected DimseRSP doCFind(Association as, int pcid, DicomObject rq, DicomObject keys, final DicomObject rsp)
            throws DicomServiceException {
        return new DimseRSP() {
            private boolean done;

            public boolean next() {
                return !done && (done = true);
            }

            public DicomObject getCommand() {
                return rsp;
            }

            public DicomObject getDataset() {
                return null;
            }

            public void cancel(Association as) {
            }
        };
    }
}
