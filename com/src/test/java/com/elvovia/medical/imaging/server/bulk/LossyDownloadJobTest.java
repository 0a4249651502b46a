/*
 * Runs the same main in two JVMs through ProgramStart. With the argument "server" it starts the
 * server, stores the two slices of a 64 x 64 synthetic series through the storage consumer and
 * prints "STORED 2". Otherwise it starts the applet host against that server, logs in, turns on
 * medium compression, loads the exam and prints one "IMAGE n" line per slice. The test waits for
 * the server's line before starting the viewer with the server's port, then checks each IMAGE line
 * and the viewer's log. UI steps go through waitFor and onEdt, so each acts only once its window
 * or state exists.
 */
package com.elvovia.medical.imaging.server.bulk;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elvovia.medical.apps.pacs.ProgramStart;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCPConsumer;
import com.elvovia.medical.apps.pacs.startup.JPtsLoginDialog;
import com.elvovia.medical.apps.pacs.startup.JViewerAppletHost;
import com.elvovia.medical.apps.pacs.startup.PTSServer;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.view.JEntitySelectionDialog;
import com.elvovia.noah.common.NoahContext;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.dcm4che2.io.DicomOutputStream;
import org.junit.Test;

/**
 * The lossy download of the clinical viewer (the applet, through its host example) from a server
 * program: with "Compress medium" on, the exam's images arrive JPEG 2000 coded and close to the
 * stored ones. Server and viewer run in JVMs of their own (ProgramStart).
 */
public class LossyDownloadJobTest {

	static Series series() {
		Series s = new Series("1.2.826.0.1.3680043.2.1125.15.4", "1.2.826.0.1.3680043.2.1125.15.4.1");
		s.rows = s.columns = 64;
		s.slices = 2;
		// Both JVMs build the series through this method, so the viewer can recompute the stored
		// values to compare; values stay near 548..3549, for example i = 0 gives 2048 + slice.
		s.pixel = (slice, i) -> (int) (2048 + 1500 * Math.sin(i % 64 / 5.0) * Math.cos(i / 64 / 7.0)) + slice;
		return s;
	}

	/** "server": the server program with the series stored; else the applet host's part and the user's. */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("server")) {
			PTSServer.main(new String[0]);
			// The storage consumer stores under a context created for the Setup service.
			NoahContext ctx = PTSServer.server.getSecurityService().createServiceContext(PTSServer.server.getService("Setup"));
			StorageSCPConsumer consumer = new StorageSCPConsumer(ctx, false);
			Series s = series();
			for (int i = 0; i < s.slices; i++) {
				File f = File.createTempFile("slice", ".dcm");
				try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(f))) {
					out.writeDicomFile(s.slice(i));
				}
				consumer.consume(ctx, "SAMPLECO", f, false, "150", null);
			}
			// The STORED line comes after dispose, so the test's await on it also waits for the
			// consumer to be disposed.
			consumer.dispose();
			System.out.println("STORED " + s.slices);
			// Returns instead of exiting, leaving the started server in this JVM.
			return;
		}
		JViewerAppletHost.main(args);
		Window login = showing(JPtsLoginDialog.class);
		onEdt(() -> {
			List<JTextField> fields = findAll(login, JTextField.class);
			// The text field just before each password field takes the user name; both get admin.
			for (int i = 1; i < fields.size(); i++)
				if (fields.get(i) instanceof JPasswordField) {
					fields.get(i - 1).setText("admin");
					fields.get(i).setText("admin");
				}
			return null;
		});
		press("login");
		JImagingViewer viewer = (JImagingViewer) showing(JImagingViewer.class);
		// the applet opens "load exam" at once: the user closes it, turns medium compression on, loads the exam
		Window exams = showing(JEntitySelectionDialog.class);
		press("Cancel");
		// Waits until this dialog is gone, so that the next showing() call finds the newly opened
		// selection dialog and not this one.
		waitFor(() -> onEdt(() -> exams.isShowing() ? null : true));
		click(viewer, "Imaging.Images.Compress.Medium");
		click(viewer, "Imaging.Patients.LoadExam");
		Window dialog = showing(JEntitySelectionDialog.class);
		// Waits for the first table of the dialog that has a row, then selects that row as the
		// exam to load.
		JTable table = waitFor(() -> onEdt(() -> {
			for (JTable t : findAll(dialog, JTable.class))
				if (t.getRowCount() > 0)
					return t;
			return null;
		}));
		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		press("SelectEntity");
		// Waits for a patient view and exactly one thumbnail before laying out the images.
		waitFor(() -> onEdt(() -> viewer.getPatientViews().size() > 0 && thumbnails(viewer) == 1 ? true : null));
		applyHangingProtocol(viewer);
		Series s = series();
		JImageView view = view(viewer, 0);
		for (int slice = 0; slice < s.slices; slice++) {
			int n = slice + 1;
			// Image numbers start at 1 while the pixel function takes slices from 0, hence n - 1
			// in the comparison.
			ImageModel image = onEdt(() -> view.getSeries().getImageAt(n, true, 0));
			short[] pixels = onEdt(() -> (short[]) image.getSource().getBuffer());
			double error = 0;
			for (int i = 0; i < pixels.length; i++)
				error += Math.abs(pixels[i] - s.pixel.applyAsInt(n - 1, i));
			// Prints the lossy flag, the pixel count (64 x 64 = 4096) and whether the mean error
			// is below 30; the test expects "true 4096 true".
			System.out.println("IMAGE " + n + " " + image.isLossyCompressed() + " " + pixels.length + " " + (error / pixels.length < 30));
		}
		System.exit(0);
	}

	/**
	 * Polls until a showing window of the given type exists and returns it.
	 */
	static Window showing(Class<? extends Window> type) throws Exception {
		return waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return w;
			return null;
		}));
	}

	@Test
	public void lossyImagesArriveCloseToTheStoredOnes() throws Exception {
		ProgramStart server = new ProgramStart(), viewer = new ProgramStart();
		try {
			server.start(LossyDownloadJobTest.class.getName(), "server");
			assertEquals("2", server.await("STORED "));
			// The viewer connects to localhost on the port the server program was started with.
			viewer.start(LossyDownloadJobTest.class.getName(), "host=localhost", "port=" + server.port);
			assertEquals("true 4096 true", viewer.await("IMAGE 1 "));
			assertEquals("true 4096 true", viewer.await("IMAGE 2 "));
			// the downloaded models keep their coded sources: their cache holds no DICOM file to read
			assertFalse(new String(Files.readAllBytes(new File(viewer.dir, "out.log").toPath())).contains("GZIP"));
		} finally {
			// Closed in reverse order of start, viewer first, and in finally so that a failed
			// assertion still ends both JVMs.
			viewer.close();
			server.close();
		}
	}
}
