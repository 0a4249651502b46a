package com.elvovia.medical.apps.pacs.server.dicom.query;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomThreadExecutor;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.util.ArrayList;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.TransferCapability;

/**
 * Queries (C-FIND) and retrieves (C-MOVE) from the query port of a remote DICOM node. Each call
 * opens its own association. Levels are 0 PATIENT, 1 STUDY, 2 SERIES and 3 IMAGE; the patient
 * level uses the patient root model, the others the study root model.
 */
public class QueryRetrieveSCU {

	static final String[] LEVELS = { "PATIENT", "STUDY", "SERIES", "IMAGE" };

	/**
	 * The return keys of each level, as tag and VR pairs.
	 */
	static final Object[][] RETURN_KEYS = {
		{ Tag.PatientName, VR.PN, Tag.PatientID, VR.LO, Tag.PatientBirthDate, VR.DA, Tag.PatientSex, VR.CS,
			Tag.NumberOfPatientRelatedStudies, VR.IS, Tag.NumberOfPatientRelatedSeries, VR.IS,
			Tag.NumberOfPatientRelatedInstances, VR.IS },
		{ Tag.StudyDate, VR.DA, Tag.StudyTime, VR.TM, Tag.AccessionNumber, VR.SH, Tag.StudyID, VR.SH,
			Tag.StudyInstanceUID, VR.UI, Tag.ModalitiesInStudy, VR.CS, Tag.StudyDescription, VR.LO,
			Tag.PatientName, VR.PN, Tag.PatientID, VR.LO, Tag.PatientBirthDate, VR.DA, Tag.PatientSex, VR.CS,
			Tag.PatientWeight, VR.DS, Tag.NumberOfStudyRelatedSeries, VR.IS, Tag.NumberOfStudyRelatedInstances, VR.IS },
		{ Tag.StudyInstanceUID, VR.UI, Tag.SeriesInstanceUID, VR.UI, Tag.SeriesNumber, VR.IS, Tag.SeriesDate, VR.DA,
			Tag.SeriesTime, VR.TM, Tag.Modality, VR.CS, Tag.StationName, VR.SH, Tag.SeriesDescription, VR.LO,
			Tag.BodyPartExamined, VR.CS, Tag.ProtocolName, VR.LO, Tag.NumberOfSeriesRelatedInstances, VR.IS },
		{ Tag.StudyInstanceUID, VR.UI, Tag.SeriesInstanceUID, VR.UI, Tag.SOPInstanceUID, VR.UI, Tag.SOPClassUID, VR.UI,
			Tag.InstanceNumber, VR.IS } };

	public static String getQueryLevel(int level) {
		return LEVELS[level];
	}

	/**
	 * The level named by the Query/Retrieve Level of the keys; -1 when it names none.
	 */
	public static int getQueryLevel(DicomObject keys) {
		String level = keys.getString(Tag.QueryRetrieveLevel);
		for (int i = 0; level != null && i < LEVELS.length; i++)
			if (LEVELS[i].equals(level.trim()))
				return i;
		return -1;
	}

	/**
	 * New keys of the level: its Query/Retrieve Level and its return keys, empty.
	 */
	public static DicomObject getQueryTemplate(int level) {
		DicomObject keys = new BasicDicomObject();
		keys.putString(Tag.QueryRetrieveLevel, VR.CS, LEVELS[level]);
		Object[] returnKeys = RETURN_KEYS[level];
		for (int i = 0; i < returnKeys.length; i += 2)
			keys.putNull((Integer) returnKeys[i], (VR) returnKeys[i + 1]);
		return keys;
	}

	private final PtsDicomPort dicomPort;
	private final NetworkApplicationEntity ae = new NetworkApplicationEntity();
	private final NetworkApplicationEntity remoteAE = new NetworkApplicationEntity();
	private String moveDest;

	public QueryRetrieveSCU(NoahContext context, String callingAETitle, PtsDicomPort calledPort) throws NoahException {
		dicomPort = calledPort;
		NetworkConnection remoteConn = new NetworkConnection();
		remoteConn.setHostname(calledPort.getModality(context).getHost());
		remoteConn.setPort(calledPort.getDicomPort());
		remoteAE.setAETitle(calledPort.getDicomAETitle());
		remoteAE.setInstalled(true);
		remoteAE.setAssociationAcceptor(true);
		remoteAE.setNetworkConnection(new NetworkConnection[] { remoteConn });
		ae.setAETitle(callingAETitle);
		ae.setAssociationInitiator(true);
		ae.setNetworkConnection(new NetworkConnection());
		configureTransferCapability(false);
	}

	public PtsDicomPort getDicomPort() {
		return dicomPort;
	}

	public void setMoveDest(String moveDest) {
		this.moveDest = moveDest;
	}

	/**
	 * Proposes the find and move models in Implicit VR Little Endian only, or also in Explicit VR
	 * Little Endian.
	 */
	public void configureTransferCapability(boolean implicitVROnly) {
		String[] ts = implicitVROnly ? new String[] { UID.ImplicitVRLittleEndian }
				: new String[] { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian };
		ae.setTransferCapability(DicomServicePoint.getTransferCapability(new String[] {
				UID.PatientRootQueryRetrieveInformationModelFIND, UID.StudyRootQueryRetrieveInformationModelFIND,
				UID.PatientRootQueryRetrieveInformationModelMOVE, UID.StudyRootQueryRetrieveInformationModelMOVE },
				TransferCapability.SCU, ts, true));
	}

	/**
	 * The matches of the keys at the level; the keys get that level.
	 */
	public ArrayList<DicomObject> performQuery(int level, DicomObject keys, ProgressReporter reporter) throws Exception {
		keys.putString(Tag.QueryRetrieveLevel, VR.CS, LEVELS[level]);
		ArrayList<DicomObject> result = new ArrayList<DicomObject>();
		Association as = ae.connect(remoteAE, DicomThreadExecutor.getInstance());
		try {
			DimseRSP rsp = as.cfind(level == 0 ? UID.PatientRootQueryRetrieveInformationModelFIND
					: UID.StudyRootQueryRetrieveInformationModelFIND, 0, keys, null, Integer.MAX_VALUE);
			while (rsp.next()) {
				if (CommandUtils.isPending(rsp.getCommand())) {
					result.add(rsp.getDataset());
					if (reporter != null && reporter.cancelRequested())
						rsp.cancel(as);
				} else {
					checkStatus(rsp.getCommand());
				}
			}
		} finally {
			as.release(false);
		}
		return result;
	}

	/**
	 * Moves what each of the keys names to the move destination, reporting the progress of each
	 * move; the reporter may cancel it.
	 */
	public void performMove(ArrayList<DicomObject> keys, ProgressReporter reporter) throws Exception {
		Association as = ae.connect(remoteAE, DicomThreadExecutor.getInstance());
		try {
			for (DicomObject key : keys) {
				DimseRSP rsp = as.cmove(getQueryLevel(key) == 0 ? UID.PatientRootQueryRetrieveInformationModelMOVE
						: UID.StudyRootQueryRetrieveInformationModelMOVE, 0, key, null, moveDest);
				while (rsp.next()) {
					DicomObject cmd = rsp.getCommand();
					if (!CommandUtils.isPending(cmd)) {
						checkStatus(cmd);
					} else if (reporter != null) {
						int done = cmd.getInt(Tag.NumberOfCompletedSuboperations)
								+ cmd.getInt(Tag.NumberOfFailedSuboperations) + cmd.getInt(Tag.NumberOfWarningSuboperations);
						int total = done + cmd.getInt(Tag.NumberOfRemainingSuboperations);
						if (total > 0)
							reporter.reportPercentComplete(done * 100f / total);
						reporter.reportSubProgressMessage(done + "/" + total);
						if (reporter.cancelRequested())
							rsp.cancel(as);
					}
				}
				if (reporter != null && reporter.cancelRequested())
					break;
			}
		} finally {
			as.release(false);
		}
	}

	/**
	 * A final status other than success, cancel or warning (0xBxxx) fails the operation.
	 */
	static void checkStatus(DicomObject cmd) throws NoahException {
		int status = cmd.getInt(Tag.Status);
		if (status != Status.Success && status != Status.Cancel && (status & 0xF000) != 0xB000)
			throw new NoahException(cmd.getString(Tag.ErrorComment, "DICOM status " + Integer.toHexString(status)));
	}
}
