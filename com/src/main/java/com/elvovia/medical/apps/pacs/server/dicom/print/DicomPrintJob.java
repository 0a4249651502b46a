/*
 * Prints an ordered set of image series as DICOM Basic Print jobs: it opens an association to a
 * remote print AE, creates one film session, then one film box per media entry, fills its image
 * boxes with rendered pixels and finally sends the print action. N-CREATE responses arrive through
 * a shared handler that stores the film session UID, the film box object and their statuses in
 * fields, and each request waits for its response before reading them. Each image is resampled to
 * its cell, windowed through a 4096-entry LUT and blended with 8-bit annotation and shadow
 * overlays before being packed into byte pixel data. Callers must call setPrintInfo before run,
 * because run reads the media list and the series.
 */
package com.elvovia.medical.apps.pacs.server.dicom.print;

import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintBorder;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintConfiguration;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFormat;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintMagnificationType;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintSmoothing;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomThreadExecutor;
import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.medical.imaging.view.print.PrintMedia;
import com.elvovia.medical.imaging.view.render.ImageModelRenderer;
import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.ArrayTools;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.ShortLookupTable;
import java.io.IOException;
import java.util.ArrayList;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.SequenceDicomElement;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.ConfigurationException;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.Executor;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.TransferCapability;

public class DicomPrintJob implements ClientJob
{
	/**
	 * Supplies the localized status text reported while printing.
	 */
	StringDictionary dict = StringDictionary.getInstance();
	/**
	 * Holds an error key only when a status check in run fails; refreshViews treats an empty value
	 * as a successful print.
	 */
	private String errorMessage = "";
	private String errorParameters[] = new String[1];

	public static final String NORMAL = "NORMAL";
	public static final String WARNING = "WARNING";
	public static final String ERROR = "ERROR";

	/**
	 * Filled by rspHandler from N-CREATE responses; the film session UID is referenced by later
	 * film boxes and by the print action, and curFilmBox supplies the image box references.
	 */
	private String currentFilmSessionIUID;
	private String currentFilmBoxIUID;
	private int statusFilmSessionRsp, statusFilmBoxRsp;
	private DicomObject curFilmBox;
	
    private Executor executor;
    private NetworkApplicationEntity remoteAE;
    private NetworkConnection remoteConn;
    private Device device;
    private NetworkApplicationEntity ae;
    private NetworkConnection conn;
    private Association assoc = null;
    private DimseRSPHandler rspHandler;
    private PtsPrintConfiguration config;
    /**
     * Set to false here and passed to createFilmSession by run.
     */
    private boolean colorMode;

    private NoahContext ctx;
    private ArrayList<PrintMedia> mediaSet;
    private ImageSeries images;
    
	public DicomPrintJob(PtsPrintConfiguration config)
	{
		this.config = config;
    	
        executor = DicomThreadExecutor.getInstance();
        
        remoteAE = new NetworkApplicationEntity();
        remoteConn = new NetworkConnection();
        device = new Device("DicomPrintSCU");
        device.setManufacturer("NORTHWIND");
        device.setManufacturerModelName("RIS-PACS 2");
        ae = new NetworkApplicationEntity();
        conn = new NetworkConnection();
		remoteAE.setInstalled(true);
		remoteAE.setAssociationAcceptor(true);
		remoteAE.setNetworkConnection(new NetworkConnection[] {remoteConn});
		
		device.setNetworkApplicationEntity(ae);
		device.setNetworkConnection(conn);
        ae.setNetworkConnection(conn);
        ae.setAssociationInitiator(true);
        // Applied to the local AE in both directions by the two setters at the end of the
        // constructor, before any association exists.
        int maxPduLength = 32768;
        colorMode = false;

    	ae.setAETitle("Northwind PrintSCU");
		remoteAE.setAETitle(config.getAEtitle());
		remoteConn.setHostname(config.getHost());
		remoteConn.setPort(config.getPort());
		
        // Sorts N-CREATE responses by affected SOP class: the film session class fills the session
        // fields and the film box class fills the film box fields; other responses change nothing.
        rspHandler = new DimseRSPHandler() 
        {
            @Override
            public void onDimseRSP(Association as, DicomObject command, DicomObject data) 
            {
            	String sopClassUid = command.getString(Tag.AffectedSOPClassUID);
            	if ("1.2.840.10008.5.1.1.1".equals(sopClassUid))
                {
            		currentFilmSessionIUID = command.getString(Tag.AffectedSOPInstanceUID);
            		statusFilmSessionRsp = command.getInt(Tag.Status);
                }
            	else if ("1.2.840.10008.5.1.1.2".equals(sopClassUid))
                {
            		currentFilmBoxIUID = command.getString(Tag.AffectedSOPInstanceUID);
                	// The film box returned by the printer carries ReferencedImageBoxSequence,
                	// which run and countImageBoxes read after this handler fills it.
                	curFilmBox = DicomTools.clone(data);
                	statusFilmBoxRsp = command.getInt(Tag.Status);
                }
            }
        };
        setMaxPDULengthSend(maxPduLength);
        setMaxPDULengthReceive(maxPduLength);
	}
		
    public int createFilmSession(boolean color, int copies)
    	throws InterruptedException, IOException, NoahException 
    {
    	DicomObject filmSessionData = new BasicDicomObject();
    	// Only the copy count is sent; the color argument does not reach the request.
    	filmSessionData.putInt(Tag.NumberOfCopies, VR.IS, copies);
    	// A null instance UID leaves the choice to the printer, which the handler then reads from
    	// AffectedSOPInstanceUID.
    	String filmSessionUid = null;
    	String tsuid = TransferSyntax.ImplicitVRLittleEndian.uid();
        assoc.ncreate("1.2.840.10008.5.1.1.9",
                "1.2.840.10008.5.1.1.1",
                filmSessionUid,
                filmSessionData,
                tsuid,
                rspHandler);
        // Blocks until the pending response has been handled, so statusFilmSessionRsp is current
        // when returned; a nonzero value is treated by run as a failure.
        assoc.waitForDimseRSP(); 
        return statusFilmSessionRsp;
    }
    
	private DicomObject makeRefSOP(String cuid, String iuid)
	{
	    DicomObject sop = new BasicDicomObject();
	    sop.putString(Tag.ReferencedSOPClassUID, VR.UI, cuid);
	    sop.putString(Tag.ReferencedSOPInstanceUID, VR.UI, iuid);
	    return sop;
	}
	    
    public int createFilmBox(PrintMedia filmMedia)
    	throws InterruptedException, IOException, NoahException 
    {
    	DicomObject filmBoxData = new BasicDicomObject();
    	boolean separateImages = config.getSeparateImages();
    	// With separate images the media's own layout is requested; otherwise a single 1x1 cell is
    	// requested and the whole film is later sent as one composed image.
    	filmBoxData.putString(Tag.ImageDisplayFormat, VR.ST, (separateImages) ? filmMedia.getDicomFormat() : PtsPrintFormat.getDicomFormat(1, 1));
    	filmBoxData.putString(Tag.FilmOrientation, VR.CS, filmMedia.getOrientationDescription());
    	filmBoxData.putString(Tag.FilmSizeID, VR.CS, filmMedia.getMediaDicomSize());
    	
    	// Magnification, smoothing and border are optional and are sent only when the
    	// configuration returns a value for the context set by run.
    	PtsPrintMagnificationType magType = config.getMagnificationType(ctx);
    	if(magType!=null)
    		filmBoxData.putString(Tag.MagnificationType, VR.CS, magType.getDicomName());
    	
    	PtsPrintSmoothing smooth = config.getSmoothing(ctx);
    	if(smooth!=null)
    		filmBoxData.putString(Tag.SmoothingType, VR.CS, smooth.getDicomValue());
    	
    	PtsPrintBorder border = config.getBorder(ctx);
    	if(border!=null)
    		filmBoxData.putString(Tag.BorderDensity, VR.CS, border.getDicomName());
    	
    	filmBoxData.putString(Tag.EmptyImageDensity, VR.CS, config.getEmptyImageDensity());
    	filmBoxData.putInt(Tag.MinDensity, VR.US, config.getDensitiesMin());
    	filmBoxData.putInt(Tag.MaxDensity, VR.US, config.getDensitiesMax());
	    SequenceDicomElement refFilmSessSeq = (SequenceDicomElement)filmBoxData.putSequence(Tag.ReferencedFilmSessionSequence);
	    // Uses the UID from createFilmSession, so a film session must exist before any film box is
	    // created.
	    refFilmSessSeq.addDicomObject(makeRefSOP("1.2.840.10008.5.1.1.1", currentFilmSessionIUID));
	    	
	    String filmBoxUid = null;
    	String tsuid = TransferSyntax.ImplicitVRLittleEndian.uid();
    	assoc.ncreate("1.2.840.10008.5.1.1.9",
                "1.2.840.10008.5.1.1.2",
                filmBoxUid,
                filmBoxData,
                tsuid,
                rspHandler);
        assoc.waitForDimseRSP();
    	return statusFilmBoxRsp;
    }

    private void checkFilmBox()
    {
    	if (curFilmBox == null)
        {
    		throw new IllegalStateException("No Current Film Box");
        }
    }

    /**
     * A missing sequence is reported as zero boxes.
     */
    public int countImageBoxes()
    {
        // Throws IllegalStateException until a film box response has been received.
        checkFilmBox();
        DicomElement seq = curFilmBox.get(Tag.ReferencedImageBoxSequence);
        return seq == null ? 0 : seq.countItems();
    }
    
    public int printFilmSession()
    	throws InterruptedException, IOException, NoahException 
    {
        DicomObject actionInformation = new BasicDicomObject();
        String tsuid = TransferSyntax.ImplicitVRLittleEndian.uid();
        // Action type 1 is the print action on the current film session, which prints every film
        // box created on it.
        assoc.naction("1.2.840.10008.5.1.1.9",
                "1.2.840.10008.5.1.1.1",
                currentFilmSessionIUID,
                1, // print
                null,
                tsuid,
                rspHandler);
        assoc.waitForDimseRSP();
        return 0;
    }

    public final void setMaxPDULengthReceive(int maxPDULength) 
    {
        ae.setMaxPDULengthReceive(maxPDULength);
    }

    public final void setMaxPDULengthSend(int maxPDULength) 
    {
        ae.setMaxPDULengthSend(maxPDULength);
    }

    public void openConnection() 
       throws ConfigurationException, IOException, InterruptedException 
    {
    	// A second call keeps the existing association instead of opening another one.
    	if (assoc != null)
        {
    		return;
        }
    	
        // Only Implicit VR Little Endian is proposed, matching the transfer syntax every request
        // in this class uses.
        String[] tsuids = {
                "1.2.840.10008.1.2", // Implicit VR Little Endian
            };
        
        TransferCapability[] tc = DicomServicePoint.getTransferCapability(new String[]
        {
        	"1.2.840.10008.5.1.1.9",      // Basic Grayscale Print Management Meta
        	"1.2.840.10008.5.1.1.18",     // Basic Color Print Management Meta
        	"1.2.840.10008.5.1.1.15",     // Basic Annotation Box
        	"1.2.840.10008.5.1.1.24.1",   // Basic Print Image Overlay Box
        	"1.2.840.10008.5.1.1.23",     // Presentation LUT
        	"1.2.840.10008.5.1.1.14",     // Print Job
        	"1.2.840.10008.5.1.1.16.376"  // Printer Configuration Retrieval
            },
            "SCU", tsuids, false);
        
        ae.setTransferCapability(tc);
        assoc = ae.connect(remoteAE, executor);
    }
    
    public void close() 
    {
        if (assoc == null)
        {
           return;
        }
        try 
        {
            // Releases the association without waiting; an interrupt is only printed, and assoc
            // keeps its reference.
            assoc.release(false);    
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

	//Sets the ImageBox data from a Dicom Model
    private int setImageBox(int width, int height, DicomObject filmBoxData, DicomImageModel model, int imagePosition, byte pixelData[])
    {
    	// Returns -1 for a missing model or any exception; otherwise returns the printer's N-SET
    	// status, where 0 means success to run.
    	if(model==null)
    		return -1;
    	
    	try
    	{
	    	// The target image box UID comes from the matching item of the film box's
	    	// ReferencedImageBoxSequence.
	    	String imageBoxUID = filmBoxData.getString(Tag.ReferencedSOPInstanceUID);
			DicomObject attributes = model.getImageDefinition();
			DicomObject imageBoxData = new BasicDicomObject();
			imageBoxData.putInt(Tag.ImagePosition, VR.US, imagePosition);
			
			DicomObject imageSequence = new BasicDicomObject();
			// Sample and bit layout are copied from the source image definition, while Columns and
			// Rows come from the arguments, because the pixels were resampled to the cell or film
			// size.
			imageSequence.putInt(Tag.SamplesPerPixel, VR.US, attributes.getInt(Tag.SamplesPerPixel));
			imageSequence.putString(Tag.PhotometricInterpretation, VR.CS, attributes.getString(Tag.PhotometricInterpretation));
			imageSequence.putInt(Tag.Columns, VR.US, width);
			imageSequence.putInt(Tag.Rows, VR.US, height);
	
			imageSequence.putInts(Tag.PixelAspectRatio, VR.IS, new int[] { 1, 1 });
			imageSequence.putInt(Tag.BitsAllocated, VR.US, attributes.getInt(Tag.BitsAllocated));
			imageSequence.putInt(Tag.BitsStored, VR.US, attributes.getInt(Tag.BitsStored));
			imageSequence.putInt(Tag.HighBit, VR.US, attributes.getInt(Tag.HighBit));
			imageSequence.putInt(Tag.PixelRepresentation, VR.US, attributes.getInt(Tag.PixelRepresentation));
			// pixelData is written with the model's byte order, which is the same order
			// getAnnotatedImage used when packing the shorts.
			imageSequence.putBytes(Tag.PixelData, VR.OW, pixelData, model.isBigEndian());
			SequenceDicomElement imageDataSequence = (SequenceDicomElement)imageBoxData.putSequence(Tag.BasicGrayscaleImageSequence);
			imageDataSequence.addDicomObject(imageSequence);
	    	
	    	String tsuid = TransferSyntax.ImplicitVRLittleEndian.uid();
			DimseRSP rsp = assoc.nset("1.2.840.10008.5.1.1.9",
	    			"1.2.840.10008.5.1.1.4",
	    			imageBoxUID,
	    			imageBoxData,
	    			tsuid);
			try
			{
				// If interrupted, the interrupt is restored and -1 is returned.
				rsp.next();
			}
			catch(InterruptedException e)
			{
				ctx.logException(e);
				Thread.currentThread().interrupt();
				return -1;
			}
			// Reads the status from the first response received by rsp.next().
			return rsp.getCommand().getInt(Tag.Status);
    	}
    	catch(Exception e)
    	{
    		ctx.logException(e);
    		return -1;
    	}
    }

    protected void resampleImage(Rectangle src, short[] srcPixels, int srcWidth, int srcHeight, Rectangle dst, short dstPixels[], int dstWidth, int dstHeight, short background, short offset)
    {
        for(int y = 0; y < dstHeight; y++)
        {
        	// Maps each destination row back into the source rectangle; rows outside dst give
        	// negative or too-large coordinates and become background. For example src.height 512,
        	// dst.y 0 and dst.height 256 map row 10 to source row 20.0.
        	double resampleY = (double) src.height * (y - dst.y) / dst.height;
        	for(int x = 0; x < dstWidth; x++)
        	{
        		double resampleX = (double) src.width * (x - dst.x) / dst.width;
                // Adding 0.5 before the cast rounds nonnegative values to the nearest integer.
                dstPixels[y * dstWidth + x] = (short) (0.5 + getInterpolatedPixel(resampleX, resampleY, srcWidth, srcHeight, srcPixels, background, offset));
            }
        }
    }
    
    private final double getInterpolatedPixel(double x, double y, int width, int height, short pixels[], short background, short offset)
    {
        // Coordinates beyond the last row or column yield the background value instead of reading
        // outside the array.
        if(x < 0 || x > width - 1 || y < 0 || y > height - 1)
        {
        	return background;
        }

        int ix = (int)x;
        int iy = (int)y;
        double dx = x - ix;
        double dy = y - iy;
        int index = iy * width + ix;
        // On the last column or row the neighbour step is zero, so the edge pixel is reused rather
        // than read past the row. For example x 2.25, y 1.5 and width 4 give index 6 with
        // neighbours 7, 10 and 11; h blends 6 and 7 by 0.25, k blends 10 and 11, and the result
        // lies halfway between h and k.
        int nx = (ix < width - 1) ? 1 : 0;
        int ny = (iy < height - 1) ? width : 0;
        int value = pixels[index] + offset;
        double h = value + (dx * ((pixels[index + nx] + offset) - value));
        value = pixels[index + ny] + offset;
        double k = value + (dx * ((pixels[index + nx + ny] + offset) - value));
        // The offset is added to each sample and removed at the end, so the result is in the same
        // units as the input pixels.
        return (h + dy * (k - h)) - offset;
    }
    
    protected BufferedImage createOverlayImage(int width, int height, ImageModel model, boolean withAnnotations, boolean shadowOnly)
	{
		// Draws only overlay content on a black 8-bit canvas, since image painting is switched off
		// below; the caller uses nonzero bytes as blend weights.
		BufferedImage shadowImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D shadowG2d = (Graphics2D)shadowImage.getGraphics();
		shadowG2d.setClip(0, 0, width, height);
		    		
		//annotated image as a gray 8-bit image, for mixing at the end
		ImageModelRenderer renderer = new ImageModelRenderer();
		renderer.setPaintAnnotations(withAnnotations);
		if(withAnnotations)
		{
			// In shadow mode only the annotation shadow is drawn, otherwise only the annotations,
			// so the two layers can be blended separately.
			renderer.setPaintAnnotations(!shadowOnly);
			renderer.setPaintAnnotationsShadow(shadowOnly);							
		}
		renderer.setPaintImage(false);
		renderer.renderImage(null, width, height, null, shadowG2d, model, false, true);    					    			
		renderer.dispose();
		shadowG2d.dispose();
		return shadowImage;    		    			
	}

    /**
     * This method renders the annotated image on a 16-bit grey image
     * Annotation rendering is done in 8-bit grey mode
     * The final composite is written into the 16-bit interleaved buffer
     * @param imageModel
     * @param imageWidth
     * @param imageHeight
     * @param useLUT whether annotations are rendered
     * @param interleaved
     * @param scanLineSize
     * @param originX
     * @param originY
     */
    protected void getAnnotatedImage(ImageModel imageModel, int imageWidth, int imageHeight, boolean useLUT, byte[] interleaved, int scanLineSize, int originX, int originY)
    {
    	if(!config.getSeparateImages())
    	{
    		// When all images share one buffer the rendered tile is two pixels narrower and
    		// shorter than its cell.
    		imageWidth -= 2;
			imageHeight -= 2;
    	}
    	
    	ImageModelSource source = imageModel.getSource();
    	Object srcPixels = source.getBuffer();
    	final Class<? extends Object> arrayClass = srcPixels.getClass();
    	short[] pixels = null;
    	// int pixels are converted one by one to gray shorts; any other buffer type leaves the
    	// output buffer unwritten.
    	if(arrayClass==int[].class)
    	{
    		int[] intPixels = (int[])srcPixels;
    		pixels = new short[intPixels.length];
    		for(int i = 0; i < intPixels.length; i++)
    			pixels[i] = UITools.intToGray(intPixels[i], 4096);
    	}
    	else if(arrayClass==short[].class)
    		pixels = (short[])srcPixels;
    	else
    		return;
    	    	
		short signOffset = source.getSignOffset();
		short background = 0;
		try
		{
			// Pixels outside the viewing bounds are filled with the lowest value of the source
			// range, or 0 if the range cannot be read.
			background = (short)source.getValueRange()[0];
		}catch(Exception e){}

		//16-bit destination image, mixed at the end with the 8-bit annotation overlays
		BufferedImage subImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_USHORT_GRAY);
		DataBufferUShort dst = (DataBufferUShort)subImage.getRaster().getDataBuffer();
    	short dstPixels[] = dst.getData(0);
    	int dstPixelsLength = dstPixels.length;

		try
		{
	    	Rectangle imageRect = new Rectangle(0, 0, imageWidth, imageHeight);
	    	Rectangle sourceRect = new Rectangle(0, 0, imageModel.getWidth(), imageModel.getHeight());
	    	// Adjusts both rectangles to the model's current viewing bounds, so resampling follows
	    	// that framing.
	    	imageModel.getAttributes().calcViewingBounds(imageRect, true, sourceRect);
	    	resampleImage(sourceRect, pixels, imageModel.getWidth(), imageModel.getHeight(), imageRect, dstPixels, imageWidth, imageHeight, background, signOffset);

			BufferedImage imageShadow = null, image = null;
	    	byte[] imageShadowBytes = null, imageBytes = null;
			imageShadow = createOverlayImage(imageWidth, imageHeight, imageModel, useLUT, true);
			imageShadowBytes = ((DataBufferByte)imageShadow.getRaster().getDataBuffer()).getData(0);			
			image = createOverlayImage(imageWidth, imageHeight, imageModel, useLUT, false);
			imageBytes = ((DataBufferByte)image.getRaster().getDataBuffer()).getData(0);
    			
			//window LUT applied to the resampled pixels before the overlays are mixed in
    	    final int lutLength = 4096;
    	    ShortLookupTable lut = (ShortLookupTable)(imageModel.getWindowLUT(lutLength, ImageModel.ImageWindowFunction.LINEAR, true).getTable());
    	    short[] lutData = lut.getTable()[0];
    		double inSlope, inIntercept;
    		short value;
    		inSlope = imageModel.getSource().getValuesSlope();
    		inIntercept = imageModel.getSource().getValuesIntercept();
    		for(int i=0; i<dstPixelsLength; i++)
    		{
    			// Slope and intercept turn stored values into LUT indices; the sign offset shifts
    			// signed values into the 4096-entry table.
    			value = lutData[(int)((inSlope * dstPixels[i]) + inIntercept + signOffset)];
    			int iColor = imageBytes[i] & 0xff;
    			int iShadow = imageShadowBytes[i] & 0xff;
    			
    			//scale the 8-bit overlay values up to the 12-bit range
    			iColor = (iColor << 4) & 0xffff;
    			iShadow = (iShadow << 4) & 0xffff;

    			// The shadow reaches full weight at byte 64. For example shadow byte 32 gives
    			// iShadow 512 and weight 2048, so a value of 1000 becomes (2048*512 +
    			// 2048*1000)/4096 = 756.
    			int iShadow2 = Math.min((imageShadowBytes[i] & 0xff) << 6, lutLength);
    			
	   			if(iShadow>0)
	   			{
	    			value = (short)(((iShadow2 * iShadow) + ((lutLength - iShadow2) * value)) / lutLength);
	   			}
	   			if(iColor>0)
	   			{
	    			// Annotation pixels use their own brightness as weight, so byte 255 (4080)
	    			// turns a value of 1000 into (4080*4080 + 16*1000)/4096 = 4068.
	    			value = (short)(((iColor * iColor) + ((lutLength - iColor) * value)) / lutLength);
	   			}
    			dstPixels[i] = value;
    		}
			imageShadow.flush();
			image.flush();
		}
		catch(Exception e)
		{
			// Any failure in resampling, overlay rendering or blending is rethrown unchecked, and
			// run reports it through its outer catch.
			throw new IllegalStateException(e);
		}
		
		// Packs the blended shorts into the byte buffer at originX and originY, with scanLineSize
		// as the row width in pixels.
		ArrayTools.shortPixelsToBytePixels(dstPixels, ((DicomImageModel)imageModel).isBigEndian(), interleaved, imageWidth, scanLineSize, originX, originY);

		subImage.flush();
    }
    
    @Override
	public void run(ClientJobExecutionContext context)
	throws NoahException 
	{
    	this.ctx = context.getNoahContext();
    	try
		{
	    	boolean separateImages = config.getSeparateImages();
	    	
	    	openConnection();
			int totalImages = 0;
			int x;
			// The summed image capacities serve only as the denominator for progress reporting.
			for(x = 0; x < mediaSet.size(); x++)
			{
		    	totalImages += mediaSet.get(x).getImageCapacity();
			}
			int totalFilms = mediaSet.size();

	    	// A failed session is reported through handleException with the printer status as a
	    	// parameter.
	    	if(createFilmSession(colorMode, 1) != 0)
	        {
	    		errorMessage = "PTS0029";
	    		errorParameters = new String[] { config.getName(), "" + statusFilmSessionRsp };
	    		ctx.handleException(errorMessage, errorParameters);
	        }
	    	
	    	int seriesTotalImages = 0;
	    	int filmsToPrint = mediaSet.size();
	    	int curImage = 0;
	    	String message = "";
	    	for(int c = 0; c < filmsToPrint; c++)
	    	{
	    		String statusPrefix = dict.getString("Imaging.View.Print.PrintingFilm") + " " + (c + 1) + "/" + totalFilms + ", ";
	    		
	    		PrintMedia media = mediaSet.get(c);
	        	if(createFilmBox(media) != 0)
		        {
		    		errorMessage = "PTS0030";
		    		errorParameters = new String[] { config.getName(), "" + statusFilmBoxRsp };
		    		ctx.handleException(errorMessage, errorParameters);
		        }
	        	
	        	double dpmm = media.getResolution();
	        	// Sizes come from millimetres times dots per millimetre; for example 350 by 430 at
	        	// 10 gives 3500 by 4300 pixels, and a 2x2 layout gives cells of 1750 by 2150.
	        	int screenWidth = (int)(media.getMediaWidth() * dpmm);
	    		int screenHeight = (int)(media.getMediaHeight() * dpmm);
	    		int xRatio = screenWidth / media.getColumns();
	    		int yRatio = screenHeight / media.getRows();
	    		// The byte buffer holds one cell in separate mode or the whole film otherwise, at
	    		// two bytes per pixel; it is reused for every image of the film.
	    		int scanLineSize = (separateImages) ? (xRatio * yRatio * 2) : (screenWidth * screenHeight * 2);
	    		byte[] imageData = new byte[scanLineSize];
	    		
	    		int bufferWidth = ((separateImages) ? xRatio : screenWidth);
	    		int bufferHeight = ((separateImages) ? yRatio : screenHeight);
	    		int originY = 0, originX = 0;
				SequenceDicomElement imageBoxSequence = (SequenceDicomElement)curFilmBox.get(Tag.ReferencedImageBoxSequence);	    		
	    		int imagesPerFilm = media.getColumns() * media.getRows();

	    		// The first image of this film supplies pixel attributes when the composed film is
	    		// sent as one image box.
	    		DicomImageModel referenceImage = (DicomImageModel)images.getImageAt(seriesTotalImages + 1, false, 0);
	    		for(x = 1; x <= imagesPerFilm; x++)
	    		{
	    			context.reportPercentComplete((float)((curImage * 100.0) / (double)totalImages));
		    		context.reportStatusMessage(statusPrefix + dict.getString("Imaging.View.Print.PrintingImage") + " " + curImage++ + "/" + totalImages);	    			
	    			// Series positions are 1-based and run on across films, so film c starts at
	    			// seriesTotalImages + 1; positions with no image are left blank but still
	    			// advance the progress count.
	    			DicomImageModel imageModel = (DicomImageModel)images.getImageAt(seriesTotalImages + x, false, 0);
		    		if(imageModel!=null)
		    		{
		    			if(!separateImages)
		    			{
		    				// Places image x in row-major order; for example with 2 columns and
		    				// cells of 1750 by 2150, x 3 lands at originX 0 and originY 2150.
		    				originY = ((x - 1) / media.getColumns()) * yRatio;
		    				originX = ((x - 1) % media.getColumns()) * xRatio;
		    			}
		    			getAnnotatedImage(imageModel, xRatio, yRatio, true, imageData, bufferWidth, originX, originY);					        

		    			if(separateImages)
		    			{
			    			// Image x goes into box x - 1 of the film box, with image position x.
			    			int status = setImageBox(xRatio, yRatio, imageBoxSequence.getDicomObject(x - 1), imageModel, x, imageData);
				    		if(status != 0)
					        {
					    		errorMessage = "PTS0031";
					    		errorParameters = new String[] { config.getName(), "" + x, "" + (c + 1), "" + status };
					    		ctx.handleException(errorMessage, errorParameters);
					        }
		    			}
		    		}
	    		}
	    		
    			//Set all images at once
	    		if(!separateImages)
	    		{
	    			// The composed film is sent once to the first image box using the full film
	    			// size.
	    			int status = setImageBox(bufferWidth, bufferHeight, imageBoxSequence.getDicomObject(0), referenceImage, 1, imageData);
					if(status != 0)
			        {
						errorMessage = "PTS0031";
			    		errorParameters = new String[] { config.getName(), "1", "" + (c + 1), String.valueOf(status) };
			    		ctx.handleException(errorMessage, errorParameters);
			        }
	    		}

	    		seriesTotalImages += imagesPerFilm;
	    	}

	    	// Printing happens once, after every film box of the session has been filled.
	    	printFilmSession();
		}
		catch(Exception e)
		{
			ctx.handleException(e);
		}
		finally
		{
			// The association is released on success and on failure alike.
			close();
		}
	}

	@Override
	public String getName() 
	{
		return "DicomPrintJob";
	}

	@Override
	public boolean isBackgroundJob() 
	{
		return true;
	}

	@Override
	public boolean isCancelable() 
	{
		return true;
	}

	@Override
	public void onCancel(ClientJobExecutionContext jobContext) 
	{
		// Aborting the association makes any pending request in run fail, which ends the job
		// through its catch and finally blocks.
		if (assoc != null)
			assoc.abort();
	}
	
	@Override
	public void refreshViews(ClientJobExecutionContext jobContext) 
	{
    	// Exceptions caught in run go to the context and do not set errorMessage, so only failed
    	// status checks change this message.
    	if(errorMessage.equals(""))
    		jobContext.getClientFrame().alert("Messages.Print.Completed", new String[] { config.getName() });
    	else
    		jobContext.getClientFrame().alert(errorMessage, errorParameters);
	}

	/**
	 * Must be called before run; the media list sets the number of films and their layouts, and
	 * the series supplies the images in order.
	 */
	public void setPrintInfo(ArrayList<PrintMedia> requireSet, ImageSeries images)
	{
		this.mediaSet = requireSet;
		this.images = images;
	}
}
