/*
 * Serves Storage Commitment Push Model requests as both N-ACTION SCP and N-EVENT-REPORT handler,
 * registering itself for that SOP class with the given service point when built. Each request gets
 * a response made with Success status, passed to an empty request hook, written back on the
 * association, then passed to an empty response hook. Subclasses change the behaviour only by
 * overriding these hooks.
 */
package com.elvovia.medical.apps.pacs.server.dicom.storage;

import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.service.DicomService;
import org.dcm4che2.net.service.NActionSCP;
import org.dcm4che2.net.service.NEventReportSCU;

public class StorageCommitmentSCP extends DicomService implements NActionSCP, NEventReportSCU
{
  static final String[] CUIDS =
  { UID.StorageCommitmentPushModelSOPClass };

  DicomServerService service;

  public StorageCommitmentSCP(DicomServerService service, DicomServicePoint dicom)
  {
    // The same class list is given to the base service and to the service point, so both handle
    // the same SOP class.
    super(CUIDS);

    this.service = service;

    dicom.registerService(this, CUIDS);
  }

  public void naction(Association as, int pcid, DicomObject rq, DicomObject rqdata) throws DicomServiceException, IOException
  {
    DicomObject rsp = CommandUtils.mkRSP(rq, Status.Success);

    // The hook may change the status or add fields; anything it sets here is sent.
    onNActionRQ(as, pcid, rq, rqdata, rsp);

    as.writeDimseRSP(pcid, rsp);

    // This runs after the write, so changes made here no longer reach the peer.
    onNActionRSP(as, pcid, rq, rqdata, rsp);
  }

  protected void onNActionRQ(Association as, int pcid, DicomObject rq, DicomObject rqdata, DicomObject nactionRSP)
  {
  }

  protected void onNActionRSP(Association as, int pcid, DicomObject rq, DicomObject rqdata, DicomObject nactionRSP)
  {
  }

  public void neventReport(Association as, int pcid, DicomObject rq, DicomObject rqdata) throws DicomServiceException,
      IOException
  {
    DicomObject rsp = CommandUtils.mkRSP(rq, Status.Success);

    onNEventReportRQ(as, pcid, rq, rqdata, rsp);

    // As with N-ACTION, only changes made before this write are sent.
    as.writeDimseRSP(pcid, rsp);

    onNEventReportRSP(as, pcid, rq, rqdata, rsp);
  }

  protected void onNEventReportRQ(Association as, int pcid, DicomObject rq, DicomObject rqdata, DicomObject neventReportRSP)
  {
  }

  protected void onNEventReportRSP(Association as, int pcid, DicomObject rq, DicomObject rqdata, DicomObject neventReportRSP)
  {
  }
}
