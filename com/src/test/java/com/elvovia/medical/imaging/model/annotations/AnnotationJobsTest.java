package com.elvovia.medical.imaging.model.annotations;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.imaging.ViewerFixture;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.tools.ObjectToolsZip;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;


import groovy.lang.GroovyClassLoader;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The measuring tools of the viewer's Tools task on a stored 64x64 series of 2 slices (pixels 0.5
 * mm wide and 0.25 mm high, the left half 1000, the right half 3000) and a series of one slice
 * with square 0.5 mm pixels: the values they show, the eraser, copy and paste, and saved
 * annotations coming back when the exam is opened again.
 */
public class AnnotationJobsTest {

	static PtsImagingExamination exam;
	static JImagingViewer viewer;
	/** A Graphics2D that draws into another one and keeps the strings drawn. */
	static Class<?> recorder;

	@ClassRule
	public static final TestRule WORKSTATION = ViewerFixture.inWorkstation();

	@BeforeClass
	public static void openSeries() throws Exception {
		Series halves = new Series("1.2.826.0.1.3680043.2.1125.15.40", "1.2.826.0.1.3680043.2.1125.15.40.1");
		halves.rows = halves.columns = 64;
		halves.slices = 2;
		halves.spacing = new double[] { 0.25, 0.5 };
		halves.pixel = (slice, index) -> index % 64 < 32 ? 1000 : 3000;
		Series square = new Series(halves.studyUID, "1.2.826.0.1.3680043.2.1125.15.40.2");
		square.rows = square.columns = 64;
		square.slices = 1;
		square.number = 2;
		square.spacing = new double[] { 0.5, 0.5 };
		square.pixel = (slice, index) -> 2000;
		exam = store(halves, square);
		viewer = showImages(exam, 2);
		applyHangingProtocol(viewer);
		recorder = new GroovyClassLoader().parseClass("class R extends java.awt.Graphics2D { @Delegate java.awt.Graphics2D g;"
				+ " List<String> texts = []\n void drawString(String s, float x, float y) { texts << s; g.drawString(s, x, y) }\n"
				+ " void drawString(String s, int x, int y) { texts << s; g.drawString(s, x, y) } }");
	}

	@Before
	public void noAnnotations() throws Exception {
		click(viewer, "Imaging.Tools.Selection");
		for (int i = 0; i < 2; i++) {
			JImageView v = view(viewer, i);
			waitFor(() -> v.getCurrentImage());
			onEdt(() -> {
				v.getCurrentImage().getAttributes().getAnnotationList().clear();
				return null;
			});
		}
	}

	/** The annotations of the view's current image. */
	static List<ImageAnnotation> annotations(JImageView v) throws Exception {
		return onEdt(() -> {
			ImageAnnotationList list = v.getCurrentImage().getAttributes().getAnnotationList();
			return list.getAnnotations() == null ? new ArrayList<>() : new ArrayList<>(list.getAnnotations());
		});
	}

	/** The strings the view draws when it paints. */
	@SuppressWarnings("unchecked")
	static List<String> texts(JImageView v) throws Exception {
		return onEdt(() -> {
			Graphics2D g = (Graphics2D) recorder.getConstructor().newInstance();
			recorder.getMethod("setG", Graphics2D.class).invoke(g,
					new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics());
			v.paintComponent(g);
			return (List<String>) recorder.getMethod("getTexts").invoke(g);
		});
	}

	/**
	 * Presses at image point (x, y) and drags through the other image points (or clicks there when
	 * there are none).
	 */
	static void gesture(JImageView v, double... imageXY) throws Exception {
		drag(v, screen(v, imageXY));
	}

	/** The second click of a double click at view pixels xy. */
	static void doubleClick(JImageView v, double[] xy) throws Exception {
		onEdt(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				v.dispatchEvent(new MouseEvent(v, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED
						? InputEvent.BUTTON1_DOWN_MASK : 0, (int) xy[0], (int) xy[1], 2, false, MouseEvent.BUTTON1));
			return null;
		});
		settle();
	}

	/** A polygon through the image points, closed by a double click on the last one. */
	static void polygon(JImageView v, double... xy) throws Exception {
		for (int i = 0; i < xy.length; i += 2)
			gesture(v, xy[i], xy[i + 1]);
		doubleClick(v, screen(v, xy[xy.length - 2], xy[xy.length - 1]));
	}

	@Test
	public void distanceInMillimetres() throws Exception {
		JImageView v = view(viewer, 0);
		click(viewer, "Imaging.Tools.Distance");
		gesture(v, 10.2, 10.2, 30, 25, 50.2, 40.2);
		assertTrue(annotations(v).get(0) instanceof DistanceAnnotation);
		// 40 pixels of 0.5 mm across, 30 of 0.25 mm down: 21.36 mm
		assertTrue(texts(v).toString(), texts(v).contains("2.14 cm"));
	}

	@Test
	public void horizontalRulerMeasuresWithThePixelWidth() throws Exception {
		// the middle 40% of the view across holds 1 cm of 0.5 mm pixels, though under 1 cm of 0.25 mm ones
		List<String> texts = texts(view(viewer, 0));
		assertTrue(texts.toString(), texts.contains("1cm"));
	}

	@Test
	public void horizontalRulerSpansItsWholeCentimetres() throws Exception {
		JImageView v = view(viewer, 0);
		int[] ruler = new int[2];
		ImageInfoAnnotation info = new ImageInfoAnnotation() {
			protected void drawHorizontalRuler(Graphics2D g2, int cm, int xLeft, int xRight, int yEdge, Color c) {
				ruler[0] = cm;
				ruler[1] = xRight - xLeft;
			}
		};
		// screen pixels per image pixel; each centimetre is 20 pixels of 0.5 mm
		double scale = onEdt(() -> {
			info.paintAnnotation(viewer, v.getCurrentImage(), new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics(),
					new Rectangle(v.getWidth(), v.getHeight()), false, ImageAnnotationColors.DEFAULT_COLORS);
			return v.getCurrentImage().getAttributes().imageToScreenDX(1);
		});
		assertEquals(ruler[0] * 20 * scale, ruler[1], 1);
	}

	@Test
	public void angleInDegrees() throws Exception {
		JImageView v = view(viewer, 1);
		click(viewer, "Imaging.Tools.Angle");
		// a click puts a right angle with arms to (+20, -20) and (+20, +20); its upper arm is dragged level
		gesture(v, 20, 32);
		assertTrue(texts(v).contains("90\u00B0"));
		gesture(v, 40, 12, 45, 22, 50, 32);
		assertTrue(texts(v).toString(), texts(v).contains("45\u00B0"));
	}

	@Test
	public void polygonAreaAndStatistics() throws Exception {
		JImageView v = view(viewer, 0);
		click(viewer, "Imaging.Tools.PolygonArea");
		polygon(v, 24.2, 10.2, 40.2, 10.2, 40.2, 20.2, 24.2, 20.2);
		// columns 24 to 40 (8 of 1000, 9 of 3000) of rows 10 to 19, 0.125 square mm each
		List<String> texts = texts(v);
		for (String line : new String[] { "Area: 21 mm\u00B2 (170 px)", "Min/Max: 1000 ... 3000", "Mean: 2058.82", "Std. dev.: 1001.22" })
			assertTrue(line + " in " + texts, texts.contains(line));
	}

	@Test
	public void ovalStatistics() throws Exception {
		JImageView v = view(viewer, 0);
		click(viewer, "Imaging.Tools.OvalArea");
		gesture(v, 4.2, 4.2, 12, 12, 20.2, 20.2);
		List<String> texts = texts(v);
		for (String line : new String[] { "Area: 27 mm\u00B2 (221 px)", "Min/Max: 1000 ... 1000", "Mean: 1000", "Std. dev.: 0" })
			assertTrue(line + " in " + texts, texts.contains(line));
	}

	@Test
	public void statisticsOfUnsignedValuesAbove32767() throws Exception {
		Series bright = new Series("1.2.826.0.1.3680043.2.1125.15.41", "1.2.826.0.1.3680043.2.1125.15.41.1") {
			@Override
			public DicomObject slice(int i) {
				DicomObject o = super.slice(i);
				o.putInt(Tag.BitsStored, VR.US, 16);
				o.putInt(Tag.HighBit, VR.US, 15);
				return o;
			}
		};
		bright.rows = bright.columns = 64;
		bright.slices = 1;
		bright.pixel = (slice, index) -> 40000;
		PtsImagingExamination brightExam = store(bright);
		listNewExams();
		// the button hides the viewer of the other tests, which is opened again below
		JImagingViewer brightViewer = showImages(brightExam, 1);
		try {
			applyHangingProtocol(brightViewer);
			JImageView v = view(brightViewer, 0);
			click(brightViewer, "Imaging.Tools.PolygonArea");
			polygon(v, 24.2, 30.2, 40.2, 30.2, 40.2, 40.2, 24.2, 40.2);
			click(brightViewer, "Imaging.Tools.OvalArea");
			gesture(v, 4.2, 4.2, 12, 12, 20.2, 20.2);
			List<String> texts = texts(v);
			assertEquals(2, annotations(v).size());
			// each line of the polygon's and the oval's statistics
			String[][] lines = { { "Min/Max: ", "40000 ... 40000" }, { "Mean: ", "40000" }, { "Std. dev.: ", "0" } };
			for (String[] line : lines) {
				assertTrue(texts.toString(), texts.contains(line[0] + line[1]));
				for (String t : texts)
					if (t.startsWith(line[0]))
						assertEquals(texts.toString(), line[0] + line[1], t);
			}
		} finally {
			viewer = showImages(exam, 2);
			applyHangingProtocol(viewer);
			// as after the other tests: the first view selected, so a tool's first click on it is not taken as selecting it
			select(view(viewer, 0));
		}
	}

	@Test
	public void arrowWithNote() throws Exception {
		JImageView v = view(viewer, 0);
		click(viewer, "Imaging.Tools.Arrow");
		gesture(v, 40.2, 40.2, 45, 45, 50.2, 50.2);
		ArrowAnnotation a = (ArrowAnnotation) annotations(v).get(0);
		assertEquals(40.2, a.cx, 0.2);
		assertEquals(40.2, a.cy, 0.2);
		assertEquals(50.2, a.labelCenterX, 0.2);
		assertEquals(50.2, a.labelCenterY, 0.2);
		assertTrue(texts(v).contains("Note"));
	}

	@Test
	public void eraserRemovesTheAnnotationClicked() throws Exception {
		JImageView v = view(viewer, 0);
		click(viewer, "Imaging.Tools.Distance");
		gesture(v, 10.2, 50.2, 30, 50.2, 50.2, 50.2);
		gesture(v, 10.2, 10.2, 30, 25, 50.2, 40.2);
		assertEquals(2, annotations(v).size());
		click(viewer, "Imaging.Tools.Eraser");
		gesture(v, 30, 50.2);
		List<String> texts = texts(v);
		assertEquals(1, annotations(v).size());
		assertTrue(texts.contains("2.14 cm") && !texts.contains("2 cm"));
	}

	@Test
	public void copyAndPasteOntoAnotherSeries() throws Exception {
		JImageView v = view(viewer, 0), other = view(viewer, 1);
		click(viewer, "Imaging.Tools.OvalArea");
		gesture(v, 4.2, 4.2, 12, 12, 20.2, 20.2);
		click(viewer, "Imaging.Tools.Selection");
		gesture(v, 12, 12);
		click(viewer, "Imaging.Tools.CopyAnnotations");
		waitFor(() -> onEdt(() -> viewer.getAnnotationClipboard().isEmpty() ? null : true));
		select(other);
		click(viewer, "Imaging.Tools.PasteAnnotations");
		waitFor(() -> annotations(other).isEmpty() ? null : true);
		assertTrue(annotations(other).get(0) instanceof OvalAreaAnnotation);
		// the same pixels of the other series: 2000 each, 0.25 square mm each
		List<String> texts = texts(other);
		for (String line : new String[] { "Area: 0.55 cm\u00B2 (221 px)", "Mean: 2000" })
			assertTrue(line + " in " + texts, texts.contains(line));
		assertEquals(1, annotations(v).size());
	}

	@Test
	public void savedAnnotationsComeBackOnReopening() throws Exception {
		JImageView v = view(viewer, 0);
		click(viewer, "Imaging.Tools.Distance");
		gesture(v, 10.2, 10.2, 30, 25, 50.2, 40.2);
		long image = onEdt(() -> v.getCurrentImage().getImageEntityUID());
		// the server's attributes file of the image, which the reopened viewer reads (the program's server runs in it)
		File att = PtsMedicalImageFiles.getImageFileNames(context(), image).getAttributesFileOnUID();
		click(viewer, "Imaging.Images.Save");
		waitFor(() -> {
			try (InputStream in = new FileInputStream(att)) {
				return ObjectToolsZip.streamToObject(in, false);
			} catch (IOException e) {
				return null;
			}
		});
		onEdt(() -> {
			viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitFor(() -> viewer.isShowing() ? null : true);
		viewer = showImages(exam, 2);
		applyHangingProtocol(viewer);
		JImageView again = view(viewer, 0);
		waitFor(() -> annotations(again).isEmpty() ? null : true);
		assertTrue(texts(again).contains("2.14 cm"));
	}
}
