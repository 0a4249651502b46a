/*
 * Writes three small JPEG frames, converts them into a movie file, and checks the type of its
 * first atom and that it is larger than all frames together.
 */
package com.elvovia.noah.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cine to QuickTime: JPEG frames become a movie file holding every frame. */
public class JpegImagesToMovieTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesMovieOfAllFrames() throws Exception {
		List<File> frames = new ArrayList<File>();
		long frameBytes = 0;
		for (int i = 0; i < 3; i++) {
			BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
			// One white pixel on the diagonal at (i, i) makes each frame different.
			image.setRGB(i, i, 0xFFFFFF);
			File frame = tmp.newFile("img00" + i + ".jpg");
			ImageIO.write(image, "jpeg", frame);
			frames.add(frame);
			frameBytes += frame.length();
		}
		File movie = new File(tmp.getRoot(), "cine.mov");
		JpegImagesToMovie.convert(32, 16, 3, frames, movie.getPath());

		byte[] mov = Files.readAllBytes(movie.toPath());
		// Bytes 4 to 7 hold the type of the first atom, after its 4-byte size.
		assertEquals("moov", new String(mov, 4, 4, "US-ASCII"));
		// Being larger than the summed JPEG sizes points to all three frames being in the movie.
		assertTrue(mov.length > frameBytes);
	}
}
