package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.click;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.confirm;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.dialog;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.frame;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.home;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.open;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.refresh;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.select;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.uids;
import static com.elvovia.medical.imaging.UserInput.choose;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.launch.PTSViewerLauncher;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JConfirmSelectionDialog;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * ExportTo on the workstation's Examinations view (run under Xvfb; on Linux the button offers no
 * CD sub-action, so it exports to a folder): the folder gets the installation's viewer files next to
 * a fresh database, takes a second export once the user confirms, and the viewer program started
 * in that folder lists both exams. (DicomFolderJobsTest checks the exported images.)
 */
public class ExportToViewerTest {

	/** The viewer program started in its working folder; prints the study of each exam it lists. */
	public static class ExportedViewer {
		public static void main(String[] args) throws Exception {
			try {
				PTSViewerLauncher.main(args);
				JClientFrame f = waitFor(() -> onEdt(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JClientFrame && w.isShowing() && ((JClientFrame) w).getClientContext() != null)
							return (JClientFrame) w;
					return null;
				}));
				NoahContext ctx = f.getClientContext();
				InfoView exams = onEdt(() -> ((NoahClientFrameContext) f.getFrameContext()).getViewContainer().open(
						new InfoViewsContents(f.getFrameContext().getClient().getViewSpec("pts.patients.Examinations"),
								CollectionViewSpec.BROWSE_MODE)));
				for (long uid : waitFor(() -> uids(exams).isEmpty() ? null : uids(exams)))
					System.out.println("study " + ((PtsImagingExamination) EntitiesSetup.getPtsBase(ctx)
							.getEntityCollection(ctx, "pts.patients.Examinations").getEntity(ctx, uid)).getStudyInstanceUID());
			} finally {
				System.exit(0);
			}
		}
	}

	@Test
	public void folderHoldsTheExamTheViewerAndItsDatabase() throws Exception {
		frame();
		// the installation's files that the export copies (stand-ins of the viewer launcher and libraries)
		String[] files = { "ElvoviaView.exe", "ElvoviaView.ico", "jmatlink.dll", "lib/viewer.jar", "jre/bin/java" };
		for (String name : files) {
			File f = new File(home, name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), name.getBytes());
		}
		String first = "1.2.826.0.1.3680043.2.1125.14.4", second = "1.2.826.0.1.3680043.2.1125.14.5";
		File folder = new File(home, "export");
		folder.mkdir();
		export(RemoteServerJobsTest.storeExam(first), folder);
		copied(folder);
		for (String name : files)
			assertArrayEquals(name, name.getBytes(), Files.readAllBytes(new File(folder, name).toPath()));
		assertTrue(new File(folder, "nodes/viewer/data/elvovia.mv.db").exists());
		// a folder that holds an earlier export takes another once the user confirms
		new File(folder, "workflow.bin").delete();
		export(RemoteServerJobsTest.storeExam(second), folder);
		confirm(dialog(JConfirmSelectionDialog.class));
		copied(folder);

		// the exported viewer, started in the folder as its launcher starts it
		Process viewer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ExportedViewer.class.getName()).directory(folder)
						.redirectErrorStream(true).start();
		List<String> lines = new BufferedReader(new InputStreamReader(viewer.getInputStream())).lines()
				.collect(Collectors.toList());
		assertTrue(lines.toString(), lines.contains("study " + first) && lines.contains("study " + second));
	}

	/** Selects the exam in the Examinations view, clicks ExportTo and chooses the folder. */
	static void export(long exam, File folder) throws Exception {
		InfoView exams = open("pts.patients.Examinations");
		refresh(exams);
		select(exams, exam);
		click(exams, "ExportTo");
		choose(folder);
	}

	/** Waits for the job to copy workflow.bin, which it copies last. */
	static void copied(File folder) throws Exception {
		waitFor(() -> new File(folder, "workflow.bin").length() > 0 ? true : null);
	}
}
