/*
 * Replacement, written for this project, of BOI.GiciFile.LoadFile: the samples of an image as
 * [component][row][column], with the bits of each component and whether the components are RGB.
 */
package BOI.GiciFile;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

public class LoadFile {
	private final float[][][] image;
	private final int[] types;
	private final boolean rgb;

	public LoadFile(BufferedImage source) {
		Raster raster = source.getRaster();
		int components = source.getColorModel().getNumColorComponents();
		int width = raster.getWidth(), height = raster.getHeight();
		image = new float[components][height][width];
		types = new int[components];
		for (int c = 0; c < components; c++) {
			types[c] = raster.getSampleModel().getSampleSize(c);
			for (int y = 0; y < height; y++)
				raster.getSamples(0, y, width, 1, c, image[c][y]);
		}
		rgb = components == 3 && source.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_RGB;
	}

	public float[][][] getImage() {
		return image;
	}

	/** Bits per sample of each component. */
	public int[] getTypes() {
		return types;
	}

	public boolean getRGBComponents() {
		return rgb;
	}
}
