/*
 * Answers incoming C-MOVE requests for the patient-root and study-root models by building a
 * MultiMoveRSP for the requested move destination and writing its responses back. cmove reads the
 * first response: if it is pending, more follow and the remainder is written on the service
 * point's executor with cancel support; otherwise that single final response is written directly.
 */
package com.elvovia.medical.apps.pacs.server.dicom.query;

import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.common.ApplicationEntity;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.Executor;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.service.CMoveSCP;
import org.dcm4che2.net.service.DicomService;
import org.dcm4che2.net.service.WriteMultiDimseRsp;

public class MoveSCP extends DicomService implements CMoveSCP
{
	private static final String[] CUIDS = {
		UID.PatientRootQueryRetrieveInformationModelMOVE,
		UID.StudyRootQueryRetrieveInformationModelMOVE
	};

	protected final Executor executor;
	protected DicomServerService service;

	public MoveSCP(DicomServerService service, DicomServicePoint servicePoint)
	{
		// The same two UIDs are given to the base class and registered with the service point.
		super(CUIDS);
		this.executor = servicePoint.getExecutor();
		this.service = service;
		servicePoint.registerService(this, CUIDS);
	}


	public void cmove(Association as, int pcid, DicomObject cmd, DicomObject data)
			throws DicomServiceException, IOException
	{
		// A success response is prepared from the request and handed to MultiMoveRSP.
		DicomObject rspCmd = CommandUtils.mkRSP(cmd, Status.Success);
		DimseRSP rsp = doCMove(as, pcid, cmd, data, rspCmd);
		try
		{
			// Moves to the first response before its command is read.
			rsp.next();
		}
		catch (InterruptedException e)
		{
			// An interrupted wait is answered as a processing failure.
			throw new DicomServiceException(cmd, Status.ProcessingFailure);
		}

		rspCmd = rsp.getCommand();
		if (CommandUtils.isPending(rspCmd))
		{
			// Registers the response so a cancel for this request reaches it while later responses
			// are written.
			as.registerCancelRQHandler(cmd, rsp);
			executor.execute(new WriteMultiDimseRsp(as, pcid, rsp));
		} 
		else
		{
			as.writeDimseRSP(pcid, rspCmd, rsp.getDataset());
		}
	}

	private DimseRSP doCMove(Association as, int pcid, DicomObject cmd, 
			DicomObject data, DicomObject rspCmd)
	{
		String callingAET = as.getCallingAET();
		String destinationAET = cmd.getString(Tag.MoveDestination);

		// The destination is looked up by the AE title named in the request, among the entities
		// known to the service.
		ApplicationEntity destinationAE = service.getApplicationEntityMap().get(destinationAET);

		return new MultiMoveRSP(as, cmd, callingAET, destinationAE, data, rspCmd, service, null);
	}

}
