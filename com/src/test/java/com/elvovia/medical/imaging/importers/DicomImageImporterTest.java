/*
 * Turns text dumps into DICOM files with dcmtk's dump2dcm, imports them with DicomImageImporter
 * and checks the patient, study and pixel buffer of the first model. The last test instead runs
 * the importer as a job that asks for no folder, and records the file list it is handed.
 * importDump needs dump2dcm on the path and sets up the home folder and swap buffers under the
 * test's temporary root before importing. Contexts and the entity collection are JDK proxies that
 * answer null, or 0L for the collection.
 */
package com.elvovia.medical.imaging.importers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.source.ImageVirtualBufferManager;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.dcm4che2.data.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DICOM import: a file that dcmtk's dump2dcm made (implicit VR little endian) arrives with its patient, study and pixels. */
public class DicomImageImporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the dump's lines to a file with dcmtk's dump2dcm and imports that file. */
	private ArrayList<ImageModel> importDump(String... lines) throws Exception {
		// The home folder moves to this test's root, and tempFolder is cleared before
		// getTempFolder gives the swap folder's parent.
		EntitiesSetup.HOME_FOLDER = tmp.getRoot();
		EntitiesSetup.tempFolder = null;
		ImageVirtualBufferManager.createInstance(new File(EntitiesSetup.getTempFolder(), "swap"));
		File dump = tmp.newFile("image.dump"), dcm = new File(tmp.getRoot(), "image.dcm");
		// One dump line per element, written in US-ASCII.
		Files.write(dump.toPath(), Arrays.asList(lines), StandardCharsets.US_ASCII);
		// +ti writes implicit VR little endian; a non-zero exit stops the test here, and inheritIO
		// shows dump2dcm's messages in the test output.
		assertEquals(0, new ProcessBuilder("dump2dcm", "+ti", dump.getPath(), dcm.getPath()).inheritIO().start().waitFor());

		// Every method of this context returns null.
		NoahContext ctx = (NoahContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { NoahContext.class }, (proxy, method, args) -> null);
		try (InputStream in = new FileInputStream(dcm)) {
			// The stream is closed whether importImage returns or throws.
			return new DicomImageImporter(ctx).importImage(ctx, in, null);
		}
	}

	@Test
	public void importsFileMadeByDump2dcm() throws Exception {
		// MR Image Storage, 2 rows by 3 columns of 16-bit words holding 12 unsigned bits; the OW
		// values are hexadecimal words.
		ArrayList<ImageModel> images = importDump("(0008,0016) UI [1.2.840.10008.5.1.4.1.1.4]",
				"(0008,0018) UI [1.2.3.4.5.6.7]", "(0010,0010) PN [Doe^Jane]", "(0010,0020) LO [PID-77]",
				"(0020,000d) UI [1.2.3.4.5]", "(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]", "(0028,0010) US 2",
				"(0028,0011) US 3", "(0028,0100) US 16", "(0028,0101) US 12", "(0028,0102) US 11", "(0028,0103) US 0",
				"(7fe0,0010) OW 0001\\0002\\0003\\0100\\0200\\0fff");
		DicomImageModel image = (DicomImageModel) images.get(0);
		assertEquals("Doe^Jane", image.getImageDefinition().getString(Tag.PatientName));
		assertEquals("1.2.3.4.5", image.getImageDefinition().getString(Tag.StudyInstanceUID));
		// The six words come back row by row as shorts, up to 0x0fff = 4095, the largest 12-bit
		// value.
		assertArrayEquals(new short[] { 1, 2, 3, 0x100, 0x200, 0xfff }, (short[]) image.getSource().getBuffer());
	}

	@Test
	public void importsColourFileMadeByDump2dcm() throws Exception {
		// Secondary Capture, planar configuration 0, 2 by 3 pixels of 8-bit RGB, so 18 bytes.
		ArrayList<ImageModel> images = importDump("(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]",
				"(0008,0018) UI [1.2.3.4.5.6.8]", "(0010,0010) PN [Doe^Jane]", "(0010,0020) LO [PID-77]",
				"(0020,000d) UI [1.2.3.4.5]", "(0028,0002) US 3", "(0028,0004) CS [RGB]", "(0028,0006) US 0",
				"(0028,0010) US 2", "(0028,0011) US 3", "(0028,0100) US 8", "(0028,0101) US 8", "(0028,0102) US 7",
				"(0028,0103) US 0",
				"(7fe0,0010) OB 10\\20\\30\\40\\50\\60\\70\\80\\90\\a0\\b0\\c0\\d0\\e0\\f0\\ff\\00\\01");
		// an 8-bit RGB image, its samples interleaved
		assertArrayEquals(new int[] { 0x102030, 0x405060, 0x708090, 0xa0b0c0, 0xd0e0f0, 0xff0001 },
				(int[]) images.get(0).getSource().getBuffer());
	}

	@Test
	public void importerWithoutFolderRunsWithNoFiles() throws Exception {
		NoahContext ctx = (NoahContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { NoahContext.class }, (proxy, method, args) -> null);
		// Each list of files handed to importImages is added here.
		ArrayList<ArrayList<File>> given = new ArrayList<>();
		DicomImageImporter importer = new DicomImageImporter(ctx) {
			@Override
			protected boolean requiresImportDirectory() {
				return false;
			}

			@Override
			public ArrayList<ImageModel> importImages(ClientJobExecutionContext execCtx, ArrayList<File> importFiles,
					boolean stopOnException) {
				// Records the list instead of importing, and returns no models.
				given.add(importFiles);
				return new ArrayList<>();
			}
		};
		// the job stores the importer in its collection when done
		Field collection = AbstractEntity.class.getDeclaredField("collection");
		collection.setAccessible(true);
		collection.set(importer, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EntityCollection.class }, (proxy, method, args) -> 0L));
		// A job context that answers getNoahContext with ctx and every other method with null.
		importer.run((ClientJobExecutionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ClientJobExecutionContext.class },
				(proxy, method, args) -> method.getName().equals("getNoahContext") ? ctx : null));
		// importImages was called exactly once, with an empty list.
		assertEquals(Arrays.asList(new ArrayList<File>()), given);
	}
}
