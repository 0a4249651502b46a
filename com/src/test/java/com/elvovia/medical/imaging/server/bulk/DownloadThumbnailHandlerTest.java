/*
 * Feeds DownloadThumbnailHandler a one-frame stream (a frame count, the record's size, then a gzip
 * object stream record) through the shared handle helper. One test writes a DicomImageModel padded
 * with 40000 random bytes of overlay data, so the compressed record passes 16536 bytes, and
 * expects it read whole and an empty map back. The other writes a URI and expects a NoahException
 * caused by InvalidClassException. Only the first test sets the home folder and buffer manager
 * before building an image model.
 */
package com.elvovia.medical.imaging.server.bulk;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.source.ImageVirtualBufferManager;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.MathTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Thumbnails: a thumbnail record larger than the handler's first buffer is read whole, and a record of another class is refused. */
public class DownloadThumbnailHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsLargeThumbnailRecord() throws Exception {
		EntitiesSetup.HOME_FOLDER = tmp.getRoot();
		EntitiesSetup.tempFolder = null;
		ImageVirtualBufferManager.createInstance(new File(EntitiesSetup.getTempFolder(), "swap"));
		byte[] noise = new byte[40000];
		// Random bytes barely compress, so the gzip record stays above the size checked next; the
		// fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(noise);
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.Modality, VR.CS, "PR"); // skipped by the handler once read
		dcm.putBytes(Tag.OverlayData, VR.OW, noise, false);
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 1);
		dcm.putInt(Tag.Rows, VR.US, 1);
		dcm.putInt(Tag.Columns, VR.US, 1);
		dcm.putInt(Tag.BitsAllocated, VR.US, 16);
		dcm.putInt(Tag.BitsStored, VR.US, 16);
		dcm.putInt(Tag.HighBit, VR.US, 15);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		dcm.putBytes(Tag.PixelData, VR.OW, new byte[2], false);
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(record))) {
			out.writeObject(new DicomImageModel(dcm, TransferSyntax.ExplicitVRLittleEndian, 0));
		}
		// Guards the premise: a smaller record would leave the large-record case untested.
		assertTrue(record.size() > 16536);
		Object series = handle(record);
		assertTrue(((Map<?, ?>) series).isEmpty());
	}

	@Test
	public void refusesRecordOfAnotherClass() throws Exception {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(record))) {
			// A URI is serializable and needs no setup, which makes it a simple record of another
			// class.
			out.writeObject(URI.create("http://localhost/"));
		}
		NoahException e = assertThrows(NoahException.class, () -> handle(record));
		assertTrue(e.getCause() instanceof InvalidClassException);
	}

	/** The handler's answer to one frame holding the record. */
	static Object handle(ByteArrayOutputStream record) throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream(); // frame count, then size and record per frame
		wire.write(MathTools.intToBytes(1, new byte[4]));
		// The size written before the record equals record.size(), telling the handler how many
		// bytes belong to this frame.
		wire.write(MathTools.intToBytes(record.size(), new byte[4]));
		record.writeTo(wire);
		// Null for every argument but the frame count of 1, which matches the single frame
		// written.
		return new DownloadThumbnailHandler(null, 1, null).handle(null, new ByteArrayInputStream(wire.toByteArray()));
	}
}
