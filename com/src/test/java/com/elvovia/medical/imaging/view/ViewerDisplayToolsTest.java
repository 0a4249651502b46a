package com.elvovia.medical.imaging.view;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.imaging.model.ImageAttributes;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The display tools of the viewer program (Tools task, View task's window presets) on a stored
 * 8x8 image whose quadrants hold 500 (top left), 1500 (top right), 2500 (bottom left) and 3500
 * (bottom right), shown through the window 2048/4096 as greys 31, 94, 156 and 219 (the view's background is black).
 */
public class ViewerDisplayToolsTest {

	static PtsImagingExamination exam;

	JImagingViewer viewer;
	JImageView view;

	@BeforeClass
	public static void storeImage() throws Exception {
		Series s = new Series("1.2.826.0.1.3680043.2.1125.15.35", "1.2.826.0.1.3680043.2.1125.15.35.1") {
			@Override
			public DicomObject slice(int i) {
				// two windows: the full range first, then a narrow one around 1000
				DicomObject o = super.slice(i);
				o.putDoubles(Tag.WindowCenter, VR.DS, new double[] { 2048, 1000 });
				o.putDoubles(Tag.WindowWidth, VR.DS, new double[] { 4096, 200 });
				o.putStrings(Tag.WindowCenterWidthExplanation, VR.LO, new String[] { "FULL", "NARROW" });
				return o;
			}
		};
		s.slices = 1;
		s.pixel = (slice, index) -> 500 + (index % 8 < 4 ? 0 : 1000) + (index / 8 < 4 ? 0 : 2000);
		exam = store(s);
	}

	@Before
	public void openImage() throws Exception {
		viewer = showImages(exam, 1);
		applyHangingProtocol(viewer);
		view = view(viewer, 0);
		select(view);
	}

	@After
	public void closeViewer() throws Exception {
		if (viewer != null)
			SwingUtilities.invokeAndWait(() -> viewer.setVisible(false));
	}

	/** The grey shown at (fx, fy) of the view's middle square (-0.5..0.5 spans the fitted image). */
	int shown(double fx, double fy) throws Exception {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			view.paint(image.getGraphics());
			int size = Math.min(view.getWidth(), view.getHeight());
			return image.getRGB((int) (view.getWidth() / 2 + fx * size), (int) (view.getHeight() / 2 + fy * size)) & 0xff;
		});
	}

	/** The greys shown in the middles of the top-left, top-right, bottom-left and bottom-right quarters. */
	int[] quarters() throws Exception {
		return new int[] { shown(-0.25, -0.25), shown(0.25, -0.25), shown(-0.25, 0.25), shown(0.25, 0.25) };
	}

	ImageAttributes attributes() throws Exception {
		return onEdt(() -> view.getCurrentImage().getAttributes());
	}

	/** Drags from the view's middle by (dx, dy) view pixels (the first half of the way starts the drag). */
	void dragBy(int dx, int dy) throws Exception {
		int x = onEdt(() -> view.getWidth() / 2), y = onEdt(() -> view.getHeight() / 2);
		drag(view, x, y, x + dx / 2, y + dy / 2, x + dx, y + dy);
	}

	@Test
	public void windowLevelByDraggingInContrastMode() throws Exception {
		click(viewer, "Imaging.Tools.Contrast");
		// 100 px left narrows the width by 149, 100 px up raises the centre by 149
		dragBy(-100, -100);
		assertEquals(2197, attributes().getWindowCenter());
		assertEquals(3947, attributes().getWindowWidth());
		// the window 224..4170 shows value v as grey (v - 224) * 256 / 3947, rounded
		assertArrayEquals(new int[] { 18, 83, 148, 212 }, quarters());
	}

	@Test
	public void windowPresetFromTheMenu() throws Exception {
		menu(viewer, "Imaging.View.WindowPresets", "NARROW");
		waitFor(() -> attributes().getWindowWidth() == 200 ? true : null);
		assertEquals(1000, attributes().getWindowCenter());
		// 500 lies below the window 900..1100, the rest above it
		assertArrayEquals(new int[] { 0, 255, 255, 255 }, quarters());
	}

	@Test
	public void zoomByDragging() throws Exception {
		click(viewer, "Imaging.Tools.Zoom");
		// 16 px down halves the zoom: the image shrinks to the middle half of the view
		dragBy(0, 16);
		assertEquals(0.5, attributes().getZoomFactor(), 1e-9);
		assertArrayEquals(new int[] { 31, 94, 156, 219 },
				new int[] { shown(-0.125, -0.125), shown(0.125, -0.125), shown(-0.125, 0.125), shown(0.125, 0.125) });
		assertEquals(0, shown(-0.4, -0.4));
	}

	@Test
	public void panByDragging() throws Exception {
		click(viewer, "Imaging.Tools.Pan");
		int half = onEdt(() -> Math.min(view.getWidth(), view.getHeight()) / 2);
		// half the image to the right: the right half of the view shows the image's left half
		dragBy(half, 0);
		assertEquals(4, attributes().getPanX(), 0.05);
		assertEquals(0, attributes().getPanY(), 0);
		assertArrayEquals(new int[] { 0, 31, 0, 156 }, quarters());
	}

	@Test
	public void rotateClockwiseAndBack() throws Exception {
		click(viewer, "Imaging.Tools.RotateCW");
		assertArrayEquals(new int[] { 156, 31, 219, 94 }, quarters());
		click(viewer, "Imaging.Tools.RotateCCW");
		assertArrayEquals(new int[] { 31, 94, 156, 219 }, quarters());
	}

	@Test
	public void flipHorizontallyAndVertically() throws Exception {
		click(viewer, "Imaging.Tools.FlipHorizontal");
		assertArrayEquals(new int[] { 94, 31, 219, 156 }, quarters());
		click(viewer, "Imaging.Tools.FlipVertical");
		assertArrayEquals(new int[] { 219, 156, 94, 31 }, quarters());
	}

	@Test
	public void invert() throws Exception {
		click(viewer, "Imaging.Tools.Invert");
		assertArrayEquals(new int[] { 255 - 31, 255 - 94, 255 - 156, 255 - 219 }, quarters());
	}
}
