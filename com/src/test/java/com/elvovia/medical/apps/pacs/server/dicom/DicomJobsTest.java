/*
 * Runs the server's DICOM send, query/retrieve and print jobs end to end against external DICOM
 * tool processes on loopback. openListener runs once per class: it adds three ports with AE title
 * PACS_B on one free port to the PACS modality, opens the server's listeners, then logs in as
 * admin; the static client and ctx serve every test. Each test registers its peer as a modality,
 * starts it through peer(), drives the client's action models with interface proxies from fake(),
 * and polls with waitFor until the peer or the database shows the result, bounded only by the
 * JUnit timeout. stopPeers ends all peers and deletes the folder.
 */
package com.elvovia.medical.apps.pacs.server.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elvovia.medical.apps.pacs.TestServer;
import com.elvovia.medical.apps.pacs.client.ExportDicomButton;
import com.elvovia.medical.apps.pacs.client.images.DicomSendImageExporter;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPortType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintConfiguration;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmOrientation;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmSize;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFormat;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintMedium;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintResolution;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.print.DicomPrintJob;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQueryParams;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQueryStudy;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.print.PrintMedia;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.task.ClientTask;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.SubActionModel.SubAction;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.spec.view.AbstractInfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.io.DicomInputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DICOM jobs that the server runs as a client asks, against dcmtk peers on loopback: send a study
 * (DicomTo, Send), query and retrieve a remote PACS (the DICOM query view), print a film. The client's
 * views and frame are stand-ins; the buttons are the ones the client's view specs name.
 */
public class DicomJobsTest {

	/**
	 * Prefix of every study UID here. Each test appends its own study number (1, 5, 2, 3), so no
	 * two tests share a study, and image() appends ".1." plus the image number for each instance
	 * UID.
	 */
	static final String ROOT = "1.2.826.0.1.3680043.2.1125.12.";

	/**
	 * Folder for generated images, tool configs, peer logs and received files; created in
	 * openListener and removed in stopPeers.
	 */
	static File dir;
	/**
	 * Port of the server's PACS_B listeners; storescu and the query peer's host table both point
	 * at it.
	 */
	static int pacsPort;
	/**
	 * Admin session opened after the listeners exist; its context is the one every test reads and
	 * writes entities with.
	 */
	static ApplicationClient client;
	static NoahContext ctx;
	/**
	 * Every process started by peer(); they keep running across tests and are destroyed only in
	 * stopPeers.
	 */
	static List<Process> peers = new ArrayList<Process>();

	/** The PACS gets a storage listener (its STORAGE_SCP port) and its SCU titles, as the Equipment views add them. */
	@BeforeClass
	public static void openListener() throws Exception {
		dir = Files.createTempDirectory("pts-dicomjobs").toFile();
		pacsPort = TestServer.freePort();
		DicomServerService dicom = (DicomServerService) TestServer.get().getService(DicomServerService.NAME);
		NoahContext service = TestServer.serviceContext();
		try {
			// Setup uses a service context; the admin client is logged in only afterwards.
			PtsModality pacs = (PtsModality) AbstractEntity.findEntity(service, modalities(service), "name", "PACS");
			// The storage listener plus both SCU port types, all under one AE title and one port,
			// so the peers below reach the server as PACS_B.
			for (String type : new String[] { "STORAGE_SCP", "STORAGE_SCU", "QUERY_SCU" })
				addPort(service, pacs, type, "PACS_B", pacsPort);
			// Called after the ports are stored, so the listeners created from the system base can
			// include the new PACS_B port.
			dicom.createListeners(service, TestServer.get().getSystemBase(service));
		} finally {
			// Closed in finally even when setup fails, and before the admin login.
			service.close();
		}
		client = TestServer.login("admin");
		ctx = client.getContext();
	}

	@AfterClass
	public static void stopPeers() {
		// Each peer is destroyed whatever its test's outcome, so no tool process outlives the
		// class.
		for (Process p : peers)
			p.destroy();
		client.close();
		FileTools.deleteTree(dir);
	}

	@Test(timeout = 120000)
	public void sendStudyReachesThePeer() throws Exception {
		// storescp writes each file it receives here; two files mean both images of the study
		// arrived.
		File received = new File(dir, "sent");
		received.mkdir();
		int port = TestServer.freePort();
		// The peer becomes a send target through a STORAGE_SCP port titled PEER on a fresh port.
		// The storescp process then listens there under the same title.
		PtsModality peer = modality("PEER", "STORAGE_SCP", "PEER", port);
		peer(port, "storescp", "-aet", "PEER", "-od", received.getPath(), "" + port);
		// Gives the server a study to send: storescu stores two images of study ROOT + "1" into
		// PACS_B. run returns only once storescu has exited with status 0.
		run("storescu", "-aec", "PACS_B", "127.0.0.1", "" + pacsPort, image(dir, ROOT + "1", 1, "20240102").getPath(),
				image(dir, ROOT + "1", 2, "20240102").getPath());
		EntityCollection exams = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
		// The examination the server created from the stored images, found by its study UID.
		Entity exam = AbstractEntity.findEntity(ctx, exams, "studyInstanceUID", ROOT + "1");

		// A new instance of the model class that the Examinations view's Browse mode declares for
		// its DicomTo action.
		ExportDicomButton button = (ExportDicomButton) button("pts.patients.Examinations", "collectionview.Browse", "DicomTo");
		SubAction send = null;
		// Picks the sub action whose value is Send. If none matches, send stays null and the
		// trigger proxy answers null.
		for (SubAction a : button.getSubActions(ctx, null))
			if ("Send".equals(a.getValue()))
				send = a;
		// The dialog proxy returns the peer as the only chosen destination.
		EntitySelectionDialog chooser = fake(EntitySelectionDialog.class, "getSelectedEntities", new Entity[] { peer });
		// The view proxy answers the exams collection and the one selected exam. Its container's
		// client frame returns the chooser from getSelectionDialog.
		CollectionView view = fake(CollectionView.class, "getEntityCollection", exams, "getSelectedEntities",
				new Entity[] { exam }, "getViewContainer", fake(InfoViewContainer.class, "getClientFrame",
						fake(ClientFrame.class, "getSelectionDialog", chooser)));
		// The job context carries the admin context, the view, and a trigger whose sub action is
		// Send.
		button.run(fake(ClientJobExecutionContext.class, "getNoahContext", ctx, "getViewContext", view, "getTrigger",
				fake(ActionElement.class, "getSubAction", send)));
		// Polls until storescp has written both files. waitFor has no limit of its own; the
		// 120-second test timeout ends a hang.
		waitFor(() -> received.list().length == 2);
	}

	@Test(timeout = 120000)
	public void sendingOneSeriesSendsOnlyItsImages() throws Exception {
		File received = new File(dir, "series");
		received.mkdir();
		int port = TestServer.freePort();
		// A second storage peer titled SPEER with its own folder, kept apart from the first test's
		// files.
		PtsModality peer = modality("SERIESPEER", "STORAGE_SCP", "SPEER", port);
		peer(port, "storescp", "-aet", "SPEER", "-od", received.getPath(), "" + port);
		// image 1 in the study's first series, images 2 and 3 in its second
		File[] images = { image(dir, ROOT + "5", 1, "20240102"), image(dir, ROOT + "5", 2, "20240102"),
				image(dir, ROOT + "5", 3, "20240102") };
		// dcmodify gives images 2 and 3 the value ROOT + "5.2" in the tag image() wrote as ROOT +
		// "5.1". The files change before storescu reads them.
		run("dcmodify", "-nb", "-m", "(0020,000e)=" + ROOT + "5.2", images[1].getPath(), images[2].getPath());
		run("storescu", "-aec", "PACS_B", "127.0.0.1", "" + pacsPort, images[0].getPath(), images[1].getPath(),
				images[2].getPath());
		Entity exam = find("pts.patients.Examinations", "studyInstanceUID", ROOT + "5");
		// Image 2 is read after dcmodify, so the ImageSeries built from its data set describes
		// ROOT + "5.2".
		DicomInputStream in = new DicomInputStream(images[1]);
		ImageSeries series = new ImageSeries(ctx, in.readDicomObject());
		in.close();

		// the viewer's second series exported to the peer
		new DicomSendImageExporter(ctx) {
			{
				setModality(ctx, peer);
				// The view context's parent view answers the exam as its info source.
				exportImageSeries(fake(ClientJobExecutionContext.class, "getNoahContext", ctx, "getViewContext",
						fake(InfoView.class, "getParentView", fake(InfoView.class, "getInfoSource", exam))), series, null);
			}
		};
		// Waits for at least the two images of the second series.
		waitFor(() -> received.list().length >= 2);
		// Image 1's instance UID is ROOT + "5.1.1" (study + ".1." + n in image()), and no received
		// file name may end with it.
		for (String file : received.list())
			assertFalse(file, file.endsWith(ROOT + "5.1.1"));
	}

	@Test(timeout = 120000)
	public void queryListsTheRemoteStudyAndRetrieveStoresIt() throws Exception {
		int port = TestServer.freePort();
		// Storage folder of the query/retrieve peer.
		File db = new File(dir, "qr");
		db.mkdir();
		File cfg = new File(dir, "dcmqrscp.cfg");
		// Peer config: its port, a host table entry naming PACS_B at pacsPort so retrieved images
		// can go back to the server, and an AE table entry QR that stores into db.
		Files.write(cfg.toPath(), String.join("\n", "NetworkTCPPort = " + port, "MaxPDUSize = 16384",
				"MaxAssociations = 16", "HostTable BEGIN", "pacs = (PACS_B, 127.0.0.1, " + pacsPort + ")",
				"HostTable END", "VendorTable BEGIN", "VendorTable END", "AETable BEGIN",
				"QR " + db.getPath() + " RW (10, 100mb) ANY", "AETable END", "").getBytes());
		// dcmqrscp serves query and retrieve on the fresh port with this config.
		peer(port, "dcmqrscp", "-c", cfg.getPath());
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		// The studies are dated today so the query form, used with its own settings, matches them.
		String today = day.format(new Date());
		File[] images = { image(dir, ROOT + "2", 1, today), image(dir, ROOT + "2", 2, today) };
		// the patient turns 30 tomorrow
		Calendar born = new GregorianCalendar();
		// Example: run on day D of year Y, born becomes day D + 1 of year Y - 30. The thirtieth
		// birthday is therefore tomorrow and the age today is 29.
		born.add(Calendar.YEAR, -30);
		born.add(Calendar.DATE, 1);
		for (File image : images)
			run("dcmodify", "-nb", "-i", "(0010,0030)=" + day.format(born.getTime()), image.getPath());
		// Stores both images into the peer under its AE title QR.
		run("storescu", "-aec", "QR", "127.0.0.1", "" + port, images[0].getPath(), images[1].getPath());
		// The peer as a remote node, reached through a QUERY_SCP port titled QR.
		PtsModality remote = modality("REMOTE", "QUERY_SCP", "QR", port);

		// the query form of today, its modality chosen, then Refresh
		AbstractInfoViewSpec form = (AbstractInfoViewSpec) client.getViewSpec("pts.patients.DicomQuery");
		// The query view's info source is a DicomQueryParams; only its modality is changed before
		// Refresh.
		DicomQueryParams params = (DicomQueryParams) form.getInfoSource(ctx, null);
		params.setModality(remote);
		((ClientTask) button("pts.patients.DicomQuery", "entityview.EditEntity", "RefreshEntities")).run(
				fake(ClientTaskExecutionContext.class, "getNoahContext", ctx, "getViewContext",
						fake(InfoView.class, "getInfoSource", params)));
		// Reads at most 10 results; positions in a find set start at 1.
		EntityFindSet studies = params.getStudies(ctx).getEntities(ctx, 10);
		assertEquals(1, studies.getSize());
		DicomQueryStudy study = (DicomQueryStudy) studies.getEntityAt(ctx, 1);
		// image() makes the patient ID from J plus the study UID's last component, so study ROOT +
		// "2" gives J2.
		assertEquals("J2", study.getPatientID());
		// the age in completed years
		assertEquals(Integer.valueOf(29), study.getPatientAge());

		((ClientTask) button("pts.patients.DicomStudies", "collectionview.View", "RetrieveDicomNodes")).run(
				fake(ClientTaskExecutionContext.class, "getNoahContext", ctx, "getViewContext",
						fake(CollectionView.class, "getSelectedEntities", new Entity[] { study })));
		EntityCollection exams = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
		// Retrieval is checked in the local database: polls until an exam with the study UID has
		// one series holding both images.
		waitFor(() -> {
			PtsImagingExamination exam = (PtsImagingExamination) AbstractEntity.findEntity(ctx, exams,
					"studyInstanceUID", ROOT + "2");
			return exam != null && exam.getImageSeries(ctx).getEntities(ctx, 10).getSize() == 1
					&& ((PtsMedicalImageSeries) exam.getImageSeries(ctx).getEntities(ctx, 10).getEntityAt(ctx, 1))
							.getSeriesImages(ctx).getEntities(ctx, 10).getSize() == 2;
		});
	}

	@Test(timeout = 120000)
	public void filmSessionIsAcceptedByThePrinter() throws Exception {
		int port = TestServer.freePort();
		// Database folder of the print peer, where it keeps its stored print objects.
		File db = new File(dir, "db");
		db.mkdir();
		File cfg = new File(dir, "print.cfg");
		// Print peer config for a printer named FILM with AE title FILM on the fresh port.
		Files.write(cfg.toPath(), String.join("\n", "[[GENERAL]]", "[DATABASE]", "Directory = " + db,
				"[[COMMUNICATION]]", "[FILM]", "Aetitle = FILM",
				"Hostname = localhost", "Port = " + port, "Type = LOCALPRINTER", "DisplayFormat = 1,1\\2,2",
				"FilmSizeID = 8INX10IN\\14INX17IN", "EmptyImageDensity = BLACK\\WHITE", "MaxDensity = 400",
				"MinDensity = 0", "Supports12Bit = true", "PresentationLUTMatchRequired = false", "").getBytes());
		// dcmprscp runs the FILM printer from this config.
		peer(port, "dcmprscp", "-c", cfg.getPath(), "-p", "FILM");

		// a DICOM printer as the print configurations view stores it
		EntityCollection configs = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.print.PrintConfigurations");
		// AE title, host and port match the peer started above.
		PtsPrintConfiguration config = new PtsPrintConfiguration(ctx, configs);
		config.setName("FILM");
		config.setAEtitle("FILM");
		config.setHost("127.0.0.1");
		config.setPort(port);
		config.setEmptyImageDensity("BLACK");
		// Format, film size, resolution and orientation are existing entities found by name or
		// code; find returns null when nothing matches.
		config.setFormat(ctx, (PtsPrintFormat) find("pts.print.PrintFormat", "name", PtsPrintFormat.getDicomFormat(1, 1)));
		config.setFilmSize(ctx, (PtsPrintFilmSize) find("pts.print.PrintFilmSize", "name", "8in X 10in"));
		config.setResolution(ctx, (PtsPrintResolution) find("pts.print.PrintResolutions", "code", 72L));
		config.setFilmOrientation(ctx, (PtsPrintFilmOrientation) find("pts.print.FilmOrientation", "code", 1));
		// The medium is simply the first entry of its collection.
		config.setMedium(ctx, (PtsPrintMedium) EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.print.PrintMedium")
				.getEntities(ctx, 1).getEntityAt(ctx, 1));
		// Stored, then reread by the id putEntity returns, so the job gets the saved entity.
		config = (PtsPrintConfiguration) configs.getEntity(ctx, configs.putEntity(ctx, config));

		// the film of one image, as the film panel hands it to the job
		DicomInputStream in = new DicomInputStream(image(dir, ROOT + "3", 1, "20240102"));
		// The series and the image model come from this one data set.
		DicomObject dcm = in.readDicomObject();
		in.close();
		ImageSeries images = new ImageSeries(ctx, dcm);
		// The image model is given explicit VR little endian as its transfer syntax.
		images.addImage(new DicomImageModel(dcm, TransferSyntax.ExplicitVRLittleEndian));
		DicomPrintJob job = new DicomPrintJob(config);
		// One medium of kind FILM for this configuration, printing a series of one image.
		job.setPrintInfo(new ArrayList<PrintMedia>(Arrays.asList(new PrintMedia(ctx, PrintMedia.FILM, config))), images);
		List<String> alerts = new ArrayList<String>();
		// The frame's alert records its first argument; other frame methods answer null or a zero.
		ClientJobExecutionContext jobContext = fake(ClientJobExecutionContext.class, "getNoahContext", ctx,
				"getClientFrame", fake(ClientFrame.class, "alert", (Function<Object[], Object>) a -> alerts.add((String) a[0])));
		// run and refreshViews are called in turn with one context. Afterwards exactly one alert,
		// the completion message key, must have been raised.
		job.run(jobContext);
		job.refreshViews(jobContext);
		assertEquals(Arrays.asList("Messages.Print.Completed"), alerts);
		// the printer keeps the printed film session as a stored print object
		waitFor(() -> Arrays.stream(db.list()).anyMatch(f -> f.startsWith("SP_")));
	}

	/**
	 * Looks up a value of a field in a PTS collection with the admin context.
	 */
	static Entity find(String collection, String field, Object value) throws Exception {
		return AbstractEntity.findEntity(ctx, EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, collection), field, value);
	}

	/**
	 * Takes its context so openListener can pass the service context and the tests the admin one.
	 */
	static EntityCollection modalities(NoahContext c) throws Exception {
		return EntitiesSetup.getPtsBase(c).getEntityCollection(c, "pts.equipment.Modalities");
	}

	/** A CT modality on this machine with one port. */
	static PtsModality modality(String name, String type, String aeTitle, int port) throws Exception {
		EntityCollection modalities = modalities(ctx);
		PtsModality m = new PtsModality(ctx, modalities);
		m.setName(name);
		m.setHost("127.0.0.1");
		m.setManufacturer("Test");
		m.setModel("Test");
		m.setType(ctx, PtsModalityType.getType(ctx, PtsModalityType.CT));
		// Stored and reread before addPort, so the port is created under the saved modality.
		m = (PtsModality) modalities.getEntity(ctx, modalities.putEntity(ctx, m));
		addPort(ctx, m, type, aeTitle, port);
		return m;
	}

	static PtsDicomPort addPort(NoahContext c, PtsModality modality, String type, String aeTitle, int port)
			throws Exception {
		EntityCollection ports = modality.getDicomPorts(c);
		// The type name is resolved to a port type entity. The port is stored in the modality's
		// port collection and returned as reread.
		PtsDicomPort p = new PtsDicomPort(c, ports, modality);
		p.setType(c, PtsDicomPortType.getType(c, type));
		p.setDicomAETitle(aeTitle);
		p.setDicomPort(port);
		return (PtsDicomPort) ports.getEntity(c, ports.putEntity(c, p));
	}

	/** The button model of the view's mode that the client gets from the server. */
	static Object button(String view, String mode, String action) throws Exception {
		// Each call builds a fresh instance through the model class's no-argument constructor.
		return client.getViewSpec(view).getModeSpec(mode).getMainActionBar().getAction(action).getModelClass()
				.getDeclaredConstructor().newInstance();
	}

	/** A 2x2 12-bit image (number n) of the study, written into the folder by dump2dcm. */
	public static File image(File dir, String study, int n, String date) throws Exception {
		// The dump text goes to one shared image.txt, rewritten on each call; the result is named
		// study.n.dcm in the folder.
		File dump = new File(dir, "image.txt"), file = new File(dir, study + "." + n + ".dcm");
		// Patient name JOBS^ and ID J take the study UID's last component, so study ROOT + "2"
		// gives JOBS^2 and J2. The instance UID is study.1.n; the image is 2x2 with 16 bits
		// allocated and 12 stored.
		Files.write(dump.toPath(), String.join("\n", "(0008,0016) UI =SecondaryCaptureImageStorage",
				"(0008,0018) UI [" + study + ".1." + n + "]", "(0008,0020) DA [" + date + "]", "(0008,0030) TM [101500]",
				"(0008,0060) CS [OT]", "(0010,0010) PN [JOBS^" + study.substring(study.lastIndexOf('.') + 1) + "]",
				"(0010,0020) LO [J" + study.substring(study.lastIndexOf('.') + 1) + "]", "(0020,000d) UI [" + study + "]",
				"(0020,000e) UI [" + study + ".1]", "(0020,0011) IS [1]", "(0020,0013) IS [" + n + "]",
				"(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]", "(0028,0010) US 2", "(0028,0011) US 2",
				"(0028,0100) US 16", "(0028,0101) US 12", "(0028,0102) US 11", "(0028,0103) US 0",
				"(7fe0,0010) OW 0000\\0400\\0800\\0fff", "").getBytes("US-ASCII"));
		// A nonzero exit of dump2dcm fails the test through run.
		run("dump2dcm", dump.getPath(), file.getPath());
		return file;
	}

	public static void run(String... command) throws Exception {
		// Error output is merged into standard output and read in full before waiting, so the
		// process can't block on a full pipe. The output becomes the assertion message.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// Waits with no limit; only the test timeout bounds it.
		p.waitFor();
		assertEquals(out, 0, p.exitValue());
	}

	/** A dcmtk peer, running until the class ends, once its port answers. */
	static void peer(int port, String... command) throws Exception {
		// Output goes to a log named after the tool, not to a pipe, so a peer that runs for the
		// whole class never stalls on one.
		peers.add(new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(dir, command[0] + ".log")).start());
		// A peer counts as ready once a TCP connect to its port succeeds; the probe socket is
		// closed at once.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Sleeps 200 ms between tries. An exception from the condition ends the wait and fails the
		// test.
		while (!condition.call())
			Thread.sleep(200);
	}

	/**
	 * A stand-in of one of the client's interfaces: each named method answers its value (a function
	 * gets the arguments), any other its type's zero.
	 */
	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, Object... answers) {
		// answers alternate method name and value. An odd count throws on the last name, since
		// answers[i + 1] is out of bounds.
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < answers.length; i += 2)
			map.put((String) answers[i], answers[i + 1]);
		// Every call, equals, hashCode and toString included, reaches this handler. Overloads
		// share one answer because lookup is by name.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			Object answer = map.get(method.getName());
			// A Function answer computes the result from the call's arguments; args is null for a
			// method that takes none.
			if (answer instanceof Function)
				return ((Function<Object[], Object>) answer).apply(args);
			// An unnamed method with a primitive result gets that type's default, read from a new
			// one-element array: 0 for int, false for boolean.
			if (answer == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class)
				return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
			// Otherwise the named value, or null for unnamed methods returning objects or void.
			return answer;
		});
	}
}
