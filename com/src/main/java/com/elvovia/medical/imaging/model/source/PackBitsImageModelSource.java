/*
 * Restores a PackBits-compressed buffer into the source's int pixel array, decoding one byte
 * channel per entry of encodedBufferOffsets and merging the channels with ybrByteChannelsToInt.
 * encodeBuffer does not compress anything and only resets the encoded data to one empty segment.
 */
package com.elvovia.medical.imaging.model.source;

import com.elvovia.noah.common.NoahException;

public class PackBitsImageModelSource extends ImageModelSource {

	private static final long serialVersionUID = -8201472241386270932L;

	public PackBitsImageModelSource(String instanceUID, String codecName, float compressionFactor, double valuesSlope, double valuesIntercept, boolean diskSwapable) {
		super(instanceUID, codecName, compressionFactor, valuesSlope, valuesIntercept, diskSwapable);
	}

	@Override
	protected void decodeBuffer() throws NoahException {
		if (encodedBuffer == null) {
			return;
		}
		try {
			int numChannels = encodedBufferOffsets.length;
			// Each channel gets width times height bytes, and decodePackBits stops once that array
			// is full.
			byte[][] data = new byte[numChannels][getWidth() * getHeight()];
			for (int i=0; i<numChannels; i++) {
				PackBits.decodePackBits((byte[])encodedBuffer, encodedBufferOffsets[i], data[i]);
			}
			ybrByteChannelsToInt(data, (int[])getBuffer()); //TODO: Check if colors always Y,B,R
		}
		catch (Exception e) {
			throw NoahException.toNoahException(e);
		}
	}

	@Override
	public void encodeBuffer() throws NoahException {
		encodedBuffer = null;
		encodedBufferOffsets = new int[]{0};
		encodedBufferLengths = new int[]{0};
	}
}
