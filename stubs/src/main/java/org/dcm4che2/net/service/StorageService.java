/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: answers C-STORE requests: onCStoreRQ
 * consumes the data set as it arrives and may set the status of the prepared response, which is then written.
 */
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.Status;

public class StorageService extends DicomService {
    public StorageService(String[] sopClasses) {
        super(sopClasses);
    }

    public StorageService(String sopClass) {
        super(sopClass);
    }

    public void cstore(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid)
            throws DicomServiceException, IOException {
        DicomObject rsp = CommandUtils.mkRSP(rq, Status.Success);
        onCStoreRQ(as, pcid, rq, data, tsuid, rsp);
        as.writeDimseRSP(pcid, rsp);
    }

    protected void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid,
            DicomObject rsp) throws DicomServiceException, IOException {
        data.skipAll();
    }
}
