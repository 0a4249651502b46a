/*
 * Handles N-CREATE requests for the Modality Performed Procedure Step SOP class; the constructor
 * registers this handler with the service point and opens one NoahContext that is kept for all
 * requests. doNCreate reads the accession number from the first Scheduled Step Attributes item and
 * passes it to updateStudy. updateStudy looks up the examination whose key is that number parsed
 * as a long, the same UID that MultiFindWorklistRSP sends as the accession number. A failure
 * closes the context and puts ProcessingFailure into rsp, and the next request opens a new
 * context.
 */
package com.elvovia.medical.apps.pacs.server.dicom.worklist;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.EntityCollection;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.service.NCreateService;

public class WorklistNcreate extends NCreateService {
    protected DicomServerService service;
    /**
     * Shared by all requests; updateStudy and closeCtx are synchronized on this instance to guard
     * it.
     */
    protected NoahContext ctx;

    public WorklistNcreate(DicomServerService service, DicomServicePoint point) {
        // Modality Performed Procedure Step SOP class
        super("1.2.840.10008.3.1.2.3.3");
        this.service = service;
        this.ctx = service.createContext();
        point.registerService(this, new String[] { "1.2.840.10008.3.1.2.3.3" });
    }

    @Override
    protected DicomObject doNCreate(Association association, int pcid, DicomObject rq,
            DicomObject rqdataset, DicomObject rsp) throws DicomServiceException {

        DicomObject spsItem = rqdataset.getNestedDicomObject(Tag.ScheduledStepAttributesSequence);
        String accessionNumber = spsItem.getString(Tag.AccessionNumber);

        return updateStudy(accessionNumber, rsp);

    }

    protected synchronized DicomObject updateStudy(String accessionNumber, DicomObject rsp) {
        // Find examination whose UID is the accession number; a context closed by a failed request is opened again
        if (ctx == null) ctx = service.createContext();
        try {
            EntityCollection entities = EntitiesSetup.getPtsBase(ctx).
                    getEntityCollection(ctx, "pts.patients.Examinations");

            // Long.parseLong throws on a null or non-numeric accession number, which ends in the
            // catch below.
            PtsExamination exam = (PtsExamination) entities.getEntity(ctx, Long.parseLong(accessionNumber));


        } catch (Exception e) {
            closeCtx();

            rsp.putInt(Tag.Status,VR.US,Status.ProcessingFailure);
            rsp.putString(Tag.ErrorComment, VR.LO, e.getMessage());
        }

        // A null result means the N-CREATE response carries no dataset.
        return null;
    }

    protected synchronized void closeCtx() {
        if (ctx == null) return;
        try {
            ctx.close();
        } catch (Exception e) {
            ctx.logException(e);
        }
        ctx = null;
    }
}
