/*
 * Answers C-FIND requests for the patient-root and study-root FIND models. The constructor
 * registers this service on a service point, and each request is then answered by a MultiFindRSP
 * built from the request's keys, the response template and the server service; the CFindService
 * base class sends the responses it produces.
 */
package com.elvovia.medical.apps.pacs.server.dicom.query;

import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.service.CFindService;

/**
 * Answers C-FIND requests in the patient-root and study-root models from the database.
 */
public class FindSCP extends CFindService {
    private static final String[] CUIDS = {
            UID.PatientRootQueryRetrieveInformationModelFIND,
            UID.StudyRootQueryRetrieveInformationModelFIND };

    protected DicomServerService service;

    /**
     * Registering adds CUIDS to the point's SOP class set, which the point reads only when start
     * is called, so the service must be built before its point is started.
     */
    public FindSCP(DicomServerService service, DicomServicePoint point) {
        super(CUIDS, point.getExecutor());
        this.service = service;
        point.registerService(this, CUIDS);
    }

    @Override
    protected DimseRSP doCFind(Association association, int pcid, DicomObject command,
                               DicomObject keys, DicomObject rsp)
            throws DicomServiceException {
        return new MultiFindRSP(keys, rsp, this.service);
    }
}
