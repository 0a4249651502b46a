/*
 * Abstract base for image pixel holders that keep one frame as encoded chunks, as a decoded pixel
 * array, or both, with subclasses supplying decodeBuffer and encodeBuffer for each compression
 * type. A static registry maps a type string to a subclass constructor, and createImageModelSource
 * builds instances through it. getBuffer is the way to reach decoded pixels: it either asks
 * ImageVirtualBufferManager for a swappable buffer or keeps a permanent array, and runs
 * decodeBuffer when it first creates one. Width, height and image type must be set by one of the
 * setters before getBuffer, because the buffer size is width*height. The histogram and sign offset
 * code rescale 16-bit gray values by slope and intercept.
 */
package com.elvovia.medical.imaging.model.source;

import com.elvovia.noah.common.NoahException;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.HashMap;

public abstract class ImageModelSource implements Serializable, Cloneable
{
    private static final long serialVersionUID = -4969280719703987436L;
    /**
     * Maps a compression type string to the constructor of the subclass handling it; filled by
     * defineImageModelSource and read by createImageModelSource.
     */
    static HashMap<String, Constructor<?>> imageModelSources = new HashMap<String, Constructor<?>>();
	
	// Supported compressions
	public static final String TYPE_BZIP2 = "bzip2";
		/**
		 * Indented constants are variation strings for the type above them; the variation is
		 * handed to the subclass constructor unchanged.
		 */
		public static final String VAR_BZIP2_BYTE = "byte";
		public static final String VAR_BZIP2_SHORT = "short";
		public static final String VAR_BZIP2_USHORT = "ushort";
	public static final String TYPE_JPEG = "jpeg";
		public static final String VAR_JPEG_BASELINE = "JPEG";
		public static final String VAR_JPEG_2000 = "JPEG2000";
		public static final String VAR_JPEG_LOSSLESS = "jpeg-lossless";
		public static final String VAR_JPEG_LS = "jpeg-ls";
	public static final String TYPE_PACKBITS = "packbits";

	/**
	 * Values for originalSource, which getOriginalBuffer uses to choose between the decoded and
	 * the encoded buffer.
	 */
	public static int DECODED_SOURCE = 0;
	public static int ENCODED_SOURCE = 1;
	
	// variables
	String instanceUID;

	String variation;
	float compressionFactor;
	
	int width;
	int height;
	int imageType;
	boolean signed;
	/**
	 * Amount added to rescaled 16-bit values so the lowest one lands at zero; valid only after
	 * computeActualBPPandSignOffset has run.
	 */
	short signOffset;
	int bytesPerPixel;
	/**
	 * Set from the image type by calcBytesPerPixel; setBufferProperties can replace it with a
	 * positive bpp.
	 */
	int bitsPerPixel; // Bits allocated in the buffer
	int actualBitsPerPixel; // Bits stored in the buffer
	
	/**
	 * For 16-bit gray, a pixel's value is stored*valuesSlope + valuesIntercept.
	 */
	double valuesSlope;
	double valuesIntercept;
	int originalSource;
	
	// encoded buffer
	protected Object encodedBuffer; // Chunks buffer, where each chunk is an encoded frame
	protected int[] encodedBufferOffsets; // Offsets to chunks beginning
	protected int[] encodedBufferLengths; // Lengths of chunks

	// palette
	public int[] grayPalette;

	// decoded buffer
	Object permanentDecodedBuffer; // Decoded buffer

	// virtual buffer
	protected boolean diskSwapable;
    /**
     * Once true, signOffset and actualBitsPerPixel stay as first computed, even if slope,
     * intercept or pixels change later.
     */
    boolean computedBppAndSignOffset;

	// Register the built-in compression implementations
	static
	{
		// Each class must have the public six-argument constructor; otherwise
		// defineImageModelSource drops it silently and creating that type returns null.
		defineImageModelSource(TYPE_BZIP2, ZipImageModelSource.class);
		defineImageModelSource(TYPE_JPEG, JpegImageModelSource.class);
		defineImageModelSource(TYPE_PACKBITS, PackBitsImageModelSource.class);
	}
	
	/**
	 * Looks up a public constructor taking (String, String, float, double, double, boolean), the
	 * order createImageModelSource passes its arguments in. Registering a type again replaces its
	 * entry; if the constructor is missing, the exception is ignored and the registry is left as
	 * it was.
	 */
	public static void defineImageModelSource(String type, Class<?> clazz)
	{
		try
		{
			Constructor<?> constructor = clazz.getConstructor(new Class[] {String.class, String.class, float.class, double.class, double.class, boolean.class});
			imageModelSources.put(type, constructor);
		}
		catch(Exception ignored)
		{}

	}
	
	/**
	 * Same as the full overload with a compression factor of 0.
	 */
	public static ImageModelSource createImageModelSource(String instanceUID, String type, String variation, double valuesSlope, double valuesIntercept, boolean diskSwapable) throws NoahException
	{
		return createImageModelSource(instanceUID, type, variation, 0F, valuesSlope, valuesIntercept, diskSwapable);
	}

	/**
	 * Returns null for an unregistered type; failures inside the constructor are wrapped into a
	 * NoahException.
	 */
	public static ImageModelSource createImageModelSource(String instanceUID, String type, String variation, float compressionFactor, double valuesSlope, double valuesIntercept, boolean diskSwapable) throws NoahException
	{
		ImageModelSource ims = null;

		try
		{
			Constructor<?> constructor = imageModelSources.get(type);
			if (constructor != null)
				ims = (ImageModelSource)constructor.newInstance(new Object[] {instanceUID, variation, compressionFactor, valuesSlope, valuesIntercept, diskSwapable});
			
			return ims;
		}
		catch (Exception e)
		{
			throw NoahException.toNoahException(e);
		}
	}

	/**
	 * Stores only the parameters; width, height and image type stay zero until a setter fills
	 * them.
	 */
	protected ImageModelSource(String instanceUID, String variation, float compressionFactor, double valuesSlope, double valuesIntercept, boolean diskSwapable)
	{
		this.instanceUID = instanceUID;
		this.variation = variation;
		this.compressionFactor = compressionFactor;
		this.diskSwapable = diskSwapable;
		
		this.valuesSlope = valuesSlope;
		this.valuesIntercept = valuesIntercept;
	}

	/**
	 * The manager is told about the rename while this.instanceUID still holds the old ID, so it
	 * can find the entry under it; the field is updated only afterwards.
	 */
	public void setInstanceUID(String instanceUID)
	{
		// Update buffer manager
		ImageVirtualBufferManager ivbm = ImageVirtualBufferManager.getInstance();

		ivbm.changeImageBufferID(this.instanceUID, getWidth()*getHeight(), this.compressionFactor, instanceUID);
		this.instanceUID = instanceUID;
	}

	public String getInstanceUID(){
		return instanceUID;
	}

	public String getVariation()
	{
		return variation;
	}

	public float getCompressionFactor()
	{
		return compressionFactor;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getImageType()
	{
		return imageType;
	}

	public boolean isSigned()
	{
		return signed;
	}

	public int getBytesPerPixel()
	{
		return bytesPerPixel;
	}

	public int getOriginalSource()
	{
		return originalSource;
	}

	public void setOriginalSource(int originalSource)
	{
		this.originalSource = originalSource;
	}

	public Object getOriginalBuffer() throws NoahException
	{
		if (originalSource == DECODED_SOURCE)
			return getBuffer();
		else
			return getEncodedBuffer();
	}

	/**
	 * Only 8-bit and 16-bit gray are counted; for any other type the histogram array passed on is
	 * null and the extremes keep their start values. An empty buffer gives a mean of NaN, since n
	 * is 0.
	 */
	public ImageHistogram getHistogram(String histogramIdentifier)
	{
		double[] histogram = null;

		double minValue = Double.MAX_VALUE;
		double maxValue = -Double.MAX_VALUE;
		double meanValue = 0.0;
		double maxHistogramValue = -Double.MAX_VALUE;

		// model source
		Object buffer = getBuffer();
		// getBuffer yields null when decoding failed.
		if (buffer == null)
			return null;
		
		// determine histogram type and offset
		short offset = 0;

		// calculate histogram
		switch (getImageType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
                byte[] score = (byte[])buffer;
                    
                histogram = new double[256];
                int n = score.length;
                
                for (int i = 0; i < n; i++)
                {
                    // Masking turns the signed byte into 0..255, so it can index the 256 bins.
                    int value = score[i] & 0xFF;
                    
                    if (value > maxValue) maxValue = value;
                    if (value < minValue) minValue = value;

                    // Calculate histogram
                    histogram[value]++;
                    if (histogram[value] > maxHistogramValue) maxHistogramValue = histogram[value];
                    
                    // Calculate mean value
                    meanValue += value;
                }
                
                meanValue /= n;
                
                break;

			case BufferedImage.TYPE_USHORT_GRAY:
				// One bin per possible stored value, e.g. 16 bits gives 65536 bins and a bpp of 12
				// from setBufferProperties gives 4096.
				int histogramSize = (1 << bitsPerPixel);

				histogram = new double[histogramSize];
				double sum = 0.0;
				n = ((short[])buffer).length;

				// Must run before signOffset is read below; after the first call it returns at
				// once.
				computeActualBPPandSignOffset(buffer);

				// Process
				// Account for sign by introducing offset later
				offset = signOffset;

				for (int i = 0; i < n; i++)
				{
					// Apply rescale slope and intercept
					short value = (short)(((short[])buffer)[i]*valuesSlope + valuesIntercept);

					if (value > maxValue) maxValue = value;
					if (value < minValue) minValue = value;

					// Check bounds
					int hIndex = Math.max(value + offset, 0);

					// Calculate histogram
					histogram[hIndex]++;
					if (histogram[hIndex] > maxHistogramValue) maxHistogramValue = histogram[hIndex];

					// Calculate mean value
					sum += value;
				}
				
				meanValue = sum/n;

				break;
		}
		
		// create histogram
		return new ImageHistogram(histogramIdentifier, histogram, maxHistogramValue, offset, minValue, maxValue, meanValue);
	}

	/**
	 * Finds the rescaled min and max of a 16-bit gray buffer, derives the shift that moves the min
	 * to zero, and the bit count needed for the shifted max. Example: min -1024, max 3071 gives
	 * offset 1024 and log2(4095)+0.5 = 12.4997, truncated to 12 bits.
	 */
	protected void computeActualBPPandSignOffset(Object buffer)
	{
        if (computedBppAndSignOffset)
            return;
        
		if (getImageType() == BufferedImage.TYPE_USHORT_GRAY)
		{
			// Calculate min and max
			short[] shortBuffer = (short[])buffer;
			
			short minValue = Short.MAX_VALUE;
			short maxValue = Short.MIN_VALUE;
			
			for (short val : shortBuffer)
			{
				// Rescales the loop copy only; the buffer itself is unchanged.
				val = (short)(val*valuesSlope + valuesIntercept);
				
				if (val < minValue) minValue = val;
				if (val > maxValue) maxValue = val;
			}

			// Find sign offset
			short offset;
			
			if (minValue < 0)
				offset = (short)-minValue;
			else
				offset = 0;
			
			// Find actual number of BPP
			if (offset == 0 && maxValue == 0)
				actualBitsPerPixel = bitsPerPixel;
			else
				actualBitsPerPixel = (int)(Math.log(maxValue+offset)/Math.log(2) + 0.5);

            // Assign the offset only if the values are signed either by the
            // actual signed flag or the presence of negative values after
            // slope/intercept operation.
			if (signed || valuesIntercept < 0.0)
				signOffset = offset;
			else
				signOffset = 0;
		}
		else
		{
			// Types other than 16-bit gray never get a sign offset.
			actualBitsPerPixel = bitsPerPixel;
			signOffset = 0;
		}

        // Set only after both values are stored, so the early return never skips a partial
        // computation.
        computedBppAndSignOffset = true;
	}
	
	/**
	 * Writes the decoded pixels into a caller-supplied image, which must have the same type and at
	 * least as many elements as the buffer.
	 */
	public void copyToImage(BufferedImage image) throws NoahException
	{
		Object buffer = getBuffer();
		if (buffer == null)
			return;
		
		switch (getImageType())
		{
			case BufferedImage.TYPE_INT_RGB:
				image.getRaster().getDataBuffer();
				
				// The int[] buffer is written over the full width by height area of the raster.
				image.getRaster().setDataElements(0, 0, getWidth(), getHeight(), buffer);
				
				actualBitsPerPixel = bitsPerPixel;
				break;
				
			case BufferedImage.TYPE_BYTE_GRAY:
				DataBuffer dataBuffer = image.getRaster().getDataBuffer();
				
				// Copy buffers
				int length = ((byte[])buffer).length;
				System.arraycopy(buffer, 0, ((DataBufferByte)dataBuffer).getData(), 0, length);
				
				actualBitsPerPixel = bitsPerPixel;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				short[] imgBuf = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
				short[] buf = (short[])buffer;
				
				// On a size mismatch the image is left untouched.
				if (imgBuf.length != buf.length)
					break;
    	        
				length = buf.length;

				computeActualBPPandSignOffset(buffer);
				// Signed data is rescaled and shifted by signOffset into the unsigned range, e.g.
				// stored -500 with slope 1, intercept 0 and offset 1024 becomes 524; unsigned data
				// is copied as stored, without rescaling.
				if (signed)
				{
					for ( int i=0; i<length; i++ )
						imgBuf[ i ] = (short) ((short)(buf[ i ]*valuesSlope + valuesIntercept) + signOffset);
				}
				else
					System.arraycopy(buf, 0, imgBuf, 0, length);
				
				break;
		}
	}
	
	/**
	 * Reverse of copyToImage: fills the array from getBuffer with the image's pixels, so width,
	 * height and type must already match the image.
	 */
	protected void copyFromImage(BufferedImage image) throws NoahException
	{
		Object buffer = getBuffer();
		
		switch (getImageType())
		{
			case BufferedImage.TYPE_INT_RGB:
				image.getRaster().getDataBuffer();
				
				// Passing buffer as the output array makes the raster write into it in place.
				image.getRaster().getDataElements(0, 0, getWidth(), getHeight(), buffer);
				break;
				
			case BufferedImage.TYPE_BYTE_GRAY:
				DataBuffer dataBuffer = image.getRaster().getDataBuffer();
				
				// Copy buffers
				int length = ((byte[])buffer).length;
				System.arraycopy(((DataBufferByte)dataBuffer).getData(), 0, buffer, 0, length);
				
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				dataBuffer = image.getRaster().getDataBuffer();
				
				// Copy buffers
				length = ((short[])buffer).length;
				System.arraycopy(((DataBufferUShort)dataBuffer).getData(), 0, buffer, 0, length);

				break;
		}
	}
	
	/**
	 * Called by getBuffer just after a new decoded buffer is created; the subclass fills that
	 * buffer from the encoded chunks.
	 */
	protected abstract void decodeBuffer() throws NoahException;

	/**
	 * Takes dimensions, type, sign and bpp from the source, copies its decoded pixels into this
	 * object's buffer, encodes them, and then releases the decoded copy so only the encoded form
	 * remains here.
	 */
	public void encodeFromSource(ImageModelSource source) throws NoahException
	{
		// Get parameters from the current source
		setBufferProperties(source.getWidth(), source.getHeight(), source.getImageType(), source.isSigned(), source.getBitsPerPixel());

		diskSwapable = source.diskSwapable;
		permanentDecodedBuffer = source.permanentDecodedBuffer;

		// Copy buffer
		Object sourceBuffer = source.getBuffer();
		Object buffer = getBuffer();

		switch (getImageType())
		{
			case BufferedImage.TYPE_INT_RGB:
				System.arraycopy(sourceBuffer, 0, buffer, 0, ((int[])sourceBuffer).length);
				break;
				
			case BufferedImage.TYPE_BYTE_GRAY:
				System.arraycopy(sourceBuffer, 0, buffer, 0, ((byte[])sourceBuffer).length);
				break;
				
			case BufferedImage.TYPE_USHORT_GRAY:
				System.arraycopy(sourceBuffer, 0, buffer, 0, ((short[])sourceBuffer).length);
				break;
		}

		// Encode
		encodeBuffer();
		// The next getBuffer will decode again from the freshly encoded chunks; this also clears
		// the permanentDecodedBuffer reference taken from the source.
		disposeBuffer(false);
	}

	/**
	 * calcBytesPerPixel throws UnsupportedOperationException for image types outside its list,
	 * before any pixels are copied.
	 */
	public void setBufferFromImage(BufferedImage image) throws NoahException
	{
		width = image.getWidth();
		height = image.getHeight();
		imageType = image.getType();
		
		calcBytesPerPixel();

		// now add the image as the originating source
		encodedBuffer = null;

		copyFromImage(image);

		originalSource = DECODED_SOURCE;
	}

	public void setEmptyBuffer(int width, int height, int imageType) throws NoahException
	{
		// Must come before the new dimensions, because disposeBuffer uses the current ID and
		// width*height to find the old buffer.
		disposeBuffer(false);

		this.width = width;
		this.height = height;
		this.imageType = imageType;

		calcBytesPerPixel();

		// now add the image as the originating source
		encodedBuffer = null;

		// Get buffer to create it
		getBuffer();

		originalSource = DECODED_SOURCE;
	}

    public final Object getBuffer()
    {
        return getBuffer(false);
    }
    
    public final Object getBuffer(boolean incrementReferences)
    {
        Object decodedBuffer = null;

        try
        {
            // really get buffer
            ImageVirtualBufferManager ivbm = ImageVirtualBufferManager.getInstance();
            int size = getWidth()*getHeight();
            
            // Swappable buffers live in the manager, which may have moved them to disk; a null
            // result means none exists yet, so one is created and decoded.
            if (diskSwapable)
            {
                // This decides and makes sure that the buffer is mapped if it was on disk
                ImageBuffer imgb = ivbm.getImageBuffer(instanceUID, size, compressionFactor);
                
                if (imgb == null)
                {
                    imgb = ivbm.createImageBuffer(instanceUID, imageType, size, compressionFactor, true);
                    decodeBuffer();
                }
                
                // References are counted only for swappable buffers and for a permanent buffer
                // when it is first created; later calls ignore the flag.
                if (incrementReferences)
                	imgb.incrementReferences();
                
                decodedBuffer = imgb.decodedBuffer;
            }
            else
            {
                if (permanentDecodedBuffer == null)
                {
                    ImageBuffer imgb = ivbm.createImageBuffer(instanceUID, imageType, size, compressionFactor, false);
                    
                    if (incrementReferences)
                    	imgb.incrementReferences();
                    
                    // The field is assigned before decodeBuffer runs, so getBuffer calls made from
                    // inside the decoder return this same array instead of creating another.
                    decodedBuffer = permanentDecodedBuffer = imgb.decodedBuffer;
                    
                    decodeBuffer();
                }
                else
                	decodedBuffer = permanentDecodedBuffer;
            }
        }
        catch (Exception ex)
        {
        	// Errors are only printed and callers get null. A buffer that failed to decode is
        	// released, so no caller gets its undecoded pixels and the next call decodes again.
        	ex.printStackTrace();
        	if (ImageVirtualBufferManager.getInstance() != null)
        		disposeBuffer(false);
        	decodedBuffer = null;
        }

        return decodedBuffer;
    }
    
	/**
	 * A positive bpp overrides the type's default, e.g. 16-bit gray with bpp 12 gives 12 bits and
	 * a 4096-bin histogram. Clears the encoded buffer and marks decoded data as the source.
	 */
	public void setBufferProperties(int width, int height, int imageType, boolean signed, int bpp) throws NoahException
	{
		this.width = width;
		this.height = height;
		this.imageType = imageType;
		this.signed = signed;

		calcBytesPerPixel();
		if (bpp > 0)
			bitsPerPixel = bpp;

		// now add the image as the originating source
		encodedBuffer = null;

		originalSource = DECODED_SOURCE;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public abstract void encodeBuffer() throws NoahException;

	public Object getEncodedBuffer() throws NoahException
	{
		return encodedBuffer;
	}

	/**
	 * Stores the arrays by reference and drops any decoded buffer, so the next getBuffer decodes
	 * these chunks; chunk i starts at offsets[i] and spans lengths[i].
	 */
	public void setEncodedBuffer(int width, int height, int imageType, Object buffer, int[] offsets, int[] lengths) throws NoahException
	{
		this.width = width;
		this.height = height;
		this.imageType = imageType;

		calcBytesPerPixel();
		
		// now add the image as the originating source
		encodedBuffer = buffer;

		// Add offsets
		encodedBufferOffsets = offsets;
		encodedBufferLengths = lengths;

		// dispose any decoded buffer
		disposeBuffer(false);

		originalSource = ENCODED_SOURCE;
	}

	/**
	 * 4-byte ABGR is accepted here, although the pixel-handling switches in this class have no
	 * case for it.
	 */
	protected void calcBytesPerPixel()
	{
		switch (imageType)
		{
	    	case BufferedImage.TYPE_INT_RGB:
	    		bytesPerPixel = 3;
	    		bitsPerPixel = 24;
	    		break;

	    	case BufferedImage.TYPE_BYTE_GRAY:
	    		bytesPerPixel = 1;
	    		bitsPerPixel = 8;
	    		break;
	    		
	    	case BufferedImage.TYPE_USHORT_GRAY:
	    		bytesPerPixel = 2;
	    		bitsPerPixel = 16;
	    		break;

			case BufferedImage.TYPE_4BYTE_ABGR:
				bytesPerPixel = 4;
                bitsPerPixel = 32;
				break;
	    		
	    	default:
	    		throw new UnsupportedOperationException("cannot create image of unsupported type " + imageType);
		}
	}
	
	/**
	 * Returns {0, 0} when there is no buffer or the type is not handled. 16-bit gray gives raw
	 * stored values without rescaling; an empty buffer leaves {32767, -32768}.
	 */
	public int[] getValueRange() throws NoahException
	{
		int[] valRangeArr = new int[2]; // int[] valRangeArr being {min,max}
		int imageType;

		Object buffer = getBuffer();
		imageType = getImageType();
		
		if(buffer == null)
			return valRangeArr;
		
		switch(imageType)
		{
			case BufferedImage.TYPE_INT_RGB:
			{
				int[] imgBufArr = (int[])buffer;
				int minVal = Integer.MAX_VALUE;
				int maxVal = Integer.MIN_VALUE;
				
				for(int val : imgBufArr)
				{
	            	// Compute squared color magnitude
					int r = val & 0xff;
					// r comes from bits 0-7 and b from bits 16-23; the sum of squares treats the
					// channels alike either way.
					int g = (val & 0xff00) >> 8;
					int b = (val & 0xff0000) >> 16;
					val = r*r + g*g + b*b;
					
					if (val > maxVal) maxVal = val;
					if (val < minVal) minVal = val;
				}
				
				// Maps squared magnitude back to 0..255 (65025 is 255 squared): white gives 255
				// and pure red gives 255*sqrt(1/3), about 147.
				valRangeArr[0] = (int) (255*(Math.sqrt((double)minVal/(3*65025.0))));
				valRangeArr[1] = (int) (255*(Math.sqrt((double)maxVal/(3*65025.0))));
				
				break;
			}
	    		
			case BufferedImage.TYPE_BYTE_GRAY:
			{
			    valRangeArr[0] = 0;
			    valRangeArr[1] = 255;
			    
				break;
			}
	    		
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				short[] imgBufArr = (short[])buffer;
				short minVal = Short.MAX_VALUE;
				short maxVal = Short.MIN_VALUE;
				
				for(short val : imgBufArr)
				{
					if(val > maxVal)
					{
					    maxVal = val;
					}
					
					if(val < minVal)
					{
					    minVal = val;
					}
				}
	    		
				valRangeArr[0] = minVal;
				valRangeArr[1] = maxVal;
				
			    break;
			}
		}
		
		return valRangeArr;
	}
	
	// Common Utils
	public void rgbByteToInt(byte[] b, int[] palette, int[] buffer)
	{
		int n = b.length;
		
		for (int i = 0, j = 0; i < n; i++)
		{
			int val = palette[b[i] & 0xFF]; // Convert to unsigned
			int color = val | (val << 8) | (val << 16);
			buffer[j++] = color;
		}
	}

	/**
	 * Packs byte triplets with the first byte lowest, e.g. 0x10, 0x20, 0x30 gives 0x302010;
	 * b.length must be a multiple of 3.
	 */
	public void rgbByteToInt(byte[] b, int[] buffer)
	{
		int n = b.length;
		
		for (int i = 0, j = 0; i < n; i += 3, j++)
		{
			int color = (b[i] & 0xFF) | ((b[i+1] & 0xFF) << 8) | ((b[i+2] & 0xFF) << 16);
			buffer[j] = color;
		}
	}

    /**
     * Same as rgbByteToInt but the first byte goes highest, e.g. 0x10, 0x20, 0x30 gives 0x102030.
     */
    public void bgrByteToInt(byte[] b, int[] buffer)
    {
        int n = b.length;

        for (int i = 0, j = 0; i < n; i += 3, j++)
        {
            int color = (b[i+2] & 0xFF) | ((b[i+1] & 0xFF) << 8) | ((b[i] & 0xFF) << 16);
            buffer[j] = color;
        }
    }

    /**
     * Joins three planes of width*height bytes into packed pixels with red in bits 16-23 and blue
     * lowest.
     */
    protected void rgbByteChannelsToInt(byte[][] channelBuffers, int[] buffer)
	{
		int n = getWidth()*getHeight();
		
		for (int i = 0; i < n; i++)
		{
			int r = channelBuffers[0][i] & 0xFF;
			int g = channelBuffers[1][i] & 0xFF;
			int b = channelBuffers[2][i] & 0xFF;
			
			buffer[i] = b | (g << 8) | (r << 16);
		}
	}

	/**
	 * Converts YCbCr planes with the JFIF coefficients, rounding and clamping each channel.
	 * Example: Y=128, Cb=128, Cr=255 gives r=306 clamped to 255, g=37, b=128.
	 */
	protected void ybrByteChannelsToInt(byte[][] channelBuffers, int[] buffer)
	{
		int n = getWidth()*getHeight();
		
		for (int i = 0; i < n; i++)
		{
			int y  = channelBuffers[0][i] & 0xFF;
			int cb = (channelBuffers[1][i] & 0xFF) - 128;
			int cr = (channelBuffers[2][i] & 0xFF) - 128;

			long r = (long)(y + 1.402*cr + 0.5);
			r = Math.max(Math.min(r, 255), 0);
			long g = (long)(y - 0.34414*cb - 0.71414*cr + 0.5);
			g = Math.max(Math.min(g, 255), 0);
			long b = (long)(y + 1.772*cb + 0.5);
			b = Math.max(Math.min(b, 255), 0);
					
			buffer[i] = (int)(b | (g << 8) | (r << 16));
		}
	}

	// Copies an array of any component type
	private static Object cloneArray(Object array)
	{
		int length = Array.getLength(array);
		// A new array with the same component type and length, so int[], byte[] and short[]
		// buffers all copy as the right type.
		Object copy = Array.newInstance(array.getClass().getComponentType(), length);
		System.arraycopy(array, 0, copy, 0, length);
		return copy;
	}

	/**
	 * Shallow clone first, then copies every array so the clone shares no buffer with this object.
	 * CloneNotSupportedException cannot occur with Cloneable; any failure becomes an
	 * InternalError.
	 */
	public ImageModelSource clone(String instanceUID)
	{
		try
		{
            // Clone myself first
    		ImageModelSource cloned = (ImageModelSource)super.clone();

    		cloned.instanceUID = instanceUID;
    		
            // Then clone all my buffers
    		cloned.encodedBuffer = encodedBuffer != null ? cloneArray(encodedBuffer) : null;
    		cloned.encodedBufferOffsets = encodedBufferOffsets != null ? encodedBufferOffsets.clone() : null;
    		cloned.encodedBufferLengths = encodedBufferLengths != null ? encodedBufferLengths.clone() : null;
    		cloned.grayPalette = grayPalette != null ? grayPalette.clone() : null;
    		cloned.permanentDecodedBuffer = permanentDecodedBuffer != null ? cloneArray(permanentDecodedBuffer) : null;
    		
    		// If the buffers were not cloned, clone the buffer using virtual buffer if necessary
    		if (cloned.encodedBuffer == null && cloned.permanentDecodedBuffer == null)
    		{
    			Object buffer = getBuffer();
    			
    			if (buffer != null)
    			{
    				System.arraycopy(buffer, 0, cloned.getBuffer(), 0, Array.getLength(buffer));
    			}
    		}
    		
    		return cloned;
		}
		catch(Exception ex)
		{
			throw new InternalError("ImageModelSource.clone(): " + ex.getMessage());
		}
	}
	
	public int[] getGrayPalette()
	{
		return grayPalette;
	}

	public void setGrayPalette(int[] palette)
	{
		this.grayPalette = palette;
	}

	public int getBitsPerPixel()
	{
		return bitsPerPixel;
	}

	/**
	 * Packed 24- and 32-bit colour has 8 bits per channel; gray types report their full depth.
	 */
	public int getBitsPerPixelComponent()
	{
		return (bitsPerPixel == 24 || bitsPerPixel == 32) ? 8 : bitsPerPixel;
	}

	public short getSignOffset()
	{
		// Computed lazily on the first call; an earlier setSignOffset value is overwritten here if
		// nothing has been computed yet.
		if (!computedBppAndSignOffset)
			computeActualBPPandSignOffset(getBuffer());
		
		return signOffset;
	}

	public void setSignOffset(short signOffset)
	{
		this.signOffset = signOffset;
	}
	
	public double getValuesSlope()
	{
		return valuesSlope;
	}

	public void setValuesSlope(double valuesSlope)
	{
		this.valuesSlope = valuesSlope;
	}

	public double getValuesIntercept()
	{
		return valuesIntercept;
	}

	public void setValuesIntercept(double valuesIntercept)
	{
		this.valuesIntercept = valuesIntercept;
	}

	/**
	 * Clears the variation and the encoded chunks, then releases the decoded buffer.
	 */
	public void dispose()
	{
		variation = null;
		
		encodedBuffer = null;
		disposeBuffer(false);
	}
	
	/**
	 * Identifies the buffer by the current ID, width*height and compression factor, so it must run
	 * before any of these change; samePermanentData is passed on unchanged.
	 */
	public void disposeBuffer(boolean samePermanentData)
	{
		ImageVirtualBufferManager ivbm = ImageVirtualBufferManager.getInstance();
		
		ivbm.disposeImageBuffer(instanceUID, width*height, compressionFactor, samePermanentData);
		permanentDecodedBuffer = null;
	}
}
