/*
 * Builds the byte stream a /getimages reply carries for an annotated image (a four-byte length,
 * the serialized attribute list, a 'Q' marker, then the image bytes) and feeds it to the servlet's
 * download handler with null context and arguments. The handler must give back the attribute list
 * as its first result and, as its second, a file holding exactly the 20000 image bytes.
 */
package com.elvovia.medical.imaging.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.ObjectToolsZip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** /getimages of an image with saved annotations: the client gets the annotations and the whole image. */
public class ImageDownloadServletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void annotatedImageArrivesWithItsAnnotations() throws Exception {
		// The home folder is a static field, so it is set to this test's temporary folder before
		// the handler runs.
		EntitiesSetup.HOME_FOLDER = tmp.getRoot();
		ByteArrayOutputStream att = new ByteArrayOutputStream(); // the .att file, as the upload writes it
		ObjectToolsZip.objectToStream(new ArrayList<Object>(Arrays.asList("attributes")), att, false);
		byte[] image = new byte[20000];
		Arrays.fill(image, (byte) 7);
		ByteArrayOutputStream wire = new ByteArrayOutputStream(); // length, .att as stored, marker, image
		// The length prefix counts only the .att bytes, so the reader can tell where the marker
		// and then the image begin.
		wire.write(MathTools.intToBytes(att.size(), new byte[4]));
		att.writeTo(wire);
		wire.write('Q');
		wire.write(image);

		Object[] result = (Object[]) new ImageDownloadServlet.DownloadImageFileHandler(null, null).handle(null,
				new ByteArrayInputStream(wire.toByteArray()));
		assertEquals(Arrays.asList("attributes"), result[0]);
		assertArrayEquals(image, Files.readAllBytes(((File) result[1]).toPath()));
	}
}
