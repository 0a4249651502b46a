/*
 * Checks the image model layer in five independent tests. writtenFileIsReadByDcmdump builds a 1 by
 * 3 MR header with 12-bit pixels, writes it through DicomImageModel in explicit VR big endian and
 * asserts on the text dcmdump prints, so dcmdump must be on the path. The other tests call
 * PackBits.decodePackBits, ImageModelSource, the IMAGE_NUMBER_ASC comparator and the multi-frame
 * sources of two DicomImageModels directly.
 */
package com.elvovia.medical.imaging.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.dicom.DicomImageComparators;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.medical.imaging.model.source.ImageVirtualBufferManager;
import com.elvovia.medical.imaging.model.source.PackBits;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Image models: the file one writes (explicit VR big endian) is read back by dcmtk's dcmdump; PackBits runs, an
 * undecodable source, the image-number sort and shared multi-frame sources.
 */
public class DicomImageModelWriteTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenFileIsReadByDcmdump() throws Exception {
		// The home and swap folders go under this test's temporary root before the model is made.
		EntitiesSetup.HOME_FOLDER = tmp.getRoot();
		EntitiesSetup.tempFolder = null;
		ImageVirtualBufferManager.createInstance(new File(EntitiesSetup.getTempFolder(), "swap"));
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.4");
		dcm.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5.6.8");
		dcm.putString(Tag.PatientName, VR.PN, "Roe^Richard");
		dcm.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.9");
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 1);
		dcm.putInt(Tag.Rows, VR.US, 1);
		dcm.putInt(Tag.Columns, VR.US, 3);
		dcm.putInt(Tag.BitsAllocated, VR.US, 16);
		dcm.putInt(Tag.BitsStored, VR.US, 12);
		dcm.putInt(Tag.HighBit, VR.US, 11);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		// Little-endian byte pairs, as false states: 01 00 is 0x0001, 00 01 is 0x0100, ff 0f is
		// 0x0fff.
		dcm.putBytes(Tag.PixelData, VR.OW, new byte[] { 1, 0, 0, 1, (byte) 0xff, 0x0f }, false);
		File file = new File(tmp.getRoot(), "export.dcm");
		try (OutputStream out = new FileOutputStream(file)) {
			new DicomImageModel(dcm, TransferSyntax.ExplicitVRBigEndian).write(out, null);
		}

		// -q keeps dcmdump quiet; stderr joins stdout, so any error text lands in dump and in the
		// assertion messages.
		Process p = new ProcessBuilder("dcmdump", "-q", file.getPath()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the process cannot stall on a full
		// pipe; ISO-8859-1 maps each byte to one char.
		String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertEquals(dump, 0, p.waitFor());
		assertTrue(dump, dump.contains("TransferSyntaxUID") && dump.contains("=BigEndianExplicit"));
		assertTrue(dump, dump.contains("(0010,0010) PN [Roe^Richard]"));
		assertTrue(dump, dump.contains("(0020,000d) UI [1.2.3.9]"));
		// The words read back as written, although the file holds them big endian.
		assertTrue(dump, dump.contains("(7fe0,0010) OW 0001\\0100\\0fff"));
	}

	@Test
	public void packBitsNoOpHeaderTakesNoDataByte() throws Exception {
		// a literal of three bytes, the -128 no-op, then a run of two 7s
		byte[] out = new byte[5];
		// A header n from 0 to 127 copies the next n + 1 bytes, and one from -1 to -127 repeats
		// the next byte 1 - n times: 2 copies 1 2 3, and -1 gives 7 twice. If -128 took a data
		// byte, the -1 would be consumed as data and the output would differ.
		PackBits.decodePackBits(new byte[] { 2, 1, 2, 3, -128, -1, 7 }, 0, out);
		assertArrayEquals(new byte[] { 1, 2, 3, 7, 7 }, out);
	}

	@Test
	public void undecodableSourceGivesNoPixels() throws Exception {
		ImageVirtualBufferManager.createInstance(tmp.newFolder("swap"));
		// Bytes that do not form a bzip2 stream.
		byte[] notBzip2 = "no image".getBytes(StandardCharsets.ISO_8859_1);
		for (boolean swap : new boolean[] { true, false }) {
			ImageModelSource source = ImageModelSource.createImageModelSource("1.2.3.4.5.6.10." + (swap ? 1 : 2),
					ImageModelSource.TYPE_BZIP2, ImageModelSource.VAR_BZIP2_USHORT, 1, 0, swap);
			source.setEncodedBuffer(2, 2, BufferedImage.TYPE_USHORT_GRAY, notBzip2, new int[] { 0 }, new int[] { notBzip2.length });
			// asked twice: the second call does not get the first one's undecoded buffer
			assertNull(source.getBuffer());
			assertNull(source.getBuffer());
			// The histogram of the undecodable source is null as well.
			assertNull(source.getHistogram("h"));
		}
	}

	@Test
	public void imageNumberWhichCannotBeReadSortsAsMissing() throws Exception {
		List<ImageModel> models = new ArrayList<>();
		// Instance numbers 3, an unreadable one and 1, in that order.
		for (String number : new String[] { "3", "unknown", "1" }) {
			DicomObject dcm = new BasicDicomObject();
			// models.size() gives each model its own UID suffix, 0 to 2.
			dcm.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5.6.11." + models.size());
			dcm.putString(Tag.InstanceNumber, VR.IS, number);
			models.add(new DicomImageModel(dcm, 0, Color.black, null));
		}
		// A copy is sorted, so models keeps the order the expected list indexes into.
		List<ImageModel> sorted = new ArrayList<>(models);
		sorted.sort(DicomImageComparators.IMAGE_NUMBER_ASC);
		// The unreadable number sorts first, then 1, then 3.
		assertEquals(Arrays.asList(models.get(1), models.get(2), models.get(0)), sorted);
	}

	@Test
	public void multiFrameSourcesStayWhileAFetchedAgainModelUsesThem() throws Exception {
		// two models sharing one entry: the second UID extends the first
		DicomImageModel[] models = new DicomImageModel[2];
		for (int i = 0; i < 2; i++) {
			DicomObject dcm = new BasicDicomObject();
			dcm.putString(Tag.SOPInstanceUID, VR.UI, i == 0 ? "1.2.3.4.5.6.9" : "1.2.3.4.5.6.9.1");
			dcm.putInt(Tag.Rows, VR.US, 1);
			dcm.putInt(Tag.Columns, VR.US, 1);
			models[i] = new DicomImageModel(dcm, 0, Color.black, null);
			// Both models are marked multi-frame before their sources are fetched.
			models[i].setMultiFrame(true);
		}
		// Kept so they can be checked after both models have disposed.
		MultiFrameSources sources = models[0].getMultiFrameSources(false);
		models[1].getMultiFrameSources(false);
		models[0].disposeMultiFrame();
		// Fetched again after disposing, so the first model is using the entry when the second
		// disposes.
		models[0].getMultiFrameSources(false);
		models[1].disposeMultiFrame();
		// The sources from the first fetch still hold their image definition.
		assertNotNull(sources.getImageDefinition());
	}
}
