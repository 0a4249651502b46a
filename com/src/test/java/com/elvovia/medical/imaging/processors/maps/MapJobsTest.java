package com.elvovia.medical.imaging.processors.maps;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.ProgramStart;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.imaging.ViewerFixture;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.TreeSet;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.Test;

/**
 * The T2, diffusion and flip-angle maps of the workstation's viewer (Process task) on synthetic
 * series of one location: six images whose signal decays exponentially with the echo time, the
 * b-value or the flip angle, beside a background (columns 0 to 3) of 10 and 30. The map actions
 * exist only with a licence that is not a viewer and [Viewer] ShowProcessingTools=true in the
 * workstation.ini of the program's working folder, so the workstation runs in a JVM of its own
 * (ProgramStart) whose folder holds that setting.
 */
public class MapJobsTest {

	/** A series whose image i has the parameter (tag) value x = step * i and signal 20 + 1000 exp(-x / decay). */
	static Series series(int n, int tag, VR vr, double step, double decay) {
		Series s = new Series("1.2.826.0.1.3680043.2.1125.15.6." + n, "1.2.826.0.1.3680043.2.1125.15.6." + n + ".1") {
			@Override
			public DicomObject slice(int i) {
				DicomObject o = super.slice(i);
				o.putDouble(tag, vr, step * i);
				o.putDouble(Tag.SliceLocation, VR.DS, 0);
				return o;
			}
		};
		s.patientID = "M" + n;
		s.rows = s.columns = 16;
		s.slices = 6;
		s.pixel = (slice, index) -> index % 16 < 4 ? 10 + 20 * (index % 2)
				: 20 + (int) Math.round(1000 * Math.exp(-step * slice / decay));
		return s;
	}

	/**
	 * In the workstation's JVM: opens each series, runs the map action on it, marks a ROI on the
	 * background of the map panel's source view, confirms the map's parameters (P), and prints the
	 * values of the main map image: "<action> <background values> <signal values>".
	 */
	public static void main(String[] args) throws Exception {
		// a failed step ends the program (its windows would keep the JVM alive), so the test shows why
		Thread.currentThread().setUncaughtExceptionHandler((thread, failure) -> {
			failure.printStackTrace();
			System.exit(1);
		});
		ViewerFixture.workstation = true;
		PtsImagingExamination[] exams = { store(series(1, Tag.EchoTime, VR.DS, 10, 50)),
				store(series(2, Tag.DiffusionBValue, VR.FD, 200, 1000)), store(series(3, Tag.FlipAngle, VR.DS, 10, 50)) };
		String[] actions = { "Imaging.Process.T2Map", "Imaging.Process.DiffusionMap", "Imaging.Process.FlipAngleMap" };
		for (int m = 0; m < 3; m++) {
			JImagingViewer viewer = showImages(exams[m], 1);
			applyHangingProtocol(viewer);
			select(view(viewer, 0));
			click(viewer, actions[m]);
			JImageView source = view(viewer, 0);
			click(viewer, "Imaging.Tools.OvalArea");
			drag(source, screen(source, 0.5, 3, 2, 8, 3.5, 13));
			// the ROI is on the source image before the map's parameters are confirmed
			waitFor(() -> onEdt(() -> {
				Collection<?> roi = source.getCurrentImage().getAttributes().getAnnotationList().getAnnotations();
				return roi == null || roi.isEmpty() ? null : true;
			}));
			click(viewer, "Imaging.Tools.Selection");
			select(source);
			press("P");
			press("Confirm");
			JImageView map = view(viewer, 1);
			// the map image is added first, then computed: wait for its first value, then for the job's end
			waitFor(() -> onEdt(() -> {
				if (map.getSeries().getImageCount() > 0)
					for (short value : (short[]) map.getSeries().getImageAt(1, true, 0).getSource().getBuffer())
						if (value != 0)
							return true;
				return null;
			}));
			Thread.sleep(1000);
			short[] pixels = onEdt(() -> (short[]) map.getSeries().getImageAt(1, true, 0).getSource().getBuffer());
			TreeSet<Short> background = new TreeSet<>(), signal = new TreeSet<>();
			for (int i = 0; i < pixels.length; i++)
				(i % 16 < 4 ? background : signal).add(pixels[i]);
			System.out.println(actions[m] + " " + background + " " + signal);
		}
		System.exit(0);
	}

	@Test
	public void mapsOfSyntheticSeries() throws Exception {
		ProgramStart workstation = new ProgramStart();
		try {
			File ini = new File(workstation.dir, "workstation.ini");
			Files.write(ini.toPath(), new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8)
					.replace("ShowProcessingTools = false", "ShowProcessingTools = true").getBytes(StandardCharsets.UTF_8));
			workstation.start(MapJobsTest.class.getName());
			// T2 = 50 ms; ADC = 0.001 mm²/s, shown as 100000 * ADC; flip-angle decay = 50
			assertEquals("[0] [50]", workstation.await("Imaging.Process.T2Map "));
			assertEquals("[0] [100]", workstation.await("Imaging.Process.DiffusionMap "));
			assertEquals("[0] [50]", workstation.await("Imaging.Process.FlipAngleMap "));
		} finally {
			workstation.close();
		}
	}
}
