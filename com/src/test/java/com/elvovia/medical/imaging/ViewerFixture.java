package com.elvovia.medical.imaging;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.launch.PTSViewerLauncher;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCPConsumer;
import com.elvovia.medical.apps.pacs.startup.PTSWorkstation;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.JPatientView;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.AbstractEntity;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.IntBinaryOperator;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/**
 * The viewer program for the viewer's tests (run under Xvfb): PTSViewerLauncher.main in a temporary
 * working folder (in-process server on H2, frame "pts.viewer" logged in as @viewer), synthetic
 * DICOM series stored as the workstation's DICOM-folder import stores them, and the viewer opened
 * by the "ShowImages" button of the Examinations view. The program starts once per JVM, and again
 * when another test has pointed the server globals elsewhere.
 */
public class ViewerFixture {

	static File home;
	static JClientFrame frame;

	/**
	 * Set by a test class whose jobs the viewer licence hides: program() then starts the workstation
	 * (PTSWorkstation.main -test: licence WORKSTATION, frame "pts.workstation", user @workstation).
	 */
	public static boolean workstation;

	/** As a test class's @ClassRule: its tests run in the workstation program (workstation set before, cleared after). */
	public static TestRule inWorkstation() {
		return new ExternalResource() {
			@Override
			protected void before() {
				workstation = true;
			}

			@Override
			protected void after() {
				workstation = false;
			}
		};
	}

	/** The viewer program's client frame, started on first use. */
	public static synchronized JClientFrame program() throws Exception {
		if (frame == null || !new File(home, workstation ? "nodes/workstation" : "nodes/viewer").equals(EntitiesSetup.HOME_FOLDER)) {
			home = Files.createTempDirectory("pts-viewer").toFile();
			FileTools.setUserDir(home);
			EntitiesSetup.tempFolder = null;
			JClientFrame old = frame;
			if (workstation)
				PTSWorkstation.main(new String[] { "-test" });
			else
				PTSViewerLauncher.main(new String[0]);
			frame = waitFor(() -> onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JClientFrame && w != old && w.isShowing() && ((JClientFrame) w).getClientContext() != null)
						return (JClientFrame) w;
				return null;
			}));
		}
		return frame;
	}

	/** The client context of the program (user @viewer). */
	public static NoahContext context() throws Exception {
		return program().getClientContext();
	}

	/** A series to write: one file per slice, 16-bit MONOCHROME2 (MR unless set). */
	public static class Series {
		public String patientID = "P1", patientName = "TEST^ONE", studyUID, seriesUID, description = "S1",
				modality = "MR";
		public int number = 1, rows = 8, columns = 8, slices = 3;
		/** Row and column direction cosines (axial by default); slice i lies at position + i * thickness * normal. */
		public double[] orientation = { 1, 0, 0, 0, 1, 0 }, position = { 0, 0, 0 }, spacing = { 1, 1 };
		public double thickness = 1;
		/** Pixel value of (slice, row * columns + column). */
		public IntBinaryOperator pixel = (slice, index) -> 100 * slice + index;

		public Series(String studyUID, String seriesUID) {
			this.studyUID = studyUID;
			this.seriesUID = seriesUID;
		}

		/** The data set of slice i. */
		public DicomObject slice(int i) {
			DicomObject o = new BasicDicomObject();
			o.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.4");
			o.putString(Tag.SOPInstanceUID, VR.UI, seriesUID + "." + (i + 1));
			o.putString(Tag.StudyDate, VR.DA, "20240102");
			o.putString(Tag.StudyTime, VR.TM, "101500");
			o.putString(Tag.Modality, VR.CS, modality);
			o.putString(Tag.PatientName, VR.PN, patientName);
			o.putString(Tag.PatientID, VR.LO, patientID);
			o.putString(Tag.StudyInstanceUID, VR.UI, studyUID);
			o.putString(Tag.SeriesInstanceUID, VR.UI, seriesUID);
			o.putString(Tag.SeriesDescription, VR.LO, description);
			o.putInt(Tag.SeriesNumber, VR.IS, number);
			o.putInt(Tag.InstanceNumber, VR.IS, i + 1);
			double[] n = { orientation[1] * orientation[5] - orientation[2] * orientation[4],
					orientation[2] * orientation[3] - orientation[0] * orientation[5],
					orientation[0] * orientation[4] - orientation[1] * orientation[3] };
			o.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { position[0] + i * thickness * n[0],
					position[1] + i * thickness * n[1], position[2] + i * thickness * n[2] });
			o.putDoubles(Tag.ImageOrientationPatient, VR.DS, orientation);
			o.putDoubles(Tag.PixelSpacing, VR.DS, spacing);
			o.putDouble(Tag.SliceThickness, VR.DS, thickness);
			o.putInt(Tag.SamplesPerPixel, VR.US, 1);
			o.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
			o.putInt(Tag.Rows, VR.US, rows);
			o.putInt(Tag.Columns, VR.US, columns);
			o.putInt(Tag.BitsAllocated, VR.US, 16);
			o.putInt(Tag.BitsStored, VR.US, 12);
			o.putInt(Tag.HighBit, VR.US, 11);
			o.putInt(Tag.PixelRepresentation, VR.US, 0);
			o.putDouble(Tag.WindowCenter, VR.DS, 2048);
			o.putDouble(Tag.WindowWidth, VR.DS, 4096);
			byte[] b = new byte[rows * columns * 2];
			for (int p = 0; p < rows * columns; p++) {
				int v = pixel.applyAsInt(i, p);
				b[2 * p] = (byte) v;
				b[2 * p + 1] = (byte) (v >> 8);
			}
			o.putBytes(Tag.PixelData, VR.OW, b);
			return o;
		}
	}

	/**
	 * Writes the series as Part 10 files into a temporary folder and stores each file through
	 * StorageSCPConsumer, as ImportDicomExamsButton does (calling AE "SAMPLECO", exam state 150).
	 * Returns the examination of the study.
	 */
	public static PtsImagingExamination store(Series... series) throws Exception {
		NoahContext ctx = context();
		File dir = Files.createTempDirectory(home.toPath(), "import").toFile();
		StorageSCPConsumer consumer = new StorageSCPConsumer(ctx, false);
		try {
			for (Series s : series)
				for (int i = 0; i < s.slices; i++) {
					File f = new File(dir, s.seriesUID + "." + i + ".dcm");
					try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(f))) {
						out.writeDicomFile(s.slice(i));
					}
					consumer.consume(ctx, "SAMPLECO", f, false, "150", null);
				}
		} finally {
			consumer.dispose();
		}
		return (PtsImagingExamination) AbstractEntity.findEntity(ctx,
				EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations"),
				"studyInstanceUID", series[0].studyUID);
	}

	/**
	 * Opens the Examinations view of the program, selects the exam's row and presses "ShowImages";
	 * returns the viewer once the exam's thumbnails (one per series) are shown.
	 */
	public static JImagingViewer showImages(PtsImagingExamination exam, int seriesCount) throws Exception {
		return showImages(exam, seriesCount, "ShowImages");
	}

	/** The same through the exam list's button of that name ("ShowImages2": a second viewer). */
	public static JImagingViewer showImages(PtsImagingExamination exam, int seriesCount, String button) throws Exception {
		JClientFrame f = program();
		InfoView view = onEdt(() -> ((NoahClientFrameContext) f.getFrameContext()).getViewContainer().open(
				new InfoViewsContents(f.getFrameContext().getClient().getViewSpec("pts.patients.Examinations"),
						CollectionViewSpec.BROWSE_MODE)));
		waitFor(() -> onEdt(() -> {
			JTable table = find((Container) view, JTable.class);
			CollectionModel model = (CollectionModel) table.getModel();
			for (int i = 0; i < model.getRowCount(); i++)
				if (model.getUIDAt(i) == exam.getUID()) {
					table.setRowSelectionInterval(i, i);
					return true;
				}
			return null;
		}));
		JImagingViewer[] old = { null };
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JImagingViewer && w.isShowing())
					old[0] = (JImagingViewer) w;
			view.performAction(button);
			return null;
		});
		JImagingViewer viewer = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JImagingViewer && w.isShowing() && w != old[0])
					return (JImagingViewer) w;
			return null;
		}));
		waitFor(() -> onEdt(() -> thumbnails(viewer) == seriesCount ? true : null));
		return viewer;
	}

	/**
	 * Reloads the rows of the program's open collection views (the Examinations view keeps the rows
	 * it listed when first opened), so that showImages finds exams stored since (15e).
	 */
	public static void listNewExams() throws Exception {
		JClientFrame f = program();
		onEdt(() -> {
			for (JTable t : findAll(f, JTable.class))
				if (t.getModel() instanceof CollectionModel)
					((CollectionModel) t.getModel()).refresh();
			return null;
		});
	}

	/** The thumbnail count of the viewer's first patient view. */
	public static int thumbnails(JImagingViewer viewer) {
		if (viewer.getPatientViews().isEmpty())
			return 0;
		JPatientView p = viewer.getPatientViews().values().iterator().next();
		int n = 0;
		while (p.getImageViewAt(n + 1) != null)
			n++;
		return n;
	}

	/**
	 * Presses the hanging-protocol button of the first patient view (with no protocol defined for
	 * the exam, the thumbnails fill the current image panel in order) and waits until every shown
	 * view of the current panel has its images loaded.
	 */
	public static void applyHangingProtocol(JImagingViewer viewer) throws Exception {
		// the button stays disabled until the thumbnails' loader ends, and a disabled button ignores the press
		AbstractButton button = onEdt(() -> hangingProtocolButton(viewer.getPatientViews().values().iterator().next()));
		waitFor(() -> onEdt(() -> button.isEnabled() ? true : null));
		onEdt(() -> {
			button.doClick();
			return null;
		});
		waitLoaded(viewer);
	}

	static AbstractButton hangingProtocolButton(JPatientView p) throws Exception {
		java.lang.reflect.Field f = JPatientView.class.getDeclaredField("hangingProtocolButton");
		f.setAccessible(true);
		return (AbstractButton) f.get(p);
	}

	/** Waits until some view of the current image panel has a series and each that has one shows a loaded image. */
	public static void waitLoaded(JImagingViewer viewer) throws Exception {
		waitFor(() -> onEdt(() -> {
			boolean any = false;
			for (JImageView v : viewer.getCurrentImageViewPanel().getViewLayout().getImageViews(false))
				if (v.getSeries() != null) {
					if (v.getCurrentImage() == null || v.isInProgress())
						return null;
					any = true;
				}
			return any ? true : null;
		}));
		settle();
	}

	/** Clicks the ribbon button of the action (its name, e.g. "Imaging.Tools.Zoom") on the event thread. */
	public static void click(JImagingViewer viewer, String action) throws Exception {
		onEdt(() -> {
			((AbstractButton) viewer.getTaskComponent(action)).doClick();
			return null;
		});
		settle();
	}

	/** Lets queued events run. */
	public static void settle() throws Exception {
		onEdt(() -> null);
		Thread.sleep(100);
		onEdt(() -> null);
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Polls until the probe gives non-null, for at most 60 s. */
	public static <T> T waitFor(Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		T value;
		while ((value = probe.call()) == null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
		return value;
	}

	public static <T> T find(Container parent, Class<T> type) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	public static <T> java.util.List<T> findAll(Container parent, Class<T> type) {
		java.util.List<T> all = new java.util.ArrayList<>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c))
				all.add(type.cast(c));
			if (c instanceof Container)
				all.addAll(findAll((Container) c, type));
		}
		return all;
	}
}
