/*
 * Replacement, written for this project, of the BOI JPEG 2000 coder (BOI.BOICoder.Coder): a facade over the JPEG
 * 2000 ImageIO writer of jai-imageio. It codes all components, lossily within a byte budget when one is set, and
 * gives the JPEG 2000 code stream.
 */
package BOI.BOICoder;

import BOI.GiciException.ParameterException;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class Coder {
	private final float[][][] image;
	private final int[] types;
	private final boolean rgb;
	private int maxBytes = -1;
	private byte[] encoded;

	/** Samples as [component][row][column], the bits of each component, and whether they are R, G, B. */
	public Coder(float[][][] image, int[] types, boolean rgb) {
		this.image = image;
		this.types = types;
		this.rgb = rgb;
	}

	/**
	 * Of the coding parameters this facade uses the byte budget (maxBytes, -1 = lossless); the others, which
	 * select the coder's own tiling, transform and layer options, are left to the writer's defaults.
	 */
	public void setParameters(String ibitsrvqm, int[] cmpIndex, boolean[] realCmp, int dwtLevels, boolean[] dwtLevelsCmp,
			int[] tileX, int[] tileY, int[] precinctX, int precinctY, int[] blockX, int[] blockY, int[] finalPrecinctX,
			int[] finalPrecinctY, int bitPlanes, int[] sensorBits, int[] u, int[] a, int[] cmpBits, int[] cmpMix, int bits,
			int samples, int superIterations, int maxBytes, int[] imageDims, int saveData, int returnType, float quality,
			int layers, boolean[] extra) throws ParameterException {
		if (maxBytes == 0 || maxBytes < -1)
			throw new ParameterException("maxBytes must be positive or -1: " + maxBytes);
		this.maxBytes = maxBytes;
	}

	/** Codes the image; the flag (show progress) is not used. */
	public void run(boolean verbose) throws Exception {
		int height = image[0].length, width = image[0][0].length;
		BufferedImage source;
		if (image.length >= 3)
			source = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		else if (types[0] <= 8)
			source = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		else {
			// Wide samples are coded with the bits they use (12 of 16, say): quantisation is relative to that depth.
			float max = 1;
			for (float[] row : image[0])
				for (float v : row)
					max = Math.max(max, v);
			int bits = Math.min(types[0], 32 - Integer.numberOfLeadingZeros((int) max));
			ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { bits }, false, false,
					Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
			source = new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false, null);
		}
		WritableRaster raster = source.getRaster();
		for (int c = 0; c < raster.getNumBands(); c++)
			for (int y = 0; y < height; y++)
				raster.setSamples(0, y, width, 1, c, image[c][y]);

		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg2000");
		if (!writers.hasNext())
			throw new IllegalStateException("no JPEG 2000 image writer on the class path");
		ImageWriter writer = writers.next();
		J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
		param.setWriteCodeStreamOnly(true);
		param.setComponentTransformation(rgb);
		param.setLossless(maxBytes < 0);
		if (maxBytes > 0)
			param.setEncodingRate(maxBytes * 8.0 / ((double) width * height));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(source, null, null), param);
		} finally {
			writer.dispose();
		}
		encoded = out.toByteArray();
	}

	public byte[] getEncodedBytes() {
		return encoded;
	}
}
