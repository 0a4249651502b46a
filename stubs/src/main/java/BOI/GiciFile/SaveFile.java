/*
 * Replacement, written for this project, of BOI.GiciFile.SaveFile: builds an image from samples given as
 * [component][row][column].
 */
package BOI.GiciFile;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class SaveFile {
	/** An image of the given BufferedImage type; samples are clipped to the range of each band. */
	public static BufferedImage CreateFileFormat(float[][][] image, int bufferedImageType) {
		int height = image[0].length, width = image[0][0].length;
		BufferedImage out = new BufferedImage(width, height, bufferedImageType);
		WritableRaster raster = out.getRaster();
		float[] row = new float[width];
		for (int b = 0; b < raster.getNumBands(); b++) {
			float[][] component = image[Math.min(b, image.length - 1)];
			float max = (1 << raster.getSampleModel().getSampleSize(b)) - 1;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++)
					row[x] = Math.max(0, Math.min(max, component[y][x]));
				raster.setSamples(0, y, width, 1, b, row);
			}
		}
		return out;
	}
}
