package com.elvovia.medical.apps.pacs.server.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.TestServer;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPortType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.query.QueryRetrieveSCU;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.ApplicationServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DICOM listeners of the PACS modality, opened as the Dicom service opens them, against dcmtk
 * peers on loopback.
 */
public class DicomServicesTest {

	static final String STUDY = "1.2.826.0.1.3680043.2.1125.7.1";

	static File dir;
	static int pacsPort, destPort;
	static PtsDicomPort queryPort;
	static PtsModality station;

	@BeforeClass
	public static void openListeners() throws Exception {
		ApplicationServer server = TestServer.get();
		dir = Files.createTempDirectory("pts-dicom").toFile();
		pacsPort = TestServer.freePort();
		destPort = TestServer.freePort();
		NoahContext ctx = TestServer.serviceContext();
		try {
			EntityCollection modalities = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.Modalities");
			PtsModality pacs = (PtsModality) AbstractEntity.findEntity(ctx, modalities, "name", "PACS");
			pacs.setHost("127.0.0.1");
			pacs = (PtsModality) modalities.getEntity(ctx, modalities.putEntity(ctx, pacs));
			addPort(ctx, pacs, "STORAGE_SCP", "PACS", pacsPort);
			addPort(ctx, pacs, "WORKLIST_SCP", "PACS", pacsPort);
			queryPort = addPort(ctx, pacs, "QUERY_SCP", "PACS", pacsPort);
			station = new PtsModality(ctx, modalities);
			station.setName("STATION");
			station.setHost("127.0.0.1");
			station.setManufacturer("Test");
			station.setModel("Test");
			station.setType(ctx, PtsModalityType.getType(ctx, PtsModalityType.CT));
			station = (PtsModality) modalities.getEntity(ctx, modalities.putEntity(ctx, station));
			addPort(ctx, station, "STORAGE_SCP", "DEST", destPort);
			addPort(ctx, station, "WORKLIST_SCU", "STATION", 0);
			((DicomServerService) server.getService(DicomServerService.NAME)).createListeners(ctx,
					server.getSystemBase(ctx));
		} finally {
			ctx.close();
		}
	}

	@AfterClass
	public static void deleteFolder() {
		FileTools.deleteTree(dir);
	}

	@Test
	public void storedImageIsFoundAndMoved() throws Exception {
		File image = new File(dir, "image.dcm");
		run("dump2dcm", dump().getPath(), image.getPath());
		run("storescu", "-aet", "MODALITY", "-aec", "PACS", "127.0.0.1", "" + pacsPort, image.getPath());

		Process storescp = null;
		NoahContext ctx = TestServer.serviceContext();
		try {
			PtsImagingExamination exam = (PtsImagingExamination) AbstractEntity.findEntity(ctx,
					EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations"),
					"studyInstanceUID", STUDY);
			assertEquals(WorkflowService.PERFORMED, exam.getState(ctx).getCode(ctx));
			// the series tab of the exam reads the SQL view of its series
			PtsExamSeries series = (PtsExamSeries) exam.getExamSeriesList(ctx).getEntities(ctx, 10).getEntityAt(ctx, 1);
			assertEquals(1, series.getImageCount());

			QueryRetrieveSCU scu = new QueryRetrieveSCU(ctx, "PACS_QR", queryPort);
			DicomObject keys = QueryRetrieveSCU.getQueryTemplate(1);
			keys.putString(Tag.PatientID, VR.LO, "P1");
			ArrayList<DicomObject> studies = scu.performQuery(1, keys, null);
			assertEquals(1, studies.size());
			assertEquals(STUDY, studies.get(0).getString(Tag.StudyInstanceUID));

			File received = new File(dir, "received");
			received.mkdir();
			storescp = new ProcessBuilder("storescp", "-aet", "DEST", "-od", received.getPath(), "" + destPort)
					.redirectErrorStream(true).redirectOutput(new File(dir, "storescp.log")).start();
			Thread.sleep(1000);
			scu.setMoveDest("DEST");
			ArrayList<DicomObject> move = new ArrayList<DicomObject>();
			move.add(studies.get(0));
			scu.performMove(move, null);
			assertEquals(1, received.list().length);
		} finally {
			ctx.close();
			if (storescp != null)
				storescp.destroy();
		}
	}

	@Test
	public void worklistListsTheScheduledExamOfTheStation() throws Exception {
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
			exam.setStartDate(ctx, new Date(System.currentTimeMillis() + 3600 * 1000));
			exam.setDuration(ctx, 30);
			exam.setState(ctx, WorkflowService.getInstance().getStateMachine().getState(ctx, WorkflowService.SCHEDULED),
					false);
			examUID = exams.putEntity(ctx, exam);
		} finally {
			ctx.close();
		}
		// a query without a scheduled date asks for the next 24 hours
		String out = run("findscu", "-v", "-W", "-aet", "STATION", "-aec", "PACS", "-k",
				"ScheduledProcedureStepSequence[0].Modality=CT", "-k",
				"ScheduledProcedureStepSequence[0].ScheduledStationAETitle=STATION", "-k",
				"ScheduledProcedureStepSequence[0].ScheduledProcedureStepStartDate", "-k", "AccessionNumber",
				"127.0.0.1", "" + pacsPort);
		assertTrue(out, out.replace(" ]", "]").contains("[" + examUID + "]"));
	}

	static PtsDicomPort addPort(NoahContext ctx, PtsModality modality, String type, String aeTitle, int port)
			throws Exception {
		EntityCollection ports = modality.getDicomPorts(ctx);
		PtsDicomPort p = new PtsDicomPort(ctx, ports, modality);
		p.setType(ctx, PtsDicomPortType.getType(ctx, type));
		p.setDicomAETitle(aeTitle);
		p.setDicomPort(port);
		return (PtsDicomPort) ports.getEntity(ctx, ports.putEntity(ctx, p));
	}

	/** A 2x2 secondary capture image of study STUDY, as a dcmtk dump. */
	static File dump() throws Exception {
		File f = new File(dir, "image.txt");
		Files.write(f.toPath(), String.join("\n",
				"(0008,0016) UI =SecondaryCaptureImageStorage", "(0008,0018) UI [" + STUDY + ".2.1]",
				"(0008,0020) DA [20240102]", "(0008,0030) TM [101500]", "(0008,0060) CS [OT]",
				"(0010,0010) PN [TEST^ONE]", "(0010,0020) LO [P1]", "(0020,000d) UI [" + STUDY + "]",
				"(0020,000e) UI [" + STUDY + ".2]", "(0020,0010) SH [S1]", "(0020,0011) IS [1]", "(0020,0013) IS [1]",
				"(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]", "(0028,0010) US 2", "(0028,0011) US 2",
				"(0028,0100) US 8", "(0028,0101) US 8", "(0028,0102) US 7", "(0028,0103) US 0",
				"(7fe0,0010) OB 00\\40\\80\\ff", "").getBytes("US-ASCII"));
		return f;
	}

	static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor(60, TimeUnit.SECONDS);
		assertEquals(out, 0, p.exitValue());
		return out;
	}
}
