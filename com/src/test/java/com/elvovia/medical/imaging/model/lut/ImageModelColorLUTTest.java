package com.elvovia.medical.imaging.model.lut;

import static org.junit.Assert.assertEquals;

import com.elvovia.medical.imaging.model.source.ImageHistogram;

import java.awt.image.ByteLookupTable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A color LUT read from processors/lut maps gray values to its colors, red and blue in place. */
public class ImageModelColorLUTTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mapsGrayValuesToColors() throws Exception {
		byte[] table = new byte[768]; // reds, greens, blues
		byte[] identity = new byte[256];
		for (int i = 0; i < 256; i++) {
			table[i] = (byte) i;
			table[512 + i] = (byte) (255 - i);
			identity[i] = (byte) i;
		}
		Files.write(new File(tmp.getRoot(), "Ramp.lut").toPath(), table);
		ArrayList<ImageModelColorLUT> luts = ImageModelColorLUT.loadColorLUTs(null, tmp.getRoot());
		assertEquals("[Fire, Ramp]", luts.toString());

		ImageModelLUT lut = new ImageModelLUT(new ImageHistogram("h", new double[256], 0, 0, 0, 255, 0), (short) 0);
		ImageModelLUTEntry entry = new ImageModelLUTEntry("e");
		entry.setMaxValue((short) 128);
		entry.setColorLUT(luts.get(1));
		lut.addEntry(entry);
		// gray 16 of the range 0..128 takes color 31 of the table
		assertEquals(0xFF1F00E0, lut.getColorModel(new ByteLookupTable(0, identity)).getRGB(16));
	}
}
