/*
 * Runs each exporter of the viewer's Export menu on stored series and reads back what it wrote.
 * openSeries stores a three-slice series whose value at index p of slice s is 64 * p + s, and a
 * one-slice series S2 whose columns 0 to 3 hold 1000 and 4 to 7 hold 3000, then shows both. Each
 * test drives the menu, through export or the same steps, then polls with waitFor until the file,
 * clipboard image or sheet can be read. Pixels shown as grey are checked against grey of the
 * stored value.
 */
package com.elvovia.medical.imaging.exporters;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.imaging.ViewerFixture;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import jxl.Sheet;
import jxl.Workbook;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;

/**
 * The Export menu of the workstation's viewer (Images task) on a stored 8x8 series of 3 slices:
 * each exporter writes the selected series with the pixels and values of its images.
 */
public class ImageExportJobsTest {

	/**
	 * Opened once in openSeries and shared by every test; view 0 shows series and view 1 shows
	 * halves, as the S1 folder and the S2 sheet cell bear out.
	 */
	static JImagingViewer viewer;
	static Series series, halves;

	/**
	 * A fresh folder for each test, so no test finds another test's exported files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static final TestRule WORKSTATION = ViewerFixture.inWorkstation();

	@BeforeClass
	public static void openSeries() throws Exception {
		// Study UID, then series UID; halves reuses the study UID, so store puts both series into
		// one exam.
		series = new Series("1.2.826.0.1.3680043.2.1125.15.1", "1.2.826.0.1.3680043.2.1125.15.1.1");
		// Slice 1, index 10 gives 641; every value stays under 4096, at most 64 * 63 + 2 = 4034,
		// so grey keeps it below 256.
		series.pixel = (slice, index) -> 64 * index + slice;
		// Each slice header gets AcquisitionTime 101612, which the ROI sheet shows as 10:16:12.
		halves = new Series(series.studyUID, "1.2.826.0.1.3680043.2.1125.15.1.2") {
			@Override
			public DicomObject slice(int i) {
				DicomObject o = super.slice(i);
				o.putString(Tag.AcquisitionTime, VR.TM, "101612");
				return o;
			}
		};
		halves.number = 2;
		halves.description = "S2";
		halves.slices = 1;
		// Index % 8 is the column, so columns 0 to 3 are 1000 and 4 to 7 are 3000.
		halves.pixel = (slice, index) -> index % 8 < 4 ? 1000 : 3000;
		viewer = showImages(store(series, halves), 2);
		applyHangingProtocol(viewer);
	}

	/** Selects the series, runs the exporter from the Export menu, confirms its parameters and picks a new folder. */
	File export(String exporter, boolean folder) throws Exception {
		// View 0 is selected first, as the exporters act on the selected series.
		select(view(viewer, 0));
		menu(viewer, "Imaging.Images.Export", exporter);
		press("Confirm");
		// A new folder on each call keeps the three exports of one test apart.
		File dir = tmp.newFolder();
		// The clipboard export passes false, as it asks for no folder; the unused folder is still
		// returned.
		if (folder)
			choose(dir);
		return dir;
	}

	/** The grey the window of the series (centre 2048, width 4096) gives the value. */
	static int grey(int value) {
		// Maps 0 to 4095 onto 0 to 255 by integer division: 2048 gives 128, and 4034 gives 252.
		return value * 256 / 4096;
	}

	@Test
	public void imagesToPngJpegAndBmp() throws Exception {
		for (String format : new String[] { "Png", "Jpeg", "Bmp" }) {
			File dir = new File(export("Imaging.Images.Export" + format, true), "S1");
			// Jpeg files end in .jpg, the other formats in .png or .bmp.
			String suffix = format.equals("Jpeg") ? ".jpg" : "." + format.toLowerCase();
			for (int i = 0; i < 3; i++) {
				// File names count from one, so slice i is written as img00(i + 1).
				File f = new File(dir, "img00" + (i + 1) + suffix);
				// A read that fails while the file is still absent or partial yields null, so the
				// wait goes on.
				BufferedImage image = waitFor(() -> {
					try {
						return ImageIO.read(f);
					} catch (Exception e) {
						return null;
					}
				});
				assertEquals(8, image.getWidth());
				// Pixel p sits at column p % 8, row p / 8; JPEG is lossy and may be off by 8
				// greys, while PNG and BMP must match exactly.
				for (int p = 0; p < 64; p++)
					assertEquals(format + " " + i + " " + p, grey(series.pixel.applyAsInt(i, p)),
							image.getRaster().getSample(p % 8, p / 8, 0), format.equals("Jpeg") ? 8 : 0);
			}
		}
	}

	@Test
	public void rawValuesToAscii() throws Exception {
		File f = new File(export("Imaging.Images.ExportAscii", true), "S1/img002.txt");
		// Waits until all 8 rows are there, so a half-written file is not taken.
		List<String> lines = waitFor(() -> f.exists() && Files.readAllLines(f.toPath()).size() == 8 ? Files.readAllLines(f.toPath()) : null);
		// Values of a row are split on single spaces; p = 9 is row 1, column 1, holding 64 * 9 + 1
		// = 577.
		for (int p = 0; p < 64; p++)
			assertEquals(String.valueOf(series.pixel.applyAsInt(1, p)), lines.get(p / 8).split(" ")[p % 8]);
	}

	@Test
	public void currentImageToTheClipboard() throws Exception {
		// Replaces the clipboard contents with an ImageSelection of null before exporting, so an
		// image found afterwards comes from this export.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ClipboardImageExporter.ImageSelection(null), null);
		export("Imaging.Images.ExportClipboard", false);
		BufferedImage image = waitFor(() -> (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard()
				.getData(DataFlavor.imageFlavor));
		// The current image is slice 0, and its greys are compared with no tolerance.
		for (int p = 0; p < 64; p++)
			assertEquals(grey(series.pixel.applyAsInt(0, p)), image.getRaster().getSample(p % 8, p / 8, 0));
	}

	@Test
	public void storedImagesToDicom() throws Exception {
		File f = new File(export("Imaging.Images.ExportDicom", true), "S1/img003.dcm");
		DicomObject o = waitFor(() -> {
			try (DicomInputStream in = new DicomInputStream(f)) {
				return in.readDicomObject();
			} catch (Exception e) {
				return null;
			}
		});
		// Rebuilds slice 2's stored header to compare with the exported img003.
		DicomObject stored = series.slice(2);
		assertEquals(stored.getString(Tag.SOPInstanceUID), o.getString(Tag.SOPInstanceUID));
		// The pixel bytes must be identical, so stored values are written, not rendered greys.
		assertArrayEquals(stored.getBytes(Tag.PixelData), o.getBytes(Tag.PixelData));
	}

	@Test
	public void roiStatisticsToExcel() throws Exception {
		JImageView view = view(viewer, 1);
		click(viewer, "Imaging.Tools.OvalArea");
		// Drags the oval over image x 0.5 to 3.5, which stays inside columns 0 to 3 of halves.
		drag(view, screen(view, 0.5, 2.5, 2, 4, 3.5, 5.5));
		click(viewer, "Imaging.Tools.Selection");
		// The ROI export runs on view 1, so export, which selects view 0, is not used here.
		select(view);
		menu(viewer, "Imaging.Images.Export", "Imaging.Images.ExportROI");
		press("Confirm");
		File f = new File(tmp.newFolder(), "roi.xls");
		choose(f.getParentFile());
		// Polls until the ROI sheet has a row at index 2, the first row after the headers.
		Sheet sheet = waitFor(() -> {
			try {
				Sheet s = Workbook.getWorkbook(f).getSheet("ROI");
				return s.getRows() > 2 ? s : null;
			} catch (Exception e) {
				return null;
			}
		});
		// series, acquisition time, then min., max. and mean of the oval, which lies in the left half
		assertEquals("S2 10:16:12", sheet.getCell(7, 2).getContents() + " " + sheet.getCell(9, 2).getContents());
		assertEquals("mean", sheet.getCell(16, 1).getContents());
		// Columns 14 to 16 hold min., max. and mean, each 1000.0.
		for (int c = 14; c <= 16; c++)
			assertEquals("1000.0", sheet.getCell(c, 2).getContents());
	}
}
