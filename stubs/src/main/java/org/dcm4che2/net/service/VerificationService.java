/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: answers C-ECHO requests with Success.
 */
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.Status;

public class VerificationService extends DicomService {
    public VerificationService() {
        super(UID.VerificationSOPClass);
    }

    public void cecho(Association as, int pcid, DicomObject rq) throws IOException {
        as.writeDimseRSP(pcid, CommandUtils.mkRSP(rq, Status.Success));
    }
}
