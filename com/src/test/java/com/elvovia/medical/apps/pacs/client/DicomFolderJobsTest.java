package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.imaging.UserInput.choose;
import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.findAll;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSWorkstation;
import com.elvovia.medical.imaging.ViewerFixture.Series;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.SubActionModel;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTable;

import org.dcm4che2.io.DicomOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DICOM folder jobs of the workstation (run under Xvfb): PTSWorkstation.main in a temporary
 * working folder, its Examinations view, and the buttons ImportDicomExams, DicomTo ("Folder") and
 * ExportTo (on Linux it offers no CD, so it exports to a folder), each answered through its folder
 * chooser.
 */
public class DicomFolderJobsTest {

	static final String STUDY = "1.2.826.0.1.3680043.2.1125.8.1";

	static File home;
	static JClientFrame frame;
	static InfoView exams;
	static long examUID;

	@BeforeClass
	public static void startWorkstation() throws Exception {
		frame = WorkstationFixture.frame();
		home = WorkstationFixture.home;
		exams = onEdt(() -> ((NoahClientFrameContext) frame.getFrameContext()).getViewContainer().open(
				new InfoViewsContents(frame.getFrameContext().getClient().getViewSpec("pts.patients.Examinations"),
						CollectionViewSpec.BROWSE_MODE)));
	}

	/** Two images of one study, one in the chosen folder and one in a subfolder, become one exam in the view. */
	@Test
	public void importButtonAddsTheExamsOfAFolder() throws Exception {
		importStudy();
		NoahContext ctx = frame.getClientContext();
		PtsImagingExamination exam = (PtsImagingExamination) EntitiesSetup.getPtsBase(ctx)
				.getEntityCollection(ctx, "pts.patients.Examinations").getEntity(ctx, examUID);
		assertEquals(1, exam.getImageSeries(ctx).getEntities(ctx, 10).getSize());
		assertEquals(2, exam.getImages(ctx).getEntities(ctx, 10).getSize());
	}

	/**
	 * Neither export writes a DICOMDIR: DicomTo writes <patient>/<exam>/<series>/<image>.dcm Part 10
	 * files, ExportTo a viewer's database with the images gzipped under nodes/viewer/images.
	 */
	@Test
	public void exportButtonsWriteTheImagesOfTheSelectedExam() throws Exception {
		importStudy();
		onEdt(() -> {
			JTable table = find((Container) exams, JTable.class);
			CollectionModel model = (CollectionModel) table.getModel();
			for (int i = 0; i < model.getRowCount(); i++)
				if (model.getUIDAt(i) == examUID)
					table.setRowSelectionInterval(i, i);
			return null;
		});
		TreeSet<String> expected = new TreeSet<String>(Arrays.asList(STUDY + ".1.1", STUDY + ".1.2"));

		File folder = new File(home, "dicom-export");
		folder.mkdir();
		click("DicomTo");
		JMenuItem item = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (JMenuItem m : findAll(w, JMenuItem.class))
						if (m.getAction() instanceof SubActionModel.SubAction
								&& "Folder".equals(((SubActionModel.SubAction) m.getAction()).getValue()))
							return m;
			return null;
		}));
		onEdt(() -> {
			item.doClick();
			return null;
		});
		choose(folder);
		assertEquals(expected, waitFor(() -> dump(folder, ".dcm", expected.size())));

		File viewer = new File(home, "viewer-export");
		viewer.mkdir();
		click("ExportTo");
		choose(viewer);
		assertEquals(expected, waitFor(() -> dump(new File(viewer, "nodes/viewer/images"), ".dcm.gz", expected.size())));
	}

	/** Writes the study's images into a folder and imports it with the import button, once per run. */
	static synchronized void importStudy() throws Exception {
		if (examUID != 0)
			return;
		File folder = new File(home, "import");
		new File(folder, "sub").mkdirs();
		Series series = new Series(STUDY, STUDY + ".1");
		for (int i = 0; i < 2; i++) {
			DicomOutputStream out = new DicomOutputStream(new FileOutputStream(new File(i == 0 ? folder : new File(folder, "sub"), "image" + i)));
			out.writeDicomFile(series.slice(i));
			out.close();
		}
		onEdt(() -> {
			exams.performAction("ImportDicomExams");
			return null;
		});
		choose(folder);
		// the job refreshes the view, which then lists the new exam
		NoahContext ctx = frame.getClientContext();
		examUID = waitFor(() -> {
			PtsImagingExamination exam = (PtsImagingExamination) AbstractEntity.findEntity(ctx,
					EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations"),
					"studyInstanceUID", STUDY);
			return exam == null ? null : onEdt(() -> {
				CollectionModel model = (CollectionModel) find((Container) exams, JTable.class).getModel();
				for (int i = 0; i < model.getRowCount(); i++)
					if (model.getUIDAt(i) == exam.getUID())
						return exam.getUID();
				return null;
			});
		});
	}

	/** Clicks the view's button as the mouse does (buttons with sub-actions act on the click). */
	static void click(String action) throws Exception {
		onEdt(() -> {
			for (JButton b : findAll((Container) exams, JButton.class))
				if (action.equals(b.getName()))
					b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			return null;
		});
	}

	/**
	 * The SOP instance UIDs that dcmdump reads from the files under the folder with that ending
	 * (gzipped ones unpacked first); null until there are that many and each reads.
	 */
	static TreeSet<String> dump(File folder, String ending, int count) throws Exception {
		List<File> files = folder.exists() ? Files.walk(folder.toPath()).map(p -> p.toFile())
				.filter(f -> f.getName().endsWith(ending)).collect(Collectors.toList()) : List.of();
		if (files.size() != count)
			return null;
		TreeSet<String> uids = new TreeSet<String>();
		for (File f : files) {
			if (ending.endsWith(".gz")) {
				File plain = File.createTempFile("image", ".dcm", home);
				try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(f))) {
					Files.write(plain.toPath(), in.readAllBytes());
				} catch (Exception e) {
					return null;
				}
				f = plain;
			}
			Process p = new ProcessBuilder("dcmdump", "+P", "SOPInstanceUID", f.getPath()).redirectErrorStream(true)
					.start();
			String out = new String(p.getInputStream().readAllBytes());
			if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || out.indexOf('[') < 0)
				return null;
			uids.add(out.substring(out.indexOf('[') + 1, out.indexOf(']')));
		}
		return uids;
	}
}
