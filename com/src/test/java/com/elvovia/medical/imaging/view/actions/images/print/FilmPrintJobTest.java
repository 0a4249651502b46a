/*
 * Runs a real DICOM print round trip against dcmtk's dcmprscp, started as a child process. The
 * test picks a free port and writes a print config for a local printer FILMER with its own
 * database folder. It starts the peer and waits until it accepts connections, then stores a series
 * of 8x8 slices and adds a matching print configuration entity. Through the Print menu and the
 * selection dialog it builds a film panel of the series, presses Print, and polls the peer's
 * database for three hardcopy and three SP_ files. It then checks each film's size and middle
 * pixel. The peer is destroyed in finally whatever the outcome.
 */
package com.elvovia.medical.imaging.view.actions.images.print;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintConfiguration;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmOrientation;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmSize;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFormat;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintMedium;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintResolution;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.ViewerFixture;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.print.ImageViewFilmGridLayout;
import com.elvovia.noah.client.rich.view.JEntitySelectionDialog;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;

/**
 * Film printing from the workstation's viewer to dcmtk's print SCP (dcmprscp, configured in a
 * temporary folder): the Print menu makes a film panel of the selected series for a DICOM printer
 * configuration, and the Print button sends the film session, whose films the peer stores.
 */
public class FilmPrintJobTest {

	/**
	 * A fresh folder per test holds the config, the peer's database and its log, and JUnit deletes
	 * it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static final TestRule WORKSTATION = ViewerFixture.inWorkstation();

	@Test
	public void filmSessionReachesThePrintPeer() throws Exception {
		int port;
		// Port 0 lets the operating system choose a free port; the socket is closed at once so
		// dcmprscp can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File db = tmp.newFolder("db"), cfg = tmp.newFile("print.cfg");
		// FILMER's AE title and port must equal what addPrinter stores; DisplayFormat 1,1 and
		// 8INX10IN correspond to the STANDARD\1,1 format and the 8in X 10in film size chosen
		// there.
		Files.write(cfg.toPath(), ("[[GENERAL]]\n[DATABASE]\nDirectory = " + db + "\n[PRINT]\nDirectory = " + tmp.getRoot()
				+ "\nMinPrintResolution = 64\\64\nMaxPrintResolution = 8192\\8192\n[[COMMUNICATION]]\n[FILMER]\n"
				+ "Type = LOCALPRINTER\nAetitle = FILMER\nHostname = localhost\nPort = " + port + "\nImplicitOnly = true\n"
				+ "DisplayFormat = 1,1\nFilmSizeID = 8INX10IN\nMinDensity = 0\nMaxDensity = 400\nSupports12Bit = true\n"
				+ "PresentationLUTMatchRequired = false\n").getBytes());
		// Output and errors go to scp.log, so the peer never blocks on a full pipe.
		Process scp = new ProcessBuilder("dcmprscp", "-c", cfg.getPath(), "-p", "FILMER").redirectErrorStream(true)
				.redirectOutput(tmp.newFile("scp.log")).start();
		try {
			// Retries until a TCP connect succeeds; a refused connect yields null, so waitFor
			// keeps polling.
			waitFor(() -> {
				try (Socket s = new Socket("localhost", port)) {
					return true;
				} catch (Exception e) {
					return null;
				}
			});
			Series series = new Series("1.2.826.0.1.3680043.2.1125.15.3", "1.2.826.0.1.3680043.2.1125.15.3.1");
			// Every pixel gets a distinct value per slice, for example index 36 of slice 0 gives
			// 64 * 36 = 2304.
			series.pixel = (slice, index) -> 64 * index + slice;
			JImagingViewer viewer = showImages(store(series), 1);
			// The configuration must exist before the Print menu asks for one.
			addPrinter(port);
			applyHangingProtocol(viewer);
			select(view(viewer, 0));
			menu(viewer, "Imaging.Images.Print", "Imaging.View.Layout.NewFilmImagePanel");
			// Takes the first table with rows in any showing selection dialog, since the dialog
			// may appear before its rows load.
			JTable configs = waitFor(() -> onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JEntitySelectionDialog && w.isShowing())
						for (JTable t : findAll(w, JTable.class))
							if (t.getRowCount() > 0)
								return t;
				return null;
			}));
			onEdt(() -> {
				configs.setRowSelectionInterval(0, 0);
				return null;
			});
			press("SelectEntity");
			// Waits until the current panel uses a film grid layout that holds all three images of
			// the series.
			waitFor(() -> onEdt(() -> viewer.getCurrentImageViewPanel().getViewLayout() instanceof ImageViewFilmGridLayout
					&& ((ImageViewFilmGridLayout) viewer.getCurrentImageViewPanel().getViewLayout()).getImages().getImageCount() == 3 ? true : null));
			click(viewer, "Imaging.Images.Print");

			// one film (1x1) per image; each hardcopy image holds the printed pixels
			List<DicomObject> films = waitFor(() -> {
				List<DicomObject> hardcopies = new ArrayList<>();
				// A file that cannot be read yet makes the whole poll return null, so waitFor
				// tries again.
				for (File f : db.listFiles((d, name) -> name.startsWith("HG_")))
					try (DicomInputStream in = new DicomInputStream(f)) {
						hardcopies.add(in.readDicomObject());
					} catch (Exception e) {
						return null;
					}
				// One film per image under the 1,1 format, so the peer must hold three hardcopies
				// and three SP_ files.
				return hardcopies.size() == 3 && db.list((d, name) -> name.startsWith("SP_")).length == 3 ? hardcopies : null;
			});
			for (DicomObject film : films) {
				// the 8x8 image fills the 576 rows of the landscape film: its middle shows pixel (4, 4)
				int w = film.getInt(Tag.Columns), centre = (film.getInt(Tag.Rows) / 2 * w + w / 2) * 2;
				// 720 x 576 is 10in by 8in at 72 dpi, the landscape film.
				assertEquals(720 * 576, w * film.getInt(Tag.Rows));
				byte[] px = film.getBytes(Tag.PixelData);
				// Reads the sample low byte first, as the peer's implicit-only transfer gives
				// little-endian data, and compares it with pixel 36 (row 4, column 4) of slice 0,
				// which is 2304, within 20.
				assertEquals(series.pixel.applyAsInt(0, 36), (px[centre] & 0xff) | (px[centre + 1] & 0xff) << 8, 20);
			}
		} finally {
			// Kills the peer even when an assertion or wait fails.
			scp.destroy();
		}
	}

	/** A DICOM printer configuration for the peer: 8in x 10in film at 72 dpi, one image per film. */
	static void addPrinter(int port) throws Exception {
		NoahContext ctx = context();
		EntityBase base = EntitiesSetup.getPtsBase(ctx);
		EntityCollection configs = base.getEntityCollection(ctx, "pts.print.PrintConfigurations");
		PtsPrintConfiguration c = new PtsPrintConfiguration(ctx, configs);
		c.setName("Film");
		c.setDicomPrinter(true);
		c.setAEtitle("FILMER");
		c.setHost("localhost");
		c.setPort(port);
		// Film size, format and resolution are picked to match the peer's config and the 720 x 576
		// film asserted above.
		c.setFilmSize(ctx, (PtsPrintFilmSize) find(ctx, base, "pts.print.PrintFilmSize", "name", "8in X 10in"));
		c.setFormat(ctx, (PtsPrintFormat) find(ctx, base, "pts.print.PrintFormat", "name", "STANDARD\\1,1"));
		c.setResolution(ctx, (PtsPrintResolution) find(ctx, base, "pts.print.PrintResolutions", "code", 72L));
		// Medium and film orientation take the first entity of each collection.
		c.setMedium(ctx, (PtsPrintMedium) first(ctx, base, "pts.print.PrintMedium"));
		c.setFilmOrientation(ctx, (PtsPrintFilmOrientation) first(ctx, base, "pts.print.FilmOrientation"));
		configs.putEntity(ctx, c);
	}

	static Object find(NoahContext ctx, EntityBase base, String collection, String field, Object value) throws Exception {
		return AbstractEntity.findEntity(ctx, base.getEntityCollection(ctx, collection), field, value);
	}

	static Object first(NoahContext ctx, EntityBase base, String collection) throws Exception {
		EntityCollection c = base.getEntityCollection(ctx, collection);
		// getEntities is asked for one entity and its first UID is read, indices starting at 1.
		return c.getEntity(ctx, c.getEntities(ctx, 1).getUIDAt(ctx, 1));
	}
}
