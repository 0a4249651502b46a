/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: answers N-CREATE requests: the response
 * names the created instance (the requested UID or a new one); doNCreate may change the prepared response and returns
 * its data set (null for none).
 */
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.Status;
import org.dcm4che2.util.UIDUtils;

public class NCreateService extends DicomService {
    public NCreateService(String sopClass) {
        super(sopClass);
    }

    public void ncreate(Association as, int pcid, DicomObject rq, DicomObject data)
            throws DicomServiceException, IOException {
        DicomObject rsp = CommandUtils.mkRSP(rq, Status.Success);
        rsp.putString(Tag.AffectedSOPInstanceUID, VR.UI, rq.getString(Tag.AffectedSOPInstanceUID, UIDUtils.createUID()));
        as.writeDimseRSP(pcid, rsp, doNCreate(as, pcid, rq, data, rsp));
    }

    protected DicomObject doNCreate(Association as, int pcid, DicomObject rq, DicomObject data, DicomObject rsp)
            throws DicomServiceException {
        return null;
    }
}
