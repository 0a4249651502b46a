/*
 * Compresses and restores an image model source's pixel buffer, using the BOI JPEG 2000 coder when
 * getVariation ends in "2000" and otherwise an ImageIO codec looked up by the variation name.
 * encodeBuffer copies the pixels into a BufferedImage and stores the compressed bytes in
 * encodedBuffer. decodeBuffer reads those bytes back into a BufferedImage and copies or converts
 * its raster into the array from getBuffer, choosing the path by the raster's data type and the
 * image type. ImageIO readers and writers are cached per format name in static maps shared by all
 * instances.
 */
package com.elvovia.medical.imaging.model.source;

import BOI.BOICoder.Coder;
import BOI.BOIDecoder.Decoder;
import BOI.GiciException.ParameterException;
import BOI.GiciFile.LoadFile;
import BOI.GiciFile.SaveFile;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.stream.BufferOutputStream;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class JpegImageModelSource extends ImageModelSource {

    private static final long serialVersionUID = -8100079006374559334L;

    /**
     * Shared by every instance without locking; one cached reader is reused per format, so each
     * setInput replaces the previous input.
     */
    static HashMap<String, ImageReader> readers = new HashMap<String, ImageReader>();
    static HashMap<String, ImageWriter> writers = new HashMap<String, ImageWriter>();

    /**
     * Keeps the last reader whose class name does not end in "CodecLib" and, only if there is
     * none, the first reader of any kind; a null result is not cached, so the lookup repeats next
     * time.
     */
    protected static ImageReader getImageReader(String formatName) {
        ImageReader ret = readers.get(formatName);
        if (ret != null) {
            return ret;
        }
        Iterator<ImageReader> found = ImageIO.getImageReadersByFormatName(formatName);
        while (found.hasNext()) {
            ImageReader candidate = found.next();
            if (!candidate.getClass().getName().endsWith("CodecLib")) {
                ret = candidate;
                readers.put(formatName, ret);
            }
        }
        // A fresh iterator is needed because the loop above has used up the first one.
        found = ImageIO.getImageReadersByFormatName(formatName);
        if (ret == null && found.hasNext()) {
            ret = found.next();
            readers.put(formatName, ret);
        }
        return ret;
    }

    /**
     * Chooses writers by the same rule as getImageReader.
     */
    protected static ImageWriter getImageWriter(String formatName) {
        ImageWriter ret = writers.get(formatName);
        if (ret != null) {
            return ret;
        }
        Iterator<ImageWriter> found = ImageIO.getImageWritersByFormatName(formatName);
        while (found.hasNext()) {
            ImageWriter candidate = found.next();
            if (!candidate.getClass().getName().endsWith("CodecLib")) {
                ret = candidate;
                writers.put(formatName, ret);
            }
        }
        found = ImageIO.getImageWritersByFormatName(formatName);
        if (ret == null && found.hasNext()) {
            ret = found.next();
            writers.put(formatName, ret);
        }
        return ret;
    }

    public JpegImageModelSource(String instanceUID, String codecName, float compressionFactor, double valuesSlope, double valuesIntercept, boolean diskSwapable) {
        super(instanceUID, codecName, compressionFactor, valuesSlope, valuesIntercept, diskSwapable);
    }

    /**
     * Decodes the whole encodedBuffer array, ignoring the offsets, and rounds every decoded float
     * to the nearest integer, for example 12.5 to 13 and 12.4 to 12, before building the image.
     */
    public BufferedImage jpeg2KDecodeBuffer() throws NoahException {
        BufferedImage ret = null;

        int[] components = null;
        float maxbpp = -1;
        int maxbytes = -1;
        boolean[] maxComp = null;

        try {
            Decoder decoder = new Decoder((byte[])encodedBuffer);
            try {
                decoder.setParameters(components, maxbpp, maxbytes, maxComp);
            } catch (ParameterException e) {
                // A parameter error is only printed, and decoding goes on with the decoder's own
                // settings.
                System.out.println("PARAMETERS ERROR: " + e.getMessage());
            }
            float[][][] decomp;
            try {
                decomp = decoder.run();
            } catch (Exception e) {
                throw NoahException.toNoahException(e);
            }

            // Sized from decomp[0] and decomp[0][0], so every component and row must have those
            // lengths or the copy throws.
            float[][][] nodecbis = new float[decomp.length][decomp[0].length][decomp[0][0].length];
            for (int i=0; i<decomp.length; i++) {
                for (int j=0; j<decomp[i].length; j++) {
                    for (int k=0; k<decomp[i][j].length; k++) {
                        nodecbis[i][j][k] = Math.round(decomp[i][j][k]);
                    }
                }

                // This call sits inside the component loop, so it runs once per component, and ret
                // holds the result of the last run, made after all components are rounded.
                ret = SaveFile.CreateFileFormat(nodecbis, getImageType());
            }
        }
        catch (Exception e) {
            throw NoahException.toNoahException(e);
        }

        return ret;
    }

    /**
     * Passes the coder null or -1 for every setting except the component order {1,0,2} and
     * maxBytes. On success the result is recorded as one segment at offset 0.
     */
    public void jpeg2KEncodeBuffer(BufferedImage image, float factor) throws NoahException {
        String ibitsrvqm = null;
        int[] cmpindex = new int[] {1,0,2};
        boolean[] realcmp = null;
        int NBdwt = -1;
        boolean[] nivodwt = null;
        int[] sizeTx = null;
        int[] sizeTy = null;
        int[] sizePcx = null;
        int sizePcy = -1;
        int[] sizeCbx = null;
        int[] sizeCby = null;
        int[] sizeFPcx = null;
        int[] sizeFPcy = null;
        int nbPlan = -1;
        int[] bpp_captor = null;
        int[] u = null, A = null;
        int[] cmpbpp = null, cmpMix = null;
        int bpp = -1;
        int NBsampl = -1;
        int numsuperiter = -1;
        // The byte budget is bytes per pixel times width times height times factor, truncated, for
        // example 2 * 512 * 512 * 0.05 = 26214.
        int maxBytes = (int) (getBytesPerPixel() * getWidth() * getHeight() * factor);
        int[] imagesDim = null;
        int saveData2File = -1;
        int ret = -1;
        float Q = -1;
        int nbLayers = -1;
        boolean[] rajout4 = null;

        try {
            LoadFile fileman = new LoadFile(image);
            Coder coder = new Coder(fileman.getImage(), fileman.getTypes(), fileman.getRGBComponents());

            coder.setParameters(ibitsrvqm, cmpindex, realcmp, NBdwt,
                    nivodwt, sizeTx, sizeTy, sizePcx, sizePcy, sizeCbx, sizeCby, sizeFPcx, sizeFPcy, nbPlan,
                    bpp_captor, u, A, cmpbpp, cmpMix, bpp, NBsampl, numsuperiter, maxBytes, imagesDim, saveData2File, ret, Q, nbLayers, rajout4);

            coder.run(true);
            encodedBuffer = coder.getEncodedBytes();

        }
        catch (Throwable e) {
            // Clears encodedBuffer so no partial output remains before the error is rethrown.
            encodedBuffer = null;
            throw NoahException.toNoahException(e);
        }

        encodedBufferOffsets = new int[]{0};
        encodedBufferLengths = new int[]{((byte[])encodedBuffer).length};
    }

    @Override
    public void encodeBuffer() throws NoahException {
        try {
            BufferedImage image = new BufferedImage(getWidth(), getHeight(), getImageType());
            copyToImage(image);

            float factor = 1;
            if (getVariation().endsWith("2000")) {
                // A compression factor of 1 or 0 leaves encodedBuffer untouched.
                if (getCompressionFactor() == 1 || getCompressionFactor()==0) {
                    ; //No compression so no buffer
                } else {
                    float cf = getCompressionFactor();
                    float div = 20f;

                    // The smaller side decides the divisor, and a factor of 0.5 or more halves it.
                    // For example, 512x512 at 0.3 gives 20 and factor 0.05, 200x512 at 0.6 gives
                    // 12/2 = 6 and factor 1/6, and 100x100 at 0.3 gives 10 and factor 0.1.
                    if (width <= 128 || height <= 128) div = 10f;
                    else if (width <= 256 || height <= 256) div = 12f;
                    if (cf >= 0.5) div = div/2;
                    factor = 1/div;

                    jpeg2KEncodeBuffer(image, factor);
                }
            }
            else {
                // With no writer for the variation, encodedBuffer stays as it was. The upper-cased
                // variation is used as the compression type and the compression factor as quality,
                // which ImageIO expects in the range 0 to 1.
                ImageWriter writer = getImageWriter(getVariation());
                if (writer != null) {
                    ImageWriteParam params = writer.getDefaultWriteParam();
                    params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    params.setCompressionType(getVariation().toUpperCase());
                    BufferOutputStream out = new BufferOutputStream(getWidth() * getHeight() / 2);
                    ImageOutputStream ios = new MemoryCacheImageOutputStream(out);
                    writer.setOutput(ios);
                    params.setCompressionQuality(getCompressionFactor());
                    image = adjustColorSpace(image);
                    writer.write(null, new IIOImage(image, null, null), params);
                    // Flushing first pushes the stream's cached bytes into out before they are
                    // copied.
                    ios.flush();
                    encodedBuffer = out.toByteArrayCopy();
                    ios.close();
                }
            }
        }
        catch (Throwable e) {
            encodedBuffer = null;
            throw NoahException.toNoahException(e);
        }
    }

    @Override
    public void decodeBuffer() throws NoahException {
        // With nothing encoded, the pixel buffer is left as it is.
        if (encodedBuffer == null) {
            return;
        }
        try {
            BufferedImage image = null;
            if (getVariation().endsWith("2000")) {
                image = jpeg2KDecodeBuffer();
            }
            else {
                ImageReader reader = getImageReader(getVariation());
                if (reader != null) {
                    // Reads only the first segment, from encodedBufferOffsets[0] for
                    // encodedBufferLengths[0] bytes.
                    ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream((byte[])encodedBuffer,encodedBufferOffsets[0],encodedBufferLengths[0]));
                    reader.setInput(iis, true, true);
                    try {
                        image = reader.read(0);
                    } finally {
                        iis.close();
                    }
                }
            }
            // A missing reader or image also leaves the pixel buffer untouched.
            if (image == null) {
                return;
            }

            int len;
            DataBuffer dataBuffer = image.getRaster().getDataBuffer();
            if (dataBuffer instanceof DataBufferInt) {
                int[] buffer = (int[])getBuffer();
                int[] data = ((DataBufferInt)dataBuffer).getData(0);
                // Copies buffer.length values, so the decoded raster must be at least as long as
                // the pixel buffer.
                System.arraycopy(data, 0, buffer, 0, buffer.length);
            }
            else if (dataBuffer instanceof DataBufferUShort) {
                short[] buffer = (short[])getBuffer();
                short[] data = ((DataBufferUShort)dataBuffer).getData(0);

                len = buffer.length;
                // Negative shorts, which are unsigned values above 32767, are clamped to 0 in both
                // branches. When signed, signOffset is then subtracted, so 1000 with an offset of
                // 1024 becomes -24.
                if (signed) {
                    short offset = signOffset;
                    for (int i=0; i<len; i++) {
                        short v = data[i];
                        if (v < 0) v = 0;
                        buffer[i] = (short)(v-offset);
                    }
                }
                else {
                    for (int i=0; i<len; i++) {
                        short v = data[i];
                        buffer[i] = (v >= 0) ? v : 0;
                    }
                }
            }
            else if (dataBuffer instanceof DataBufferByte) {
                if (getImageType() == BufferedImage.TYPE_BYTE_GRAY) {
                    byte[] buffer = (byte[])getBuffer();
                    byte[] data = ((DataBufferByte)dataBuffer).getData(0);
                    System.arraycopy(data, 0, buffer, 0, buffer.length);
                }
                else if (getImageType() == BufferedImage.TYPE_USHORT_GRAY) {
                    byte[] data = ((DataBufferByte)dataBuffer).getData(0);

                    len = data.length;
                    short[] buffer = (short[])getBuffer();
                    if (grayPalette != null) {
                        for (int i=0; i<len; i++) {
                            short v = (short)(data[i] & 0xff);
                            buffer[i] = (short)(grayPalette[v]);
                        }
                    }
                    else {
                        for (int i=0; i<len; i++) {
                            buffer[i] = (short)(data[i] & 0xff);
                        }
                    }
                }
                else {
                    // Other image types take three-component bytes, converted through grayPalette
                    // when set and otherwise read in BGR order.
                    int[] buffer = (int[])getBuffer();
                    byte[] data = ((DataBufferByte)dataBuffer).getData(0);
                    if (grayPalette != null) {
                        rgbByteToInt(data, grayPalette, buffer);
                    }
                    else {
                        bgrByteToInt(data, buffer);
                    }
                }
            }
        }
        catch (Throwable e) {
            throw NoahException.toNoahException(e);
        }
    }

    /**
     * For 16-bit gray, wraps the same raster in a gray color model of actualBitsPerPixel bits, so
     * no pixels are copied; other types are returned unchanged.
     */
    protected BufferedImage adjustColorSpace(BufferedImage image) {
        if (getImageType() == BufferedImage.TYPE_USHORT_GRAY) {
            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            ComponentColorModel colorModel = new ComponentColorModel(cs, new int[]{actualBitsPerPixel}, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
            image = new BufferedImage(colorModel, image.getRaster(), true, null);
        }
        return image;
    }
}
