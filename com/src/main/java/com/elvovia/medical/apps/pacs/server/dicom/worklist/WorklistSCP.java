/*
 * Serves C-FIND requests for the listed SOP classes; the constructor passes them to CFindService
 * with the service point's executor and registers this handler under the same UIDs. Each request
 * gets a new MultiFindWorklistRSP built from the calling AE title and the query keys, which runs
 * the search at once and then supplies the responses one by one.
 */
package com.elvovia.medical.apps.pacs.server.dicom.worklist;

import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.service.CFindService;

public class WorklistSCP extends CFindService {
    // Modality Worklist FIND and Modality Performed Procedure Step SOP classes
    private static final String[] CUIDS = { "1.2.840.10008.5.1.4.31",
            "1.2.840.10008.3.1.2.3.3",
            "1.2.840.10008.3.1.2.3.4",
            "1.2.840.10008.3.1.2.3.5" };

    protected DicomServerService service;

    public WorklistSCP(DicomServerService service, DicomServicePoint point) {
        super(CUIDS,point.getExecutor());
        this.service = service;
        point.registerService(this, CUIDS);
    }

    @Override
    protected DimseRSP doCFind(Association association, int pcid, DicomObject command,
                               DicomObject keys, DicomObject rsp)
            throws DicomServiceException {
        return new MultiFindWorklistRSP(association.getCallingAET(), keys, rsp, this.service);
    }
}
