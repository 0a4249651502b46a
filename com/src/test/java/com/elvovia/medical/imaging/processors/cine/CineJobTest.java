package com.elvovia.medical.imaging.processors.cine;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Cine of the viewer (View task, "Cine") on a stored series of three slices, uniformly 0, 2000
 * and 4000: the cine view plays every frame, and its export button writes a QuickTime movie whose
 * JPEG frames come in slice order (brighter each frame), and none when the chooser is cancelled;
 * its Last button holds the last frame.
 */
public class CineJobTest {

	@Test
	public void cinePlaysAndExportsAMovie() throws Exception {
		Series series = new Series("1.2.826.0.1.3680043.2.1125.15.31", "1.2.826.0.1.3680043.2.1125.15.31.1");
		series.pixel = (slice, index) -> 2000 * slice;
		PtsImagingExamination exam = store(series);
		listNewExams();
		JImagingViewer viewer = showImages(exam, 1);
		JImageView cine = openCine(viewer);
		// at 1 frame per second the shown image runs through all three slices
		Set<Integer> shown = new HashSet<>();
		waitFor(() -> onEdt(() -> shown.add(cine.getSeries().getCurrentImageIndex()) && shown.size() == 3 ? true : null));

		File movie = new File(Files.createTempDirectory("cine").toFile(), "cine.mov");
		AbstractButton export = onEdt(() -> {
			for (AbstractButton b : findAll(viewer.getCurrentImageViewPanel(), AbstractButton.class))
				if ("E".equals(b.getName()))
					return b;
			return null;
		});
		// a file picked in the chooser and then cancelled gets no movie
		File cancelled = new File(movie.getParentFile(), "cancelled.mov");
		SwingUtilities.invokeLater(export::doClick);
		cancel(cancelled);
		settle();
		assertEquals(false, cancelled.exists());

		SwingUtilities.invokeLater(export::doClick);
		choose(movie);
		waitFor(() -> onEdt(() -> movie.length() > 0 ? true : null));

		// the QuickTime file keeps the JPEG frames unchanged: decode each and take its middle grey
		byte[] mov = Files.readAllBytes(movie.toPath());
		assertEquals("moov", new String(mov, 4, 4, "US-ASCII"));
		List<Integer> greys = new ArrayList<>();
		for (int i = 0; i + 2 < mov.length; i++)
			if ((mov[i] & 0xff) == 0xff && (mov[i + 1] & 0xff) == 0xd8 && (mov[i + 2] & 0xff) == 0xff) {
				BufferedImage frame = ImageIO.read(new ByteArrayInputStream(mov, i, mov.length - i));
				greys.add(frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2) & 0xff);
			}
		assertEquals(3, greys.size());
		assertEquals(greys.toString(), true, greys.get(0) < greys.get(1) && greys.get(1) < greys.get(2));
	}

	@Test
	public void lastButtonHoldsTheLastFrame() throws Exception {
		Series series = new Series("1.2.826.0.1.3680043.2.1125.15.32", "1.2.826.0.1.3680043.2.1125.15.32.1");
		PtsImagingExamination exam = store(series);
		listNewExams();
		JImagingViewer viewer = showImages(exam, 1);
		JImageView cine = openCine(viewer);
		press("L");
		// at 1 frame per second a running cine would be back on the first slice within half a second
		for (int i = 0; i < 20; i++) {
			assertEquals(3, (int) onEdt(() -> cine.getSeries().getCurrentImageIndex()));
			Thread.sleep(100);
		}
	}

	/** Lays out the viewer's images and opens the cine on its first view. */
	private static JImageView openCine(JImagingViewer viewer) throws Exception {
		applyHangingProtocol(viewer);
		JImageView first = view(viewer, 0);
		// the cine copies every image of the series, so it waits until the download has brought all three
		waitFor(() -> onEdt(() -> first.getSeries().getImageCount() == 3 && !first.getSeries().getAllImages().contains(null) ? true : null));
		select(first);
		// the ribbon enables Cine once it has seen the selection
		waitFor(() -> onEdt(() -> viewer.getTaskComponent("Imaging.View.Cine").isEnabled() ? true : null));
		click(viewer, "Imaging.View.Cine");
		return waitFor(() -> onEdt(() -> viewer.getCurrentImageViewPanel().getViewLayout() instanceof ImageViewCineLayout
				? viewer.getCurrentImageViewPanel().getViewLayout().getImageViews(false).get(0) : null));
	}
}
