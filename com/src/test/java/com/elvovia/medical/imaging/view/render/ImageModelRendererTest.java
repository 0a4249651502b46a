package com.elvovia.medical.imaging.view.render;

import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.ViewerFixture.Series;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.source.ImageVirtualBufferManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntUnaryOperator;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two images of one size rendered at the same time, as an export renders on its job's thread while
 * the views repaint on the event thread: each rendering shows its own image's pixels.
 */
public class ImageModelRendererTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The first slice of an 8x8 series whose pixel p has the value pixel(p), with no window of its
	 * own, so the renderer works the window out from the pixels.
	 */
	static DicomImageModel image(String seriesUID, IntUnaryOperator pixel) throws Exception {
		Series series = new Series("1.2.3", seriesUID);
		series.pixel = (slice, p) -> pixel.applyAsInt(p);
		DicomObject slice = series.slice(0);
		slice.remove(Tag.WindowCenter);
		slice.remove(Tag.WindowWidth);
		return new DicomImageModel(slice, TransferSyntax.ExplicitVRLittleEndian, 0);
	}

	/** The grey pixels the renderer paints for the image, as the exporters call it. */
	static int[] render(DicomImageModel model) {
		BufferedImage shown = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g2d = shown.createGraphics();
		ImageModelRenderer renderer = new ImageModelRenderer();
		renderer.setPaintAnnotations(false);
		renderer.renderImage(null, 8, 8, null, g2d, model, false, false);
		g2d.dispose();
		return shown.getRaster().getPixels(0, 0, 8, 8, (int[]) null);
	}

	@Test
	public void imagesRenderedAtOnceKeepTheirPixels() throws Exception {
		EntitiesSetup.HOME_FOLDER = tmp.getRoot();
		EntitiesSetup.tempFolder = null;
		ImageVirtualBufferManager.createInstance(new File(EntitiesSetup.getTempFolder(), "swap"));
		DicomImageModel ramp = image("1.2.3.1", i -> 64 * i), halves = image("1.2.3.2", i -> i % 8 < 4 ? 1000 : 3000);
		ExecutorService threads = Executors.newFixedThreadPool(2);
		List<Future<Integer>> wrong = new ArrayList<>();
		for (DicomImageModel model : new DicomImageModel[] { ramp, halves }) {
			int[] alone = render(model);
			wrong.add(threads.submit(() -> {
				int count = 0;
				for (int i = 0; i < 2000; i++)
					if (!Arrays.equals(alone, render(model)))
						count++;
				return count;
			}));
		}
		for (Future<Integer> f : wrong)
			assertEquals(0, (int) f.get());
		threads.shutdown();
	}
}
