/*
 * Replacement, written for this project, of the BOI JPEG 2000 decoder (BOI.BOIDecoder.Decoder): a facade over
 * the JPEG 2000 ImageIO reader of jai-imageio. It gives the samples as [component][row][column].
 */
package BOI.BOIDecoder;

import BOI.GiciException.ParameterException;

import com.github.jaiimageio.jpeg2000.J2KImageReadParam;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class Decoder {
	private final byte[] codestream;
	private int[] components;
	private float maxBpp = -1;
	private int maxBytes = -1;

	public Decoder(byte[] codestream) {
		this.codestream = codestream;
	}

	/**
	 * components: the components to give (null = all); maxBpp or maxBytes: decode only that much of the stream
	 * (-1 = all). The per-component limits (maxComp) are not used by this facade.
	 */
	public void setParameters(int[] components, float maxBpp, int maxBytes, boolean[] maxComp) throws ParameterException {
		if (components != null)
			for (int c : components)
				if (c < 0)
					throw new ParameterException("negative component index " + c);
		if (maxBpp == 0 || maxBytes == 0)
			throw new ParameterException("a decoding limit must be positive or -1");
		this.components = components;
		this.maxBpp = maxBpp;
		this.maxBytes = maxBytes;
	}

	public float[][][] run() throws Exception {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg2000");
		if (!readers.hasNext())
			throw new IllegalStateException("no JPEG 2000 image reader on the class path");
		ImageReader reader = readers.next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(codestream))) {
			reader.setInput(in, true, true);
			J2KImageReadParam param = (J2KImageReadParam) reader.getDefaultReadParam();
			int width = reader.getWidth(0), height = reader.getHeight(0);
			if (maxBpp > 0)
				param.setDecodingRate(maxBpp);
			else if (maxBytes > 0)
				param.setDecodingRate(maxBytes * 8.0 / ((double) width * height));
			Raster raster = reader.read(0, param).getRaster();
			int[] selected = components;
			if (selected == null) {
				selected = new int[raster.getNumBands()];
				for (int c = 0; c < selected.length; c++)
					selected[c] = c;
			}
			float[][][] samples = new float[selected.length][height][width];
			for (int c = 0; c < selected.length; c++)
				for (int y = 0; y < height; y++)
					raster.getSamples(0, y, width, 1, selected[c], samples[c][y]);
			return samples;
		} finally {
			reader.dispose();
		}
	}
}
