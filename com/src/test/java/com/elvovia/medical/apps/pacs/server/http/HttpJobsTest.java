/*
 * Exercises the HTTP side of the shared test server on the port it listens on: the update
 * endpoints and client bundle, the worklist pages, the forms page, the image and thumbnail
 * servlets and recording uploads. Tests store the entities they need through a service context,
 * then call the server either directly through url and text or through the servlets' own client
 * methods. Files written or downloaded go to one temporary folder made once per class and deleted
 * after all tests.
 */
package com.elvovia.medical.apps.pacs.server.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.medical.apps.pacs.TestServer;
import com.elvovia.medical.apps.pacs.client.StartupTools;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisVoiceRec;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImage;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomJobsTest;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCPConsumer;
import com.elvovia.medical.apps.pacs.server.recordings.RecordingUploadServlet;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.server.ImageUploadServlet;
import com.elvovia.medical.imaging.server.bulk.ImageStreamServlet;
import com.elvovia.medical.imaging.server.bulk.ThumbnailStreamServlet;
import com.elvovia.medical.imaging.server.bulk.TransferImageHandler;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.RemoteClientConfig;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's own HTTP pages and servlets, on its free port. */
public class HttpJobsTest {

	/**
	 * Shared by all tests and the static helpers: downloads land here, and deleteFolder removes
	 * it.
	 */
	static File dir;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = TestServer.get().getHttpService().getPort();
		dir = Files.createTempDirectory("pts-http").toFile();
	}

	@AfterClass
	public static void deleteFolder() {
		FileTools.deleteTree(dir);
	}

	@Test
	public void updateGivesVersionFilesAndTheBundleChecksum() throws Exception {
		assertTrue(text("/update?node=version").contains("[@@@@" + PTSVersion.getVersionInfo() + "@@@@]"));
		assertTrue(text("/update?node=client").contains("!workflow.bin|"));
		// The client file comes gzipped; once unpacked it must match workflow.bin in the user
		// folder byte for byte.
		assertArrayEquals(Files.readAllBytes(FileTools.getUserDirFileSpec("workflow.bin").toPath()),
				new GZIPInputStream(new URL(url("/update?node=client&file=workflow.bin")).openStream()).readAllBytes());
		byte[] md5 = MessageDigest.getInstance("MD5").digest(
				Files.readAllBytes(FileTools.getUserDirFileSpec("www/client.zip").toPath()));
		// A positive BigInteger of the 16 digest bytes is printed as 32 zero-padded hex digits, so
		// a digest starting with a zero byte still gives 32 characters, to match the server's
		// answer after trimming and lowercasing.
		assertEquals(String.format("%032x", new java.math.BigInteger(1, md5)), text("/client.md5").trim().toLowerCase());
		// the client's self-update fetches and unpacks the bundle
		StartupTools.updateFiles("localhost", port);
		assertEquals("client", new String(Files.readAllBytes(new File(EntitiesSetup.HOME_FOLDER, "client/reports/client.txt").toPath())));
	}

	@Test
	public void worklistPagesListTodaysExams() throws Exception {
		// Only hour and minute are fixed, so the exam falls on the current date whenever this
		// runs, at 10:35.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 10);
		today.set(Calendar.MINUTE, 35);
		NoahContext ctx = TestServer.serviceContext();
		try {
			PtsImagingExamination exam = newExam(ctx, "WORKLIST");
			exam.setStartDate(ctx, today.getTime());
			exam.setState(ctx, WorkflowService.getInstance().getStateMachine().getState(ctx, WorkflowService.PERFORMED),
					false);
			exam.getCollection().putEntity(ctx, exam);
		} finally {
			ctx.close();
		}
		// A listed exam shows as a dd/MM/yy date followed by ,10:35, and this text is looked for
		// in each page.
		String line = new SimpleDateFormat("dd/MM/yy").format(today.getTime()) + ",10:35,";
		for (String page : new String[] { "/mobile", "/diagnosispdf" }) {
			// Without credentials the page answers with a form holding name=user; with admin and
			// admin it lists the exam, and with a wrong password it must not. The page is passed
			// as the message so a failure names it.
			assertTrue(page, text(page + "?worklist").contains("name=user"));
			assertTrue(page, text(page + "?worklist&user=admin&password=admin").contains(line));
			assertFalse(page, text(page + "?worklist&user=admin&password=wrong").contains(line));
		}
	}

	@Test
	public void formsAnswerWithTheServersThanksPdf() throws Exception {
		byte[] pdf = Files.readAllBytes(new File("home/www/pdfs/thanks.pdf").toPath());
		HttpURLConnection c = (HttpURLConnection) new URL(url("/forms/")).openConnection();
		// Writing a body makes HttpURLConnection send a POST; asking for the content type sends
		// the request and reads the answer's headers.
		c.setDoOutput(true);
		c.getOutputStream().write("field=value".getBytes());
		assertEquals("application/pdf", c.getContentType());
		assertArrayEquals(pdf, c.getInputStream().readAllBytes());
	}

	@Test
	public void imageServletsGiveImagesAndThumbnailsAndTakeImages() throws Exception {
		String study = "1.2.826.0.1.3680043.2.1125.12.4";
		NoahContext service = TestServer.serviceContext();
		try {
			// One image of the study is stored through StorageSCPConsumer in the PERFORMED
			// workflow state, giving an exam with one series to fetch.
			new StorageSCPConsumer(service, false).consume(service, "SAMPLECO",
					DicomJobsTest.image(dir, study, 1, "20240102"), false, WorkflowService.PERFORMED, null);
		} finally {
			service.close();
		}

		// a client of the server over HTTP, as the workstation logs in
		RemoteClientConfig config = new RemoteClientConfig(null);
		config.setNodeDescription("Test Client");
		config.setNodeVersion(PTSVersion.getVersionInfo());
		config.setHomeFolder(dir);
		config.setServerURLs(new URL[] { new URL("http", "localhost", port, "") });
		config.setUserName("admin");
		config.setUserPassword("admin".toCharArray());
		ApplicationClient client = Noah.createApplicationClient(config);
		try {
			NoahContext ctx = client.getContext();
			PtsImagingExamination exam = (PtsImagingExamination) AbstractEntity.findEntity(ctx,
					EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations"), "studyInstanceUID",
					study);
			Map<String, ImageSeries> thumbnails = ThumbnailStreamServlet.downloadThumbnails(ctx, exam.getUID(), null);
			// One series, keyed by the study UID plus .1, must come back with a thumbnail.
			assertEquals(1, thumbnails.size());
			assertTrue(thumbnails.get(study + ".1").getThumbnail() != null);

			// Positions in these result sets count from 1, so this is the first series and, below,
			// its first image.
			PtsMedicalImageSeries series = (PtsMedicalImageSeries) exam.getImageSeries(ctx).getEntities(ctx, 1).getEntityAt(ctx, 1);
			long imageUID = series.getSeriesImages(ctx).getEntities(ctx, 1).getUIDAt(ctx, 1);
			File image = download(ctx, series, imageUID);
			// The download is the gzipped DICOM file; its SOP instance UID, the study UID plus
			// .1.1, shows it is the stored image.
			assertEquals(study + ".1.1", sopInstanceUID(image));

			// the image put back under a new image of the series comes back from it
			EntityCollection images = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.MedicalImages");
			// A second image record, number 2 of the same series and folder, gets the same
			// instance UID; it is stored first so putEntity yields the UID the upload needs.
			PtsMedicalImage copy = new PtsMedicalImage(ctx, images);
			copy.setExamination(ctx, exam);
			copy.setSeries(ctx, series);
			copy.setImageFolderCode(series.getImageFolderCode());
			copy.setImageNumber(2);
			copy.setInstanceUID(study + ".1.1");
			long copyUID = images.putEntity(ctx, copy);
			ImageUploadServlet.uploadImage(ctx, copyUID, image, true);
			// Reading it back under the new UID shows the upload was kept for that record.
			assertEquals(study + ".1.1", sopInstanceUID(download(ctx, series, copyUID)));
		} finally {
			client.close();
		}
	}

	@Test
	public void recordingsOfOneExamAreUploadedToFilesOfTheirOwn() throws Exception {
		NoahContext ctx = TestServer.serviceContext();
		try {
			PtsImagingExamination exam = newExam(ctx, "RECORDINGS");
			// The exam is replaced by the copy read back under the UID putEntity returns, so the
			// recordings are made against the stored exam.
			exam = (PtsImagingExamination) exam.getCollection().getEntity(ctx, exam.getCollection().putEntity(ctx, exam));
			EntityCollection recs = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.DiagnosisVoiceRecs");
			PtsDiagnosisVoiceRec[] rec = new PtsDiagnosisVoiceRec[2];
			for (int i = 0; i < 2; i++) {
				// Each recording is stored and read back before its upload, so its UID exists;
				// each upload carries its own text.
				rec[i] = (PtsDiagnosisVoiceRec) recs.getEntity(ctx, recs.putEntity(ctx, new PtsDiagnosisVoiceRec(ctx, recs, exam)));
				File sound = new File(dir, "recording" + i);
				Files.write(sound.toPath(), ("recording " + i).getBytes());
				RecordingUploadServlet.uploadRecording(ctx, rec[i].getUID(), sound);
			}
			// Stored recordings are gzipped; each must unpack to its own text, which fails if both
			// uploads ended in one file.
			for (int i = 0; i < 2; i++)
				assertEquals("recording " + i, new String(
						new GZIPInputStream(new FileInputStream(rec[i].getVoiceRecFileName(ctx))).readAllBytes()));
		} finally {
			ctx.close();
		}
	}

	/** A new, not yet stored exam on the PACS modality, of a new stored patient. */
	static PtsImagingExamination newExam(NoahContext ctx, String lastName) throws Exception {
		EntityBase base = EntitiesSetup.getPtsBase(ctx);
		EntityCollection patients = base.getEntityCollection(ctx, "pts.patients.Patients");
		PtsPatient patient = new PtsPatient(ctx, patients);
		patient.setLastName(ctx, lastName);
		// The patient is stored and read back, but the exam is returned unstored, for the caller
		// to set up and put.
		patient = (PtsPatient) patients.getEntity(ctx, patients.putEntity(ctx, patient));
		PtsImagingExamination exam = new PtsImagingExamination(ctx, base.getEntityCollection(ctx, "pts.patients.Examinations"), patient);
		exam.setModality(ctx, (PtsModality) AbstractEntity.findEntity(ctx,
				base.getEntityCollection(ctx, "pts.equipment.Modalities"), "name", "PACS"));
		return exam;
	}

	/** The stored (gzipped) file of the image, as the exam transfer downloads it. */
	static File download(NoahContext ctx, PtsMedicalImageSeries series, long imageUID) throws Exception {
		long[] uids = { imageUID };
		// The returned path expects the transfer handler to have written the image into dir under
		// a file named by its UID.
		ImageStreamServlet.downloadImages(ctx, series.getUID(), uids, null, null, 0, 0, 2, 1.0f, null, null,
				new TransferImageHandler(ctx, EntitiesSetup.getPtsBase(ctx).getUID(), uids, null, dir), true);
		return new File(dir, "" + imageUID);
	}

	static String sopInstanceUID(File gzipped) throws Exception {
		// The file is unpacked while it is read, and the SOP instance UID of the whole dataset is
		// returned.
		try (DicomInputStream in = new DicomInputStream(new GZIPInputStream(new FileInputStream(gzipped)))) {
			return in.readDicomObject().getString(Tag.SOPInstanceUID);
		}
	}

	static String url(String path) {
		return "http://localhost:" + port + path;
	}

	/**
	 * Reads the whole answer into memory and decodes it as ISO-8859-7, whatever charset the server
	 * declares.
	 */
	static String text(String path) throws Exception {
		try (InputStream in = new URL(url(path)).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("ISO-8859-7");
		}
	}
}
