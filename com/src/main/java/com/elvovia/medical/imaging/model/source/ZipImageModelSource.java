/*
 * Serializes the pixel array returned by getBuffer() into a compressed byte array and restores it
 * later. encodeBuffer writes the array through an ObjectOutputStream over a GZIP stream into an
 * in-memory buffer, records the scheme in compression, and describes the result as one segment at
 * offset 0 spanning the whole array. decodeBuffer reads that segment back through the matching
 * decompressor and copies the restored elements into getBuffer(), which must hold an array of the
 * same element type and at least that length. Bzip2 streams are borrowed from a shared pool and
 * returned in finally blocks.
 */
package com.elvovia.medical.imaging.model.source;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.stream.BufferOutputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2InputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2OutputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2StreamPool;
import com.elvovia.noah.common.tools.ObjectToolsZip;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The zipped 3D image model source stores slices
 * as a compressed binary array of current image type.
 * The slices are zipped when calling encodeBuffer()
 * and unzipped when calling decodeBuffer().
 */
public class ZipImageModelSource extends ImageModelSource {

	private static final long serialVersionUID = -1635231665835687988L;
	
	static final int BZIP2 = 0;
	static final int GZIP = 1;
	static final int NONE = 2;
    
    /**
     * Scheme of the bytes currently in encodedBuffer; it holds one of the three constants above
     * and selects the decompressor in decodeBuffer. Before any encode it is 0, which is BZIP2.
     */
    int compression;

    /**
     * Creates a new ZipImageModelSource.
     */
    public ZipImageModelSource(String instanceUID, String variation, float compressionFactor, double valuesSlope, 
    		                   double valuesIntercept, boolean diskSwapable) {
        super(instanceUID, variation, compressionFactor, valuesSlope, valuesIntercept, diskSwapable);
    }
    
    /* (non-Javadoc)
     * @see com.elvovia.medical.imaging.model.source.ImageModelSource#decodeBuffer()
     */
    protected void decodeBuffer() throws NoahException {
		// With nothing encoded, the pixel buffer is left unchanged.
		if (encodedBuffer==null)
			return;
		
        ObjectInputStream dataIn = null;
        InputStream decompressedIn = null;
        InputStream bytesStream = null;
        CBZip2InputStream cBZip2InputStream = null;
        Object fullImg = null;
        try {
            // Reads only the single segment that encodeBuffer describes, starting at offset 0 and
            // spanning the full array length.
            bytesStream = new ByteArrayInputStream((byte[])encodedBuffer,encodedBufferOffsets[0],encodedBufferLengths[0]);
            
            if (compression == BZIP2) {
	        	// The pooled stream wraps bytesStream and goes back to the pool in finally, even
	        	// when reading fails.
	        	cBZip2InputStream = CBZip2StreamPool.getInstance().getInputStream(bytesStream);
	            decompressedIn = cBZip2InputStream;
            }
            else if (compression == GZIP) {
	        	// 65536 is the size of the input buffer used for inflating.
	        	decompressedIn = new GZIPInputStream(bytesStream, 65536);
            }
            else {
                decompressedIn = bytesStream;
            }
            		
        	dataIn = new ObjectInputStream(decompressedIn);
        	// The filter must be installed before readObject so that the read is checked against
        	// ObjectToolsZip.CLASS_FILTER.
        	dataIn.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
            fullImg = dataIn.readObject();
        	dataIn.close();
        	bytesStream.close();
        } catch (Throwable e) {
        	// Any failure inside the try, including a rejected class or a wrong format, goes
        	// through NoahException.toNoahException and is rethrown.
        	throw NoahException.toNoahException(e);
        } finally {
        	if (cBZip2InputStream != null) 
        		CBZip2StreamPool.getInstance().recycleStream(cBZip2InputStream);
        }

        // A serialized null cannot be restored into the pixel buffer.
        if (fullImg == null)
        	throw new UnsupportedOperationException("cannot restore image");
        int dataLen;
        // The element count depends on the image type: byte[] for TYPE_BYTE_GRAY, short[] for
        // TYPE_USHORT_GRAY, and int[] otherwise. For example, a 256x256 ushort slice gives 65536
        // elements. A mismatching array type raises ClassCastException here, outside the try.
        if (getImageType() == BufferedImage.TYPE_BYTE_GRAY)
        	dataLen = ((byte[]) fullImg).length; 
        else if (getImageType() == BufferedImage.TYPE_USHORT_GRAY)
        	dataLen = ((short[]) fullImg).length; 
        else
        	dataLen = ((int[]) fullImg).length;
        System.arraycopy(fullImg, 0, getBuffer(), 0, dataLen);
    }
    
    /* (non-Javadoc)
     * @see com.elvovia.medical.imaging.model.source.ImageModelSource#encodeBuffer()
     */
    public void encodeBuffer() throws NoahException {
    	Object fullImg = getBuffer();
    	
        ObjectOutputStream dataOut = null;
        OutputStream bytesStream = null;
        CBZip2OutputStream cBZip2OutputStream = null;
        OutputStream compressedOut = null;
        int estimatedSize = 0;
        try {
        	// Size hint for the output buffer; for example, 512 x 512 pixels x 2 bytes per pixel
        	// gives 524288.
        	estimatedSize = getWidth()*getHeight() * getBytesPerPixel();
	        
        	int compression = ZipImageModelSource.GZIP;
	        BufferOutputStream fileBuffer = new BufferOutputStream(estimatedSize);
	        if (compression == ZipImageModelSource.BZIP2) {
	        	cBZip2OutputStream = CBZip2StreamPool.getInstance().getOutputStream(fileBuffer);
	        	compressedOut = cBZip2OutputStream;	
	        }
	        else if (compression == ZipImageModelSource.GZIP) {
	        	compressedOut = new GZIPOutputStream(fileBuffer);
	        }
	        else {
	        	compressedOut = fileBuffer;
	        }
	        try {
		        dataOut = new ObjectOutputStream(compressedOut);
	        	dataOut.writeObject(fullImg);
	        	// Closing the object stream also closes the GZIP stream, which then writes its
	        	// trailer; the bytes are incomplete without it.
	        	dataOut.close();
	        	// The field changes only after the write has finished, so decodeBuffer picks the
	        	// decompressor that matches the stored bytes.
	        	this.compression = compression;
	        }
	        catch (Exception e) {
	        	int dummy = 1;
	        }
	        bytesStream = fileBuffer; 
	        bytesStream.close();
	        encodedBuffer = fileBuffer.toByteArrayCopy();
        } catch (Throwable e) {
           	throw NoahException.toNoahException(e);
        } finally {
        	// The stream is returned to the pool whether or not encoding succeeded.
        	if (cBZip2OutputStream != null) 
        		CBZip2StreamPool.getInstance().recycleStream(cBZip2OutputStream);
        }
        // One segment starting at 0 and covering the full byte array; decodeBuffer reads exactly
        // this range.
        encodedBufferOffsets = new int[]{0};
        encodedBufferLengths = new int[]{((byte[])encodedBuffer).length};
    }
}
