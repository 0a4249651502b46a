/*
 * Encodes a 256 x 256 synthetic 12-bit image as lossy JPEG 2000 and writes it the way the server's
 * lossy series stream does: a four-byte image count, then a gzip object stream holding a count and
 * the image model. DownloadImageLossyHandler then reads it back. The handler's context is a proxy
 * that records the first argument of any method whose name ends in Exception, so a handler error
 * surfaces as a failed assertion. The received model must stay lossy, keep its coded bytes under a
 * fifth of the raw size and decode within a mean error of 30.
 */
package com.elvovia.medical.imaging.server.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.source.ImageVirtualBufferManager;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.MathTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The lossy image download: a JPEG 2000 coded image sent as the server sends it arrives close to the original. */
public class DownloadImageLossyHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lossyImageArrivesCloseToTheOriginal() throws Exception {
		EntitiesSetup.HOME_FOLDER = tmp.getRoot();
		EntitiesSetup.tempFolder = null;
		ImageVirtualBufferManager.createInstance(new File(EntitiesSetup.getTempFolder(), "swap"));
		int w = 256, h = 256;
		short[] pixels = new short[w * h];
		byte[] pixelData = new byte[w * h * 2];
		for (int i = 0; i < pixels.length; i++) {
			// Smooth pattern around 2048 with amplitude 1500, so every value lies within about
			// 548..3548 and fits the 12 stored bits; for example i = 0 gives sin(0) = 0 and so
			// 2048.
			pixels[i] = (short) (2048 + 1500 * Math.sin(i % w / 9.0) * Math.cos(i / w / 13.0));
			// Low byte first, then high byte, matching the ExplicitVRLittleEndian syntax the model
			// is built with.
			pixelData[2 * i] = (byte) pixels[i];
			pixelData[2 * i + 1] = (byte) (pixels[i] >> 8);
		}
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.SOPInstanceUID, VR.UI, "1.2.826.0.1.3680043.2.1125.1");
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 1);
		dcm.putInt(Tag.Rows, VR.US, h);
		dcm.putInt(Tag.Columns, VR.US, w);
		dcm.putInt(Tag.BitsAllocated, VR.US, 16);
		dcm.putInt(Tag.BitsStored, VR.US, 12);
		dcm.putInt(Tag.HighBit, VR.US, 11);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		dcm.putBytes(Tag.PixelData, VR.OW, pixelData, false);

		// the server's side, as ImageStreamServlet.doPostSeriesImagesLossy writes it
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// Image count ahead of the gzip stream, outside it; it is read back below with readFully
		// and bytesToInt before gzip decoding starts.
		wire.write(MathTools.intToBytes(1, new byte[4]));
		ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(wire));
		oos.writeInt(1);
		DicomImageModel sent = new DicomImageModel(dcm, TransferSyntax.ExplicitVRLittleEndian, 0);
		sent.setImageEntityUID(7);
		// The same 0.3f is handed to the handler below.
		sent.compressLossy(0.3f, true);
		oos.writeObject(sent);
		oos.close();

		// the client's side, as DownloadImageLossyHandler.handle reads it
		List<Object> errors = new ArrayList<>();
		// Every call returns null, which a proxy can do only for methods with an object or void
		// return; a method with a primitive return would throw.
		NoahContext context = (NoahContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { NoahContext.class },
				(proxy, method, args) -> {
					if (method.getName().endsWith("Exception"))
						errors.add(args[0]);
					return null;
				});
		InputStream in = new ByteArrayInputStream(wire.toByteArray());
		byte[] count = new byte[4];
		ImageStreamServlet.readFully(in, count);
		assertEquals(1, MathTools.bytesToInt(count));
		// Entity id 7 matches setImageEntityUID(7) on the sent model and the id passed to
		// handleImage.
		DownloadImageLossyHandler handler = new DownloadImageLossyHandler(3, 1, new long[] { 7 }, new ArrayList<>(Arrays.asList(0)), 0.3f, null, null);
		// The gzip stream is opened on what is left after the four count bytes, since only the
		// object stream was gzip-wrapped on the server's side.
		Object[] payload = handler.handleImage(context, 7, new ObjectInputStream(new GZIPInputStream(in, 65536)));
		assertEquals(Arrays.asList(), errors);

		// The second payload element is a list of received image models, here holding the one
		// sent.
		ImageModel received = (ImageModel) ((List<?>) payload[1]).get(0);
		assertTrue(received.isLossyCompressed());
		// w * h * 2 / 5 is 131072 / 5, that is 26214 bytes.
		assertTrue(((byte[]) received.getSource().getEncodedBuffer()).length < w * h * 2 / 5);
		short[] decoded = (short[]) received.getSource().getBuffer();
		assertEquals(pixels.length, decoded.length);
		double error = 0;
		for (int i = 0; i < pixels.length; i++)
			error += Math.abs(decoded[i] - pixels[i]);
		// Mean absolute difference per pixel, allowed up to 30 units of the 12-bit range.
		assertTrue("mean error " + error / pixels.length, error / pixels.length < 30);
	}
}
