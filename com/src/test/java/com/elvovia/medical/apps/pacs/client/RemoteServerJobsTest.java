package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.adding;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.collection;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.ctx;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.dialog;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.fill;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.frame;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.home;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.open;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.pick;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.press;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.refresh;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.select;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.uids;
import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.findAll;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.ProgramStart;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCPConsumer;
import com.elvovia.medical.apps.pacs.startup.JPtsLoginDialog;
import com.elvovia.medical.apps.pacs.startup.PTSServer;
import com.elvovia.medical.imaging.ViewerFixture.Series;
import com.elvovia.medical.imaging.server.ImageDownloadServlet;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.JStatusBar;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.JEntitySelectionDialog;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.console.JServerConsole;
import com.elvovia.noah.server.console.script.JScriptsConsole;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workstation's jobs on a second server (run under Xvfb): the RIS-PACS server program in a JVM
 * of its own on a free loopback port, saved as a connection with the status bar's "ConnectionAdmin"
 * button and reached by choosing it in the status bar's combo (JPtsLoginDialog, user admin); there
 * its admin console (menu "noah.ServerAdministration"); and "TransferExams" from the workstation's
 * own server to it. (Its recordings list: DictationJobsTest.)
 */
public class RemoteServerJobsTest {

	/** The second server: the server program in a JVM of its own (its HTTP port free, its data in H2). */
	static ProgramStart second;
	static int port;
	static JClientFrame frame;
	static NoahClientFrameContext remote;

	@BeforeClass
	public static void start() throws Exception {
		second = new ProgramStart().start(PTSServer.class.getName());
		port = second.port;
		ProgramStart.waitFor(() -> second.get("/update?node=version"));
		frame = frame();
	}

	@AfterClass
	public static void stop() throws Exception {
		second.close();
	}

	/**
	 * Once per run: ConnectionAdmin › AddEntity, the second server's name, address and port in the
	 * form, InsertEntity, the dialog closed; then the new entry chosen in the combo and the login
	 * dialog answered.
	 */
	static synchronized NoahClientFrameContext connect() throws Exception {
		if (remote != null)
			return remote;
		JStatusBar bar = onEdt(() -> find(frame.getJMenuBar(), JStatusBar.class));
		SwingUtilities.invokeLater(() -> {
			for (JButton b : findAll(bar, JButton.class))
				if ("ConnectionAdmin".equals(b.getName()))
					b.doClick();
		});
		JInfoViewDialog admin = dialog(JInfoViewDialog.class);
		InfoView list = onEdt(() -> admin.getTopViewContainer().getFirstView());
		EntityView form = adding(list);
		fill(form, "name", "Second", "serverAddress", "localhost", "serverPort", port);
		press((InfoView) form, "InsertEntity");
		waitFor(() -> uids(list).isEmpty() ? null : true);
		SwingUtilities.invokeLater(admin::cancel);
		JComboBox<?> combo = onEdt(() -> find(bar, JComboBox.class));
		NoahClientFrameContext saved = waitFor(() -> onEdt(() -> {
			for (int i = 0; i < combo.getItemCount(); i++)
				if ("Second".equals(combo.getItemAt(i).toString()))
					return (NoahClientFrameContext) combo.getItemAt(i);
			return null;
		}));
		SwingUtilities.invokeLater(() -> combo.setSelectedItem(saved));
		login();
		waitFor(() -> onEdt(() -> frame.getFrameContext() == saved ? true : null));
		return remote = saved;
	}

	/** Answers the login dialog (server, proxy, user, password fields) as admin. */
	static void login() throws Exception {
		JPtsLoginDialog login = dialog(JPtsLoginDialog.class);
		onEdt(() -> {
			List<JTextField> fields = findAll(login.getContentPane(), JTextField.class);
			fields.get(2).setText("admin");
			((JPasswordField) fields.get(3)).setText("admin");
			for (JButton b : findAll(login.getContentPane(), JButton.class))
				if ("login".equals(b.getName()))
					SwingUtilities.invokeLater(b::doClick);
			return null;
		});
	}

	/** Chooses the frame context in the status bar's combo. */
	static void show(ClientFrameContext context) throws Exception {
		JComboBox<?> combo = onEdt(() -> find(find(frame.getJMenuBar(), JStatusBar.class), JComboBox.class));
		SwingUtilities.invokeLater(() -> combo.setSelectedItem(context));
		waitFor(() -> onEdt(() -> frame.getFrameContext() == context ? true : null));
	}

	@Test
	public void savedConnectionReachesTheSecondServer() throws Exception {
		show(connect());
		assertEquals("localhost:" + port, remote.getClient().getStatus().getServerAddress());
		assertTrue(new File(EntitiesSetup.HOME_FOLDER, "connections.cfg").exists());
		List<ClientFrameContext> saved = Noah.getClientFrameContextManager().loadContextList();
		assertEquals(1, saved.size());
		assertEquals(port, saved.get(0).getServerPort());
	}

	@Test
	public void adminConsoleRunsAScriptOnTheSecondServer() throws Exception {
		show(connect());
		SwingUtilities.invokeLater(() -> {
			for (JMenu menu : findAll(frame.getJMenuBar(), JMenu.class))
				for (Component item : menu.getMenuComponents())
					if ("noah.ServerAdministration".equals(item.getName()))
						((JMenuItem) item).doClick();
		});
		login();
		JServerConsole console = dialog(JServerConsole.class);
		JScriptsConsole scripts = waitFor(() -> onEdt(() -> find(console.getContentPane(), JScriptsConsole.class)));
		List<JTextArea> texts = onEdt(() -> findAll(scripts, JTextArea.class));
		onEdt(() -> {
			texts.get(0).setText("print ProcessHandle.current().pid()");
			for (JButton b : findAll(scripts, JButton.class))
				if ("script.run".equals(b.getName()))
					b.doClick();
			return null;
		});
		assertEquals("" + second.process.pid(), waitFor(() -> onEdt(() -> texts.get(1).getText().isEmpty() ? null : texts.get(1).getText())));
	}

	@Test
	public void transferSendsTheExamToTheSecondServer() throws Exception {
		connect();
		show(frame.getLocalFrameContext());
		String study = "1.2.826.0.1.3680043.2.1125.14.3";
		long exam = storeExam(study);
		InfoView exams = open("pts.patients.Examinations");
		refresh(exams);
		select(exams, exam);
		press(exams, "TransferExams");
		pick(dialog(JEntitySelectionDialog.class), remote.getUID());

		NoahContext rctx = remote.getClient().getContext();
		EntityCollection examinations = EntitiesSetup.getPtsBase(rctx).getEntityCollection(rctx, "pts.patients.Examinations");
		PtsImagingExamination arrived = waitFor(() -> {
			PtsImagingExamination e = (PtsImagingExamination) AbstractEntity.findEntity(rctx, examinations, "studyInstanceUID", study);
			return e != null && e.getImages(rctx).getEntities(rctx, 10).getSize() == 2 ? e : null;
		});
		// the images read back from the second server (gzipped, as it keeps them) are the two stored
		// ones; the records arrive before their files
		EntityFindSet images = arrived.getImages(rctx).getEntities(rctx, 10);
		TreeSet<String> uids = waitFor(() -> {
			TreeSet<String> read = new TreeSet<String>();
			for (int i = 1; i <= images.getSize(); i++) {
				// until its file is there the server answers the download with an error
				try (DicomInputStream in = new DicomInputStream(new GZIPInputStream(new FileInputStream(
						(File) ImageDownloadServlet.downloadImageFile(rctx, images.getUIDAt(rctx, i), 1.0F, null)[1])))) {
					read.add(in.readDicomObject().getString(Tag.SOPInstanceUID));
				} catch (Exception e) {
					return null;
				}
			}
			return read;
		});
		assertEquals(new TreeSet<String>(Arrays.asList(study + ".1.1", study + ".1.2")), uids);
	}

	/**
	 * Stores a study of one series of two images in the workstation, as its DICOM-folder import
	 * stores them (StorageSCPConsumer, calling AE "SAMPLECO", state 150); returns the exam's UID.
	 */
	static long storeExam(String study) throws Exception {
		Series series = new Series(study, study + ".1");
		series.slices = 2;
		NoahContext ctx = ctx();
		File dir = Files.createTempDirectory(home.toPath(), "import").toFile();
		StorageSCPConsumer consumer = new StorageSCPConsumer(ctx, false);
		try {
			for (int i = 0; i < series.slices; i++) {
				File f = new File(dir, i + ".dcm");
				try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(f))) {
					out.writeDicomFile(series.slice(i));
				}
				consumer.consume(ctx, "SAMPLECO", f, false, "150", null);
			}
		} finally {
			consumer.dispose();
		}
		return AbstractEntity.findEntity(ctx, collection("pts.patients.Examinations"), "studyInstanceUID", study).getUID();
	}
}
