/*
 * Wraps the pixel data of a parsed DICOM object as an array of ImageModelSource frames, one per
 * frame, returned by getSources. The DicomObject constructor chooses native decoding (readImage)
 * when PixelData has a defined length, and fragment decoding (readEncapsulatedImage) otherwise.
 * Both read Rows, Columns, rescale and photometric attributes from the same object and fill
 * sources; on failure they clear it and throw DicomCodingException. The DicomElement methods
 * report an empty UN element under a fixed tag, so the object can sit in a DicomObject while it
 * carries the decoded frames.
 */
package com.elvovia.medical.imaging.dicom;

import com.elvovia.medical.imaging.model.source.ImageModelSource;

import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.regex.Pattern;

import org.dcm4che2.data.DateRange;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.SpecificCharacterSet;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomCodingException;
import org.dcm4che2.util.TagUtils;

public class ImageModelSourceElement implements DicomElement {

	private static final long serialVersionUID = 8385265265431395396L;

	public static final int IMAGE_MODEL_SOURCE = 0x77770007;

	public static final String JPEGBaseline         = "1.2.840.10008.1.2.4.50";
	public static final String JPEGExtended         = "1.2.840.10008.1.2.4.51";
	public static final String JPEGLossless         = "1.2.840.10008.1.2.4.57";
	public static final String JPEGLosslessSV1      = "1.2.840.10008.1.2.4.70";
	public static final String JPEGLS               = "1.2.840.10008.1.2.4.80";
	public static final String JPEGNLS              = "1.2.840.10008.1.2.4.81";
	public static final String JPEG2000Lossless     = "1.2.840.10008.1.2.4.90";
	public static final String JPEG2000             = "1.2.840.10008.1.2.4.91";
	public static final String MPEG2MPML            = "1.2.840.10008.1.2.4.100";

	public static final String RLELossless          = "1.2.840.10008.1.2.5";
	
	/**
	 * Not serialized, so a deserialized instance has null sources.
	 */
	transient ImageModelSource[] sources;
	
	public ImageModelSourceElement( DicomObject objects) throws DicomCodingException {
		// A length of -1 marks undefined-length, encapsulated pixel data. The object must contain
		// PixelData.
		if( objects.get( Tag.PixelData).length() != -1)
			this.readImage( objects);	
		else
			this.readEncapsulatedImage( objects);
	}
	
	/**
	 * Adopts the given array as it is, with no decoding.
	 */
	public ImageModelSourceElement( ImageModelSource[] sources) {
		this.sources = sources;
	}

	protected void readImage( DicomObject objects) throws DicomCodingException {
		DicomElement data = objects.get( Tag.PixelData);
		boolean bigEndian = data.bigEndian();
		this.bigEndian(bigEndian);
		// A NumberOfFrames that is absent or 0 counts as a single frame.
		int frames = Math.max( objects.getInt( Tag.NumberOfFrames), 1);
		VR vr = data.vr();
		byte[] in = data.getBytes();
		// Empty pixel data returns without error and leaves sources null.
		if( in == null || in.length == 0)
			return;
		String filename = objects.getString( Tag.SOPInstanceUID);
		int bitsAllocated = objects.getInt( Tag.BitsAllocated);
		int samplesPerPixel = objects.getInt( Tag.SamplesPerPixel);
		int bitsStored = objects.getInt( Tag.BitsStored);
		String photometricInterpretation = objects.getString( Tag.PhotometricInterpretation);
		boolean monochrome = photometricInterpretation.equals( "MONOCHROME1") ||
						 photometricInterpretation.equals( "MONOCHROME2");
		boolean palettecolor = photometricInterpretation.equals( "PALETTE COLOR");
		byte[] lutGreen = null;
		byte[] lutBlue = null;
		int type = BufferedImage.TYPE_USHORT_GRAY;
		boolean isSigned = false;
		String compression = "bzip2";
		String decoder = null;
		
		// Stored 8-bit values or OB data become one-byte gray for single-sample monochrome or
		// palette images, or packed RGB for three samples of at most 8 bits; any other layout
		// fails. OW and SS become 16-bit gray, signed when PixelRepresentation is 1 or the VR is
		// SS.
		if( bitsStored == 8 || vr.equals( VR.OB)) {
			if( (monochrome || palettecolor) && samplesPerPixel == 1) {
				type = BufferedImage.TYPE_BYTE_GRAY;
				decoder = "byte";
			} else if( !monochrome && samplesPerPixel == 3 && bitsAllocated <= 8) {
				type = BufferedImage.TYPE_INT_RGB;
				decoder = "byte";
			} else {
				throw new DicomCodingException( "Unknown image format");
			}
			// 8-bits buffer
		} else if( vr.equals( VR.OW)) {
			type = BufferedImage.TYPE_USHORT_GRAY;
			isSigned = objects.getInt( Tag.PixelRepresentation) == 1;
			decoder = "ushort";
		} else if( vr.equals( VR.SS)) {
			type = BufferedImage.TYPE_USHORT_GRAY;
			isSigned = true;
			decoder = "ushort";
		} else {
			throw new DicomCodingException( "Unknown image format");
		}
		
		if( decoder != null) {
			int rows = objects.getInt( Tag.Rows);
			int columns = objects.getInt( Tag.Columns);
			// BYTE_GRAY with 16 bits allocated still takes 2 input bytes per pixel, which the loop
			// below narrows to one.
			int bytesPerPixel = type == BufferedImage.TYPE_INT_RGB ? 3 : ( type == BufferedImage.TYPE_BYTE_GRAY && bitsAllocated == 8 ? 1 : 2);
			long frameBytes = (long) rows * columns * bytesPerPixel;
			// Rejects dimensions that the data cannot hold. For example, 512x512 at 2 bytes gives
			// frameBytes 524288, so a buffer of 1048576 bytes allows at most 2 frames. Checking
			// this before allocating keeps every frame offset below inside in.
			if( rows < 0 || columns < 0 || frameBytes == 0 || frameBytes > in.length
					|| frames > in.length / frameBytes)
				throw new DicomCodingException( "Pixel data length does not match image dimensions");
			this.sources = new ImageModelSource[ frames];
			try {
				// rows*columns fits in an int because frameBytes was already bounded by in.length.
				int size = rows*columns;
				int[] rgbBuffer = null;
				for( int i=0; i<frames; i++) {
					// Frames of a multi-frame object get a 1-based suffix on the UID, such as
					// UID.1 and UID.2. RescaleSlope defaults to 1.0.
					ImageModelSource source = ImageModelSource.createImageModelSource( 
							frames > 1 ? filename+"."+(i+1) : filename, 
							compression, decoder, 
							objects.getDouble( Tag.RescaleSlope, 1.0),
							objects.getDouble( Tag.RescaleIntercept), true);
					source.setBufferProperties( columns, rows, type, isSigned, bitsStored);
					// The casts below treat this buffer as byte[], short[] or int[], matching the
					// type set above.
					Object outBuf = source.getBuffer(true);
					// 8 bits buffer
					if( type == BufferedImage.TYPE_BYTE_GRAY) {
						if( bitsAllocated == 8) {
							System.arraycopy( in, i*size, outBuf, 0, size);
						} else {
							// Convert in in byte
							int inIndex = i*size*2;	
							int outIndex = 0;
							for( int j=0; j<size; j++) {
								int b1 = in[inIndex++] & 0xFF;
								int b2 = in[inIndex++] & 0xFF;
								
	                            // Only the low byte of each 16-bit sample is kept. Big-endian
	                            // bytes 0x01 0x2C give the sample 0x012C, and 0x2C is stored.
	                            short temp = bigEndian ? (short) ((b1 << 8) | b2) : (short) ((b2 << 8) | b1);
	                            
								((byte[])outBuf)[outIndex++] = (byte)(temp & 0xFF);
							}
						}
					// 16 bits buffer	
					} else if( type == BufferedImage.TYPE_USHORT_GRAY) {
						if( in.length>0) {
							int inIndex = i*size*2;	
							for( int j=0; j<size; j++ ) {
								int b1 = in[inIndex++] & 0xFF;
								int b2 = in[inIndex++] & 0xFF;

								((short[])outBuf)[j] = bigEndian ? (short)((b1 << 8) | b2) : (short) ((b2 << 8) | b1);
							}
						}
					// RGB buffer
					} else if( type == BufferedImage.TYPE_INT_RGB) {
						int indexIn = i*size*3;
						
						// PlanarConfiguration 0 interleaves the samples of each pixel. Any other
						// value means each color plane of size bytes follows the one before it.
						if( objects.getInt( Tag.PlanarConfiguration) == 0) { // Interleave: RGBRGBRGB ...
							for( int j=0; j<size; j++ ) {
								int r = in[ indexIn++] & 0xFF;
								int g = in[ indexIn++] & 0xFF;
								int b = in[ indexIn++] & 0xFF;
	
								((int[])outBuf)[ j] = (r << 16) | (g << 8) | b;
							}
						} else { // Separate: RRRGGGBBB ...
							int shift = size;
							for( int j=0; j<size; j++ ) {
								int r = in[ indexIn + j] & 0xFF;
								int g = in[ indexIn + j + shift] & 0xFF;
								int b = in[ indexIn + j + 2 * shift] & 0xFF;
	
								((int[])outBuf)[ j] = (r << 16) | (g << 8) | b;
							}
						}
					}
					
					sources[i] = source;
				}
			} catch( Throwable e) {
				sources = null;
				throw new DicomCodingException( e.getMessage());
			}
		}
	}
	
	/**
	 * Fills header with consecutive 32-bit integers from the start of array, so array needs at
	 * least 4 bytes per entry. Bytes 01 00 00 00 give 1 when read little-endian and 16777216 when
	 * read big-endian.
	 */
	protected void readHeader( byte[] array, boolean bigEndian, int[] header) {
		int index = 0;
		int length = header.length;
		for( int i=0; i<length; i++) {
			int b0 = array[index++] & 0xff;
			int b1 = array[index++] & 0xff;
			int b2 = array[index++] & 0xff;
			int b3 = array[index++] & 0xff;
	
			header[i] = bigEndian ? b3 | (b2 << 8) | (b1 << 16) | (b0 << 24)
					: b0 | (b1 << 8) | (b2 << 16) | (b3 << 24); 
		}
	}
	
	protected void readEncapsulatedImage( DicomObject objects) throws DicomCodingException {
		DicomElement data = objects.get( Tag.PixelData);
		boolean bigEndian = data.bigEndian();
		this.bigEndian( bigEndian);
		int frames = Math.max( objects.getInt( Tag.NumberOfFrames), 1);
		String transferSyntax = objects.getString( Tag.TransferSyntaxUID);
		String codec = "jpeg";
		String decoder = null;
		// Cleared first, so a format error leaves no earlier frames behind.
		sources = null;
		
		// Each supported transfer syntax selects a decoder name. RLE instead switches the codec to
		// packbits and sets no decoder name. Any other syntax is rejected.
		if( 	transferSyntax.equals( JPEGBaseline) || 
				transferSyntax.equals( JPEGExtended)){
			decoder = "JPEG";
		} else if( 	transferSyntax.equals( JPEG2000) || 
				transferSyntax.equals( JPEG2000Lossless)){
			decoder = "JPEG2000";
		} else if( 	transferSyntax.equals( JPEGLossless) || 
				transferSyntax.equals( JPEGLosslessSV1)){
			decoder = "jpeg-lossless";
		} else if( 	transferSyntax.equals( JPEGLS) || 
				transferSyntax.equals( JPEGNLS)){
			decoder = "jpeg-ls";
		} else if(transferSyntax.equals( RLELossless)){
			codec = "packbits";
		} else
			throw new DicomCodingException( "Unknown image format");
		
		// Fragment 0 is the offset table, so frame i is read from fragment i+1 and each frame is
		// taken as exactly one fragment. This check ensures that fragment exists for every frame.
		if( frames > data.countItems() - 1)
			throw new DicomCodingException( "Number of frames exceeds pixel data fragments");
		this.sources = new ImageModelSource[ frames];
		try {
			int rows = objects.getInt( Tag.Rows);
			int columns = objects.getInt( Tag.Columns);
			byte[] array;
			// The whole fragment goes to the decoder with offset 0 and its full length. These
			// arrays are created once and refilled for each frame.
			int[] offset = new int[] {0};
			int[] length = new int[] {0};
			int[] header = new int[] {0, 0, 0};
			int[] extra = new int[] {0, 0, 0};
			int[] tmp = new int[16];
			String filename = objects.getString( Tag.SOPInstanceUID);
			
			for( int i=0; i<frames; i++) {
				array = data.getFragment( i+1);
				
				ImageModelSource source = ImageModelSource.createImageModelSource( 
						frames > 1 ? filename+"."+(i+1) : filename, 
						codec, decoder, 
						objects.getDouble( Tag.RescaleSlope, 1.0),
						objects.getDouble( Tag.RescaleIntercept), true);
				
				if( codec.equals( "packbits")) { // RGB
					// An RLE fragment starts with a header of sixteen 32-bit values. Entries 1 to
					// 3 are passed on as offsets, one for each segment of an RGB image.
					readHeader( array, bigEndian, tmp);
					header[0] = tmp[1];
					header[1] = tmp[2];
					header[2] = tmp[3];
					source.setEncodedBuffer( columns, rows, 1, array, header, extra);
					
				} else {
					length[0] = array.length;
					
					String photometricInterpretation = objects.getString( Tag.PhotometricInterpretation);
					boolean monochrome = 	photometricInterpretation.equals( "MONOCHROME1") ||
											photometricInterpretation.equals( "MONOCHROME2");
	
					// Monochrome frames also get the modality LUT as a gray palette when
					// DicomTools returns one.
					if( monochrome) {
						source.setEncodedBuffer( columns, rows, 11, array, offset, length);
						int[] lut = DicomTools.getModalityLUT( objects);
						if( lut != null) source.setGrayPalette( lut);
					} else {
						source.setEncodedBuffer( columns, rows, 1, array, offset, length);
					}
				}
				sources[i] = source;
			}
		} catch( Throwable e) {
			sources = null;
			throw new DicomCodingException( e.getMessage());
		}
	}	

	/**
	 * The DicomElement methods from here on hold no data. Adders, setters and removers change
	 * nothing and return null or false, and getters return null or zero.
	 */
	@Override
	public DicomObject addDicomObject( DicomObject object) {
		return null;
	}

	@Override
	public DicomObject addDicomObject(int index, DicomObject object) {
		return null;
	}

	@Override
	public byte[] addFragment(byte[] data) {
		return null;
	}

	@Override
	public byte[] addFragment(int index, byte[] data) {
		return null;
	}

	/**
	 * Always reports little-endian. bigEndian(boolean) returns this without storing the flag, so
	 * decoding relies on the local bigEndian values instead.
	 */
	@Override
	public boolean bigEndian() {
		return false;
	}

	@Override
	public DicomElement bigEndian(boolean big) {
		return this;
	}

	@Override
	public int countItems() {
		return 0;
	}

	@Override
	public DicomElement filterItems(DicomObject filter) {
		return this;
	}

	@Override
	public byte[] getBytes() {
		return null;
	}

	@Override
	public Date getDate(boolean ignoreTimeZone) {
		return null;
	}

	@Override
	public DateRange getDateRange(boolean ignoreTimeZone) {
		return null;
	}

	@Override
	public Date[] getDates(boolean ignoreTimeZone) {
		return null;
	}

	@Override
	public DicomObject getDicomObject() {
		return null;
	}

	@Override
	public DicomObject getDicomObject(int index) {
		return null;
	}

	@Override
	public double getDouble(boolean ignoreTimeZone) {
		return 0;
	}

	@Override
	public double[] getDoubles(boolean ignoreTimeZone) {
		return null;
	}

	@Override
	public float getFloat(boolean ignoreTimeZone) {
		return 0;
	}

	@Override
	public float[] getFloats(boolean ignoreTimeZone) {
		return null;
	}

	@Override
	public byte[] getFragment(int index) {
		return null;
	}

	@Override
	public int getInt(boolean ignoreTimeZone) {
		return 0;
	}

	@Override
	public int[] getInts(boolean ignoreTimeZone) {
		return null;
	}

	@Override
	public Pattern getPattern(SpecificCharacterSet cs, boolean ignoreTimeZone, boolean ignoreCase) {
		return null;
	}

	@Override
	public String getString(SpecificCharacterSet cs, boolean ignoreTimeZone) {
		return null;
	}

	@Override
	public String[] getStrings(SpecificCharacterSet cs, boolean ignoreTimeZone) {
		return null;
	}

	@Override
	public boolean hasDicomObjects() {
		return false;
	}

	@Override
	public boolean hasFragments() {
		return false;
	}

	@Override
	public boolean hasItems() {
		return false;
	}

	/**
	 * Reports empty with length 0 even when frames were decoded, so code that reads values through
	 * DicomElement sees nothing.
	 */
	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public int length() {
		return 0;
	}

	@Override
	public boolean removeDicomObject(DicomObject object) {
		return false;
	}

	@Override
	public DicomObject removeDicomObject(int index) {
		return null;
	}

	@Override
	public boolean removeFragment(byte[] fragment) {
		return false;
	}

	@Override
	public byte[] removeFragment(int index) {
		return null;
	}

	@Override
	public DicomObject setDicomObject(int index, DicomObject object) {
		return null;
	}

	@Override
	public byte[] setFragment(int index, byte[] b) {
		return null;
	}

	/**
	 * Returns null rather than a shared copy.
	 */
	@Override
	public DicomElement share() {
		return null;
	}

	@Override
	public int tag() {
		return IMAGE_MODEL_SOURCE;
	}

	@Override
	public String toString() {
		return toStringBuffer(null, 0).toString();
	}
	
	/**
	 * Writes the tag, VR UN, length 0 and a fixed label. A null sb starts a new buffer, and
	 * maxLength is not used.
	 */
	@Override
	public StringBuffer toStringBuffer(StringBuffer sb, int maxLength) {
        if (sb == null) sb = new StringBuffer();
        TagUtils.toStringBuffer(tag(), sb);
        sb.append(' ');
        sb.append(vr());
        sb.append(" #");
        sb.append(length());
        sb.append(" [ImageModelSource]");
        return sb;
	}

	@Override
	public int vm(SpecificCharacterSet cs) {
		return 1;
	}

	@Override
	public VR vr() {
		return VR.UN;
	}
	
	/**
	 * For instances built from a DicomObject, this is null when the pixel data was empty;
	 * otherwise it holds one entry per frame.
	 */
	public ImageModelSource[] getSources() {
		return sources;
	}
}
