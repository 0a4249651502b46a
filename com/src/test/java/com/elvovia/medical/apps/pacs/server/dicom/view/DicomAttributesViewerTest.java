/*
 * Checks that DicomAttributesViewer lists the attributes of a DICOM file chosen in its file
 * chooser, using two JVMs. The test method writes a small DICOM file and starts this class's main
 * in a new JVM through ProgramStart, passing the file's path. main runs the viewer, selects that
 * file in the chooser, waits for the attribute dialog and prints one TAG line per visible tree
 * row, which the test reads back.
 */
package com.elvovia.medical.apps.pacs.server.dicom.view;

import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.ProgramStart;
import com.elvovia.medical.imaging.ViewerFixture;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.Test;

/** The tool DicomAttributesViewer shows the tags of the DICOM file picked in its chooser. */
public class DicomAttributesViewerTest {

	/** In the tool's JVM: the user's part, who picks the file named by the argument; then prints the rows shown. */
	public static void main(String[] args) throws Exception {
		// The viewer runs on its own thread, so this one stays free to find and drive its windows.
		new Thread(() -> {
			try {
				DicomAttributesViewer.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		JFileChooser chooser = ProgramStart.waitFor(() -> ViewerFixture.onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && !ViewerFixture.findAll(w, JFileChooser.class).isEmpty())
					return ViewerFixture.findAll(w, JFileChooser.class).get(0);
			return null;
		}));
		// Swing components are changed on the event dispatch thread, so the selection and its
		// approval are queued there.
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFiles(new File[] { new File(args[0]) });
			chooser.approveSelection();
		});
		JTree tree = ProgramStart.waitFor(() -> ViewerFixture.onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JAttributeSetDialog && w.isShowing())
					return ViewerFixture.findAll(w, JTree.class).get(0);
			return null;
		}));
		ViewerFixture.onEdt(() -> {
			// getRowCount counts only the rows now visible, so the children of collapsed nodes
			// print nothing.
			for (int i = 0; i < tree.getRowCount(); i++)
				System.out.println("TAG " + tree.getPathForRow(i).getLastPathComponent());
			return null;
		});
		// Exit ends the JVM, which its still showing Swing windows would otherwise keep alive.
		System.exit(0);
	}

	@Test
	public void showsTheTagsOfTheFileGiven() throws Exception {
		ProgramStart p = new ProgramStart();
		try {
			DicomObject o = new BasicDicomObject();
			o.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
			o.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4");
			o.putString(Tag.PatientName, VR.PN, "DOE^JOHN");
			File file = new File(p.dir, "image.dcm");
			try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(file))) {
				out.writeDicomFile(o);
			}
			p.start(DicomAttributesViewerTest.class.getName(), file.getPath());
			// The row printed for PatientName must carry the name written above.
			assertTrue(p.await("TAG (0010,0010)").contains("DOE^JOHN"));
		} finally {
			p.close();
		}
	}
}
