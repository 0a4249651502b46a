/*
 * Checks the server's DICOM listeners for the PACS modality: echo, storage, find at each level,
 * move, worklist, MPPS and storage commitment. openListeners configures once per run; later calls
 * return at once because dir is already set. All tests talk to one port, pacsPort, under AE title
 * PACS. Most run external DICOM tools through run, which fails the test on a nonzero exit, while
 * request covers N-CREATE and N-ACTION with the project's own association classes. storeStudy
 * sends the same three images once and marks stored, so every test calling it sees one stored
 * study whichever runs first, checked through fresh service contexts.
 */
package com.elvovia.medical.apps.pacs.server.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.TestServer;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPortType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImage;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomThreadExecutor;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.ApplicationServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.TransferCapability;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DICOM listeners of the PACS modality, opened as the Dicom service opens them on start, against
 * dcmtk peers (and, where dcmtk has no SCU, a client of the project's own toolkit) on loopback.
 */
public class DicomServicesTest {

	/**
	 * Study UID of the stored images. Series UIDs append .2 and .3; instance UIDs append series
	 * and number, as in STUDY + ".2.1".
	 */
	static final String STUDY = "1.2.826.0.1.3680043.2.1125.7.1";

	/**
	 * Per-run folder under the server's home for dumps, images, find responses and received files.
	 * Being non-null also marks openListeners as done.
	 */
	static File dir;
	/**
	 * pacsPort carries every PACS service; destPort is the station's storage port, the move
	 * destination.
	 */
	static int pacsPort, destPort;
	/**
	 * The saved station modality; the worklist exam is scheduled on it.
	 */
	static PtsModality station;
	/**
	 * Set by storeStudy only after storescu succeeded; while it is false, a later call retries the
	 * send.
	 */
	static boolean stored;

	/**
	 * The ports of the PACS modality, entered as the Equipment view enters them (one AE title on one
	 * port for every service), and a CT station that receives moves and asks for its worklist; then
	 * the Dicom service opens its listeners as it does on start. Once per run; the files of the
	 * tests go into the server's home folder.
	 */
	@BeforeClass
	public static synchronized void openListeners() throws Exception {
		// synchronized together with this check makes the setup run once even when it is called
		// again.
		if (dir != null)
			return;
		ApplicationServer server = TestServer.get();
		dir = Files.createTempDirectory(server.getHomeFolder().toPath(), "dicom").toFile();
		pacsPort = TestServer.freePort();
		destPort = TestServer.freePort();
		NoahContext ctx = TestServer.serviceContext();
		try {
			EntityCollection modalities = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.Modalities");
			PtsModality pacs = (PtsModality) AbstractEntity.findEntity(ctx, modalities, "name", "PACS");
			// The PACS host is set to loopback and saved before its ports are added.
			pacs.setHost("127.0.0.1");
			pacs = (PtsModality) modalities.getEntity(ctx, modalities.putEntity(ctx, pacs));
			// Six port types, all titled PACS on pacsPort, so every SCU test reaches one listener
			// address.
			for (String type : new String[] { "STORAGE_SCP", "QUERY_SCP", "WORKLIST_SCP", "STORAGE_CMT_SCP",
					"STORAGE_SCU", "QUERY_SCU" })
				addPort(ctx, pacs, type, "PACS", pacsPort);
			station = new PtsModality(ctx, modalities);
			station.setName("STATION");
			station.setHost("127.0.0.1");
			station.setManufacturer("Test");
			station.setModel("Test");
			station.setType(ctx, PtsModalityType.getType(ctx, PtsModalityType.CT));
			station = (PtsModality) modalities.getEntity(ctx, modalities.putEntity(ctx, station));
			// DEST is the title movescu names as move destination; storescp listens under it on
			// destPort.
			addPort(ctx, station, "STORAGE_SCP", "DEST", destPort);
			// Port 0 with title STATION, the calling title that findscu and request use.
			addPort(ctx, station, "WORKLIST_SCU", "STATION", 0);
			((DicomServerService) server.getService(DicomServerService.NAME)).createListeners(ctx,
					server.getSystemBase(ctx));
		} finally {
			ctx.close();
		}
	}

	@Test
	public void verificationAnswersEcho() throws Exception {
		// echoscu exits nonzero when the echo fails, which run turns into a failure.
		run("echoscu", "-aet", "MODALITY", "-aec", "PACS", "127.0.0.1", "" + pacsPort);
	}

	@Test
	public void receivedImagesAreStoredOnceEach() throws Exception {
		storeStudy();
		NoahContext ctx = TestServer.serviceContext();
		try {
			EntityBase base = EntitiesSetup.getPtsBase(ctx);
			// Exactly one patient and one exam, counted by patient ID P7 and the study UID,
			// although the study arrived as three images.
			assertEquals(1, count(ctx, base.getEntityCollection(ctx, "pts.patients.Patients"), "secondaryPatientID", "P7"));
			EntityCollection exams = base.getEntityCollection(ctx, "pts.patients.Examinations");
			assertEquals(1, count(ctx, exams, "studyInstanceUID", STUDY));
			PtsImagingExamination exam = (PtsImagingExamination) AbstractEntity.findEntity(ctx, exams, "studyInstanceUID", STUDY);
			// Receiving the images moves the exam into the PERFORMED state.
			assertEquals(WorkflowService.PERFORMED, exam.getState(ctx).getCode(ctx));
			// Two series (.2 and .3) and three images, reading at most 10 of each.
			assertEquals(2, exam.getImageSeries(ctx).getEntities(ctx, 10).getSize());
			EntityFindSet images = exam.getImages(ctx).getEntities(ctx, 10);
			assertEquals(3, images.getSize());
			TreeSet<String> files = new TreeSet<String>();
			// Entity positions start at 1, hence the loop from 1 to the size.
			for (int i = 1; i <= images.getSize(); i++)
				files.add(((PtsMedicalImage) images.getEntityAt(ctx, i)).getImageFileNames(ctx).getImageFile().getPath());
			// the image folder holds the exam's files in <exam>/<series>/<image>.dcm.gz
			File folder = new File(PTSInitializer.getStartUpConfiguration(ctx).getImageFolder(1), "" + exam.getUID());
			// Both lists hold path strings in natural order. Equality means the image records and
			// the regular files under the folder are the same set, with no extra file.
			assertEquals(new ArrayList<String>(files), filesUnder(folder));
		} finally {
			ctx.close();
		}
	}

	@Test
	public void findAnswersEveryLevel() throws Exception {
		storeStudy();
		// Each key without a value asks for that attribute in the answer; each response file
		// becomes one data set.
		List<DicomObject> r = find("-P", "QueryRetrieveLevel=PATIENT", "PatientID=P7", "PatientName");
		assertEquals(1, r.size());
		assertEquals("TEST^ONE", r.get(0).getString(Tag.PatientName));
		r = find("-S", "QueryRetrieveLevel=STUDY", "PatientID=P7", "StudyInstanceUID", "StudyDate",
				"NumberOfStudyRelatedSeries");
		assertEquals(1, r.size());
		assertEquals(STUDY, r.get(0).getString(Tag.StudyInstanceUID));
		assertEquals("20240102", r.get(0).getString(Tag.StudyDate));
		// Two series belong to the study.
		assertEquals(2, r.get(0).getInt(Tag.NumberOfStudyRelatedSeries));
		r = find("-S", "QueryRetrieveLevel=SERIES", "StudyInstanceUID=" + STUDY, "SeriesInstanceUID");
		// Compared as sets, so the order of the response files has no effect.
		assertEquals(new TreeSet<String>(Arrays.asList(STUDY + ".2", STUDY + ".3")), values(r, Tag.SeriesInstanceUID));
		r = find("-S", "QueryRetrieveLevel=IMAGE", "StudyInstanceUID=" + STUDY, "SeriesInstanceUID=" + STUDY + ".2",
				"InstanceNumber");
		// Series .2 holds instance numbers 1 and 2.
		assertEquals(new TreeSet<String>(Arrays.asList("1", "2")), values(r, Tag.InstanceNumber));
		// A query matching nothing yields no response files, so an empty list.
		assertEquals(0, find("-P", "QueryRetrieveLevel=PATIENT", "PatientID=NOBODY").size());
		assertEquals(0, find("-S", "QueryRetrieveLevel=STUDY", "PatientID=P7", "StudyInstanceUID=1.2.3.4").size());
	}

	@Test
	public void findTakesALoneWildcardAccessionNumberForAny() throws Exception {
		storeStudy();
		// A lone * matches the study even though the images carry no accession number.
		assertEquals(1, find("-S", "QueryRetrieveLevel=STUDY", "PatientID=P7", "AccessionNumber=*").size());
	}

	@Test
	public void findTakesAStudyDateRangeOpenAtEitherEnd() throws Exception {
		storeStudy();
		// Ranges open before and after; both take in the date the images carry.
		assertEquals(1, find("-S", "QueryRetrieveLevel=STUDY", "PatientID=P7", "StudyDate=-20240102").size());
		assertEquals(1, find("-S", "QueryRetrieveLevel=STUDY", "PatientID=P7", "StudyDate=20240102-").size());
	}

	@Test
	public void moveSendsTheStudyToTheDestination() throws Exception {
		storeStudy();
		File received = new File(dir, "received");
		received.mkdir();
		// storescp receives as DEST on destPort and writes into received; its log goes to a file.
		Process storescp = new ProcessBuilder("storescp", "-aet", "DEST", "-od", received.getPath(), "" + destPort)
				.redirectErrorStream(true).redirectOutput(new File(dir, "storescp.log")).start();
		try {
			// A fixed one-second pause gives storescp time to start listening before the move.
			Thread.sleep(1000);
			// movescu asks PACS to move the study to DEST, the title of the station's STORAGE_SCP
			// port.
			run("movescu", "-S", "-aet", "MOVER", "-aec", "PACS", "-aem", "DEST", "-k", "QueryRetrieveLevel=STUDY", "-k",
					"StudyInstanceUID=" + STUDY, "127.0.0.1", "" + pacsPort);
		} finally {
			// Stopped once movescu has returned; run waits up to 60 seconds for it.
			storescp.destroy();
		}
		TreeSet<String> uids = new TreeSet<String>();
		// Each received file is read back for its instance UID; all three images of both series
		// must be there.
		for (File f : received.listFiles())
			uids.add(read(f).getString(Tag.SOPInstanceUID));
		assertEquals(new TreeSet<String>(Arrays.asList(STUDY + ".2.1", STUDY + ".2.2", STUDY + ".3.1")), uids);
	}

	@Test
	public void worklistListsTheScheduledExamAndMppsChangesNothing() throws Exception {
		long examUID;
		NoahContext ctx = TestServer.serviceContext();
		try {
			EntityBase base = EntitiesSetup.getPtsBase(ctx);
			EntityCollection patients = base.getEntityCollection(ctx, "pts.patients.Patients");
			PtsPatient patient = new PtsPatient(ctx, patients);
			patient.setLastName(ctx, "ROE");
			patient = (PtsPatient) patients.getEntity(ctx, patients.putEntity(ctx, patient));
			EntityCollection exams = base.getEntityCollection(ctx, "pts.patients.Examinations");
			PtsImagingExamination exam = new PtsImagingExamination(ctx, exams, patient);
			exam.setModality(ctx, station);
			// Starts one hour from now, inside the 24 hours that a query without a date asks for.
			exam.setStartDate(ctx, new Date(System.currentTimeMillis() + 3600 * 1000));
			exam.setDuration(ctx, 30);
			exam.setState(ctx, WorkflowService.getInstance().getStateMachine().getState(ctx, WorkflowService.SCHEDULED),
					false);
			// putEntity returns the exam's id, which the worklist answer must carry as accession
			// number.
			examUID = exams.putEntity(ctx, exam);
		} finally {
			ctx.close();
		}
		// a query without a scheduled date asks for the next 24 hours
		List<DicomObject> r = find("-W", "ScheduledProcedureStepSequence[0].Modality=CT",
				"ScheduledProcedureStepSequence[0].ScheduledStationAETitle=STATION",
				"ScheduledProcedureStepSequence[0].ScheduledProcedureStepStartDate", "AccessionNumber", "PatientName");
		// Exactly one item for modality CT and station title STATION: the exam just stored.
		assertEquals(1, r.size());
		assertEquals("" + examUID, r.get(0).getString(Tag.AccessionNumber));
		assertEquals("ROE", r.get(0).getString(Tag.PatientName));

		// a step that names no exam fails; the next one is answered again
		assertEquals(0x0110, request("1.2.840.10008.3.1.2.3.3", mpps("X"), -1));
		// A negative action type makes request send N-CREATE. After status 0x0110 for accession X,
		// the step naming the real exam gets status 0, so the listener keeps answering.
		assertEquals(0, request("1.2.840.10008.3.1.2.3.3", mpps("" + examUID), -1));
		// A fresh context reads the exam back; the MPPS step left its state at SCHEDULED.
		ctx = TestServer.serviceContext();
		try {
			PtsImagingExamination exam = (PtsImagingExamination) EntitiesSetup.getPtsBase(ctx)
					.getEntityCollection(ctx, "pts.patients.Examinations").getEntity(ctx, examUID);
			assertEquals(WorkflowService.SCHEDULED, exam.getState(ctx).getCode(ctx));
		} finally {
			ctx.close();
		}
	}

	/** The code answers a commitment request with Success and sends no N-EVENT-REPORT. */
	@Test
	public void storageCommitmentRequestIsAnswered() throws Exception {
		// A transaction UID and one referenced instance, series .2 image 1, with its class UID.
		DicomObject rq = new BasicDicomObject();
		rq.putString(Tag.TransactionUID, VR.UI, STUDY + ".9");
		DicomObject ref = new BasicDicomObject();
		ref.putString(Tag.ReferencedSOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
		ref.putString(Tag.ReferencedSOPInstanceUID, VR.UI, STUDY + ".2.1");
		rq.putSequence(Tag.ReferencedSOPSequence).addDicomObject(ref);
		// Action type 1 makes request send an N-ACTION; status 0 is expected.
		assertEquals(0, request(UID.StorageCommitmentPushModelSOPClass, rq, 1));
	}

	/** An MPPS N-CREATE data set for the scheduled step of the accession number. */
	static DicomObject mpps(String accessionNumber) {
		// The accession number sits in the first item of the scheduled step sequence.
		DicomObject mpps = new BasicDicomObject();
		DicomObject step = new BasicDicomObject();
		step.putString(Tag.AccessionNumber, VR.SH, accessionNumber);
		mpps.putSequence(Tag.ScheduledStepAttributesSequence).addDicomObject(step);
		return mpps;
	}

	static PtsDicomPort addPort(NoahContext ctx, PtsModality modality, String type, String aeTitle, int port)
			throws Exception {
		EntityCollection ports = modality.getDicomPorts(ctx);
		// Resolves the type name to a port type entity, stores the port under the modality and
		// returns the reread entity.
		PtsDicomPort p = new PtsDicomPort(ctx, ports, modality);
		p.setType(ctx, PtsDicomPortType.getType(ctx, type));
		p.setDicomAETitle(aeTitle);
		p.setDicomPort(port);
		return (PtsDicomPort) ports.getEntity(ctx, ports.putEntity(ctx, p));
	}

	/** Sends the three images of study STUDY (series .2 with images 1 and 2, series .3 with image 1) once per run. */
	static synchronized void storeStudy() throws Exception {
		if (stored)
			return;
		// Calling title MODALITY and called title PACS on pacsPort, followed by the three image
		// files.
		ArrayList<String> command = new ArrayList<String>(
				Arrays.asList("storescu", "-aet", "MODALITY", "-aec", "PACS", "127.0.0.1", "" + pacsPort));
		// Each id is series.number: images 1 and 2 of series .2 and image 1 of series .3.
		for (String image : new String[] { "2.1", "2.2", "3.1" })
			command.add(image(image).getPath());
		run(command.toArray(new String[0]));
		// Marked only after run passed, so a failed send is retried by the next caller.
		stored = true;
	}

	/** A 2x2 secondary capture image "series.number" of study STUDY, written by dump2dcm. */
	static File image(String id) throws Exception {
		// For id "2.1" this gives series "2" and number "1"; it works only for a one-character
		// series followed by the dot.
		String series = id.substring(0, 1), number = id.substring(2);
		// Each id gets its own dump and image file in dir.
		File dump = new File(dir, id + ".txt"), image = new File(dir, id + ".dcm");
		// Instance UID STUDY.id, series UID STUDY.series, patient TEST^ONE with ID P7, and a 2x2
		// image with 8 bits per pixel.
		Files.write(dump.toPath(), String.join("\n",
				"(0008,0016) UI =SecondaryCaptureImageStorage", "(0008,0018) UI [" + STUDY + "." + id + "]",
				"(0008,0020) DA [20240102]", "(0008,0030) TM [101500]", "(0008,0060) CS [OT]",
				"(0010,0010) PN [TEST^ONE]", "(0010,0020) LO [P7]", "(0020,000d) UI [" + STUDY + "]",
				"(0020,000e) UI [" + STUDY + "." + series + "]", "(0020,0010) SH [S1]", "(0020,0011) IS [" + series + "]",
				"(0020,0013) IS [" + number + "]", "(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]",
				"(0028,0010) US 2", "(0028,0011) US 2", "(0028,0100) US 8", "(0028,0101) US 8", "(0028,0102) US 7",
				"(0028,0103) US 0", "(7fe0,0010) OB 00\\40\\80\\ff", "").getBytes("US-ASCII"));
		run("dump2dcm", dump.getPath(), image.getPath());
		return image;
	}

	/** The responses of findscu (-P, -S or -W) to the keys, read from the files it extracts. */
	static List<DicomObject> find(String model, String... keys) throws Exception {
		// A fresh folder per call, so it holds only this query's response files.
		File out = Files.createTempDirectory(dir.toPath(), "find").toFile();
		// Calling title STATION; -X extracts each response into a file in the -od folder.
		ArrayList<String> command = new ArrayList<String>(Arrays.asList("findscu", model, "-aet", "STATION", "-aec",
				"PACS", "-X", "-od", out.getPath()));
		for (String key : keys) {
			command.add("-k");
			command.add(key);
		}
		command.add("127.0.0.1");
		command.add("" + pacsPort);
		run(command.toArray(new String[0]));
		ArrayList<DicomObject> result = new ArrayList<DicomObject>();
		// The files come in no sorted order; callers compare sets or a single response.
		for (File f : out.listFiles())
			result.add(read(f));
		return result;
	}

	/**
	 * Duplicate values collapse into one.
	 */
	static TreeSet<String> values(List<DicomObject> list, int tag) {
		TreeSet<String> set = new TreeSet<String>();
		for (DicomObject o : list)
			set.add(o.getString(tag));
		return set;
	}

	static DicomObject read(File f) throws Exception {
		DicomInputStream in = new DicomInputStream(f);
		try {
			// The stream is closed even when reading fails.
			return in.readDicomObject();
		} finally {
			in.close();
		}
	}

	static int count(NoahContext ctx, EntityCollection coll, String field, Object value) throws Exception {
		// Counts entities whose field equals the value, looking at no more than 10.
		EntityFindConstraints c = coll.createConstraints(ctx);
		c.setExpression(c.eq(ctx, field, value));
		return coll.findEntities(ctx, c, 10).getSize();
	}

	static List<String> filesUnder(File folder) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		// Regular files only, as path strings in natural order, the same order as a TreeSet of
		// strings.
		Files.walk(folder.toPath()).filter(Files::isRegularFile).map(Object::toString).sorted().forEach(list::add);
		return list;
	}

	/**
	 * One request of a small client of the project's toolkit, as the station sends it: N-ACTION of
	 * the action type, or N-CREATE when it is negative; returns the status of the answer.
	 */
	static int request(String cuid, DicomObject data, int actionType) throws Exception {
		// STATION initiates; PACS is the remote acceptor at pacsPort on loopback.
		NetworkApplicationEntity ae = new NetworkApplicationEntity(), pacs = new NetworkApplicationEntity();
		NetworkConnection conn = new NetworkConnection(), pacsConn = new NetworkConnection();
		ae.setAETitle("STATION");
		ae.setAssociationInitiator(true);
		ae.setNetworkConnection(conn);
		// Offers only the one SOP class as SCU, with implicit VR little endian.
		ae.setTransferCapability(DicomServicePoint.getTransferCapability(new String[] { cuid }, TransferCapability.SCU,
				new String[] { UID.ImplicitVRLittleEndian }, false));
		pacsConn.setHostname("127.0.0.1");
		pacsConn.setPort(pacsPort);
		pacs.setAETitle("PACS");
		pacs.setAssociationAcceptor(true);
		pacs.setNetworkConnection(new NetworkConnection[] { pacsConn });
		Association as = ae.connect(pacs, DicomThreadExecutor.getInstance());
		// Array cell that the response handler fills with the response command.
		DicomObject[] rsp = new DicomObject[1];
		DimseRSPHandler handler = new DimseRSPHandler() {
			@Override
			public void onDimseRSP(Association a, DicomObject cmd, DicomObject rspData) {
				rsp[0] = cmd;
			}
		};
		// A negative type sends N-CREATE of a new instance STUDY + ".8"; otherwise N-ACTION of
		// that type on a fixed instance UID.
		if (actionType < 0)
			as.ncreate(cuid, cuid, STUDY + ".8", data, UID.ImplicitVRLittleEndian, handler);
		else
			as.naction(cuid, cuid, "1.2.840.10008.1.20.1.1", actionType, data, UID.ImplicitVRLittleEndian, handler);
		// Blocks until the response is in, releases the association, then returns the Status of
		// the response command.
		as.waitForDimseRSP();
		as.release(true);
		return rsp[0].getInt(Tag.Status);
	}

	static String run(String... command) throws Exception {
		// Error output is merged and read in full before waiting.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// Waits up to 60 seconds. A process still running then makes exitValue throw
		// IllegalThreadStateException.
		p.waitFor(60, TimeUnit.SECONDS);
		// The tool's output is the failure message, and it is also returned.
		assertEquals(out, 0, p.exitValue());
		return out;
	}
}
