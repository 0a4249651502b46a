/*
 * Streams stored medical images between server and client and places them into an image series
 * shown in a view. On the client, downloadImages reads images from a per-database disk cache where
 * present and sends one serialized DownloadImagesRequest for the rest over HTTP POST. On the
 * server, doPost decodes that request, finds the caller's session and answers in one of two ways.
 * With a compression factor of exactly 1.0 it sends the stored gzip DICOM files as raw bytes; with
 * any other factor it sends lossy-compressed image objects inside a gzip object stream. When the
 * caller already runs server side, downloadImagesLocal decodes the stored files directly and skips
 * HTTP.
 */
package com.elvovia.medical.imaging.server.bulk;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.importers.DicomImageImporter;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.stream.BufferInputStream;
import com.elvovia.noah.common.stream.BufferOutputStream;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.common.tools.ObjectToolsZip;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.services.http.HttpService;
import com.elvovia.noah.server.services.security.UserProfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

public class ImageStreamServlet extends HttpServlet
{

    private static final long serialVersionUID = -5604736547914181613L;

    /**
     * Path that downloadImagesRemote posts to, with a trailing slash added; it is public and not
     * final, so other code can change it at runtime.
     */
    public static String IMAGE_DOWNLOAD_PATH = "/getimages2";
    
    /**
     * Parameter name constants; none of them is read by the code in this class.
     */
    public static final String PARAM_SESSION_UID = "sessionuid";
    public static final String PARAM_EXAM_UID = "examuid";
    public static final String PARAM_IMAGE_UID = "imageuid";
    public static final String PARAM_SERIES_UID = "seriesuid";
    public static final String PARAM_COMPRESSION = "compression";
    public static final String PARAM_CREATE_THUMBNAIL = "createthumb";
         
   
    /**
     * Fills exactly len bytes of b starting at off by looping, because a single read may return
     * fewer bytes. For example, with len 10 and reads returning 4 and then 6, the loop ends with
     * all 10 bytes; if the stream ends first, EOFException is thrown and b is left partly filled.
     */
    public static final void readFully(InputStream in, byte[] b, int off, int len) throws IOException 
    {
        int toRead = 0; 
        while(toRead<len)
        {
            int n = in.read(b, off+toRead, len-toRead);
            if (n<0)
            {
                throw new EOFException();
            }
            toRead += n;
        }
    }
    
    /**
     * Same loop as the offset variant, but fills the whole array from index 0.
     */
    public static final void readFully(InputStream in, byte[] b) throws IOException 
    {
        int len = b.length;
        int toRead = 0; 
        while(toRead<len)
        {
            int n = in.read(b, toRead, len-toRead);
            if (n<0)
            {
                throw new EOFException();
            }
            toRead += n;
        }
    }
      
    /**
     * Builds two cache paths under the temp folder's download/<dbuid> directory: the image cache
     * first, then the attributes file. The image name holds the compression value, and 1.0 selects
     * the gzip DICOM suffix. For example, dbuid 7, image 42 and compression 1.0 give
     * 42.1.0.dcm.gz, while 0.5 gives 42.0.5.img; both share 42.att.
     */
    public static final File[] getCacheFiles(long dbuid, long imageUID, float compression)
    {
        String fileName = compression==1.0f?".dcm.gz":".img";
        File cacheF = new File(EntitiesSetup.getTempFolder(),"download/"+dbuid+"/"+imageUID+"."+compression+fileName);
        File attF = new File(EntitiesSetup.getTempFolder(),"download/"+dbuid+"/"+imageUID+".att");
        File[] files = new File[2];
        files[0] = cacheF;
        files[1] = attF;
        return files;
    }
    
    /**
     * Gets the HttpService stored in the servlet context under "jfx_httpservice" and asks its
     * security service for the online user with this session id.
     */
    protected static UserProfile getUser(HttpServletRequest request, long sessionID) throws NoahException
    {
        HttpService httpService = (HttpService)request.getSession().getServletContext().getAttribute("jfx_httpservice");       
        return httpService.getServer().getSecurityService().getOnlineUser(sessionID);
    
    }
    
    
    /**
     * Writes one image's plain DICOM bytes to output and reports whether a source file was found
     * and copied.
     */
    public static boolean copyImage(NoahContext context, long imageUID, File output) throws NoahException
    {
        boolean doneOK = false;
        try
        {
            // Server side reads the stored file: internal files are kept gzip-compressed and are
            // unpacked, while external files are copied byte for byte.
            if(context.isServerSide())
            {
                PtsMedicalImageFiles imageFileNames = PtsMedicalImageFiles.getImageFileNames(context, imageUID);
                if(imageFileNames!=null && imageFileNames.getImageFile().exists())
                {
                    if(!imageFileNames.isExternal())
                    {
                        FileTools.uncompressFile(imageFileNames.getImageFile(), output);
                    }   
                    else
                    {
                        FileTools.copyFile(imageFileNames.getImageFile(), output);
                    }
                    doneOK = true;               
                }
            }
            else
            {
                // Client side can only use the lossless cache entry (factor 1.0), which is gzip,
                // so it is unpacked into output.
                long ptsBaseUID = EntitiesSetup.getPtsBase(context).getUID();
                File[] caches = getCacheFiles(ptsBaseUID, imageUID, 1.0f);
                if(caches[0].exists())
                {
                    FileTools.uncompressFile(caches[0], output);
                    doneOK = true;
                }                 
            }
        }
        catch(Exception e)
        {
            // A failure is passed to the context rather than thrown; if handleException returns,
            // the method returns false.
            context.handleException(e);
        }
        return doneOK;
    }
    
    /**
     * Runs a download between reportOpen and reportClose on the progress reporter, sending it to
     * the local or remote path depending on where the context runs. simplefactor and shift pick a
     * subset: index i is taken when i % simplefactor == shift, so 3 and 1 pick indices 1, 4, 7 and
     * so on, and a simplefactor of 0 or less picks every image.
     */
    public static void downloadImages(NoahContext context, long seriesUID, long[] imageUIDs, PtsMedicalImageFiles[] imageFiles, int[] imagesNo, int simplefactor, int shift, int downloadList, float compression, ProgressReporter progressCallBack, JImageView targetView, ApplicationClient.HttpResponseHandler responseHandler, boolean forceLoad) throws NoahException
    {
        if(progressCallBack!=null)
        {
            progressCallBack.reportOpen();
        }
        try
        {
            if(context.isServerSide())
            {                     
                downloadImagesLocal(context, seriesUID, imageUIDs, imageFiles, simplefactor, shift, downloadList, compression, progressCallBack, targetView);                           
            }
            else
            {
                downloadImagesRemote(context, seriesUID, imageUIDs, imagesNo, simplefactor, shift, downloadList, compression, progressCallBack, targetView, responseHandler, forceLoad);
            }
        }
        catch(Exception e)
        {
            // Failures are reported to the reporter and passed to the context; the finally block
            // still closes the reporter.
            if(progressCallBack!=null)
            {
                progressCallBack.reportFailed(NoahException.toNoahException(e).getMessage());
            }
            context.handleException(e);
        }
        finally
        {
            if(progressCallBack!=null)
            {
                progressCallBack.reportClose();
            }
        }
    }

    
    /**
     * Decodes the chosen stored images on the server side and puts each into the view's series.
     * imageFiles must line up index by index with imageUIDs; when null, it is looked up from the
     * UIDs.
     */
    protected static void downloadImagesLocal(NoahContext context, long seriesUID, long[] imageUIDs, PtsMedicalImageFiles[] imageFiles, int simplefactor, int shift, int downloadList, final float compression, ProgressReporter progressCallBack, final JImageView targetView) throws NoahException, IOException, ClassNotFoundException
    {
        ImageSeries targetSeries = null;
        ArrayList imageBeans = null;
        InputStream dicomInputStream = null;
        if(targetView!=null)
        {
            targetSeries = targetView.getSeries();
        }
        if(imageFiles==null)
        {
            imageFiles = PtsMedicalImageFiles.getImageFileNames(context, imageUIDs);
        }
        
        final DicomImageImporter importer = new DicomImageImporter(context);
        int count = imageUIDs.length;
        try
        {
            for (int i = 0; i < count; i++)
            {
                // Index i is skipped unless the simplefactor/shift test accepts it.
                if(simplefactor<=0 || i%simplefactor==shift)
                {
                    long imageUID = imageUIDs[i];
                    final PtsMedicalImageFiles files = imageFiles[i];
                    dicomInputStream = files.getImageFileInputStream();
                    // Only internal files are gzip-stored, so only they get a GZIPInputStream
                    // wrapper; external files are read as they are.
                    if(!files.isExternal())
                    {
                        dicomInputStream = new GZIPInputStream(dicomInputStream,65536);
                    }
                    imageBeans = importer.importImage(context, dicomInputStream, files, null);
                    // The stream is closed and cleared right after import, so the finally block
                    // only closes a stream left open by a failure during import.
                    dicomInputStream.close();
                    dicomInputStream = null;
                    // The importer may return several models for one file, for example one per
                    // frame, and each is tagged with the entity UID.
                    for(Iterator iter = imageBeans.iterator() ; iter.hasNext(); )
                    {
                        ImageModel imageBean = (ImageModel) iter.next() ;
                        imageBean.setImageEntityUID(imageUID);
                    }
                    
                    ArrayList imageAttributes = null;
                    File attFile = files.getAttributesFileOnUID();
                    // The attributes file is gzip-compressed Java serialization holding an
                    // ArrayList, read with the shared class filter; a missing file leaves
                    // imageAttributes null.
                    if(attFile.exists())
                    {
                        FileInputStream fis = new FileInputStream(attFile);
                        try
                        {
                            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(fis),8192));
                            ois.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
                            imageAttributes = (ArrayList) ois.readObject();
                            ois.close();
                        }
                        finally
                        {
                            fis.close();
                        }
                    }
                    
                    // Nothing is placed when there is no view or its series has been disposed;
                    // progress is still reported.
                    if(targetSeries!=null && !targetSeries.isDisposed())
                    {
                        
                        // Only the first model gets attributes and a slot. The slot is the model's
                        // existing position in the series, or else i+1, so position numbers are
                        // one-based.
                        ImageModel imageBean = (ImageModel) imageBeans.get(0);                         
                        if(imageAttributes!=null)
                        {
                            imageBean.setAttributes((ImageAttributes) imageAttributes.get(0));
                        }                           
                        
                        int pos = targetSeries.indexOf(imageBean);
                        if(pos==-1)
                        {
                            pos = i+1;
                        }
                        targetSeries.setImageAt(pos , imageBean);
                        
                        // A multi-frame file also hands its whole list of models to the series.
                        if(imageBeans.size()>1)
                        {
                            targetSeries.addMultiFrame(imageBeans);  
                        }                                              
                    }
                    
                    if(progressCallBack!=null)
                    {
                        // Each image adds 100/count percent, one to the counter, and the size of
                        // its stored file to the data size. A cancel request ends the loop after
                        // the current image.
                        progressCallBack.reportPercentCompleteDelta(100.0f/count);
                        progressCallBack.reportCounterDelta(1);
                        progressCallBack.reportDataSizeDelta(files.getImageFileOnUID().length()); 

                        if(progressCallBack.cancelRequested())
                        {
                            return;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // With a reporter, the failure is only reported and the method returns normally;
            // without one, it is rethrown as a NoahException.
            if(progressCallBack!=null)
            {
                progressCallBack.reportFailed(NoahException.toNoahException(e).getMessage());
            }
            else
            {
                throw NoahException.toNoahException(e);
            }
        }
        finally
        {
            if(dicomInputStream!=null)
            {
                try
                {
                    dicomInputStream.close();
                }
                catch(IOException e2)
                {
                }
            }
        }
    }
    
   

    
    /**
     * Loads cached images straight into the series and collects the rest into one HTTP request.
     * For each chosen index, a missing cache file, or forceLoad, adds its UID and image number to
     * the load lists. Otherwise the cache is decoded, tagged and placed at once. The actual
     * loading of requested images is left to the response handler.
     */
    protected static void downloadImagesRemote(NoahContext context, long seriesUID, long[] imageUIDs, int[] imagesNo, int simplefactor, int shift, int downloadList, float compression, ProgressReporter progressCallBack, JImageView targetView, ApplicationClient.HttpResponseHandler handler, boolean forceLoad) throws NoahException, IOException
    {
        ImageSeries targetSeries = null;
        if(targetView!=null)
        {
            targetSeries = targetView.getSeries();
        }
       
        long ptsBaseUID = EntitiesSetup.getPtsBase(context).getUID();
        ArrayList uidsToLoad = new ArrayList(imageUIDs.length);
        ArrayList numbersToLoad = new ArrayList(imageUIDs.length);
        DicomImageImporter importer = new DicomImageImporter(context);
        
        int count = imageUIDs.length;
        for (int i = 0; i < count; i++)
        {
            if(simplefactor<=0 || i%simplefactor==shift) // check simplefactor                            
            {
                // A cancel request is checked before each chosen image as well as after it, so no
                // further cache reads or request entries follow it.
                if(progressCallBack!=null && progressCallBack.cancelRequested())
                {
                    return;
                }                
                long imageUID = imageUIDs[i];  
                File[] caches = getCacheFiles(ptsBaseUID,imageUID, compression);
                File imageCacheFile = caches[0];
                File attCacheFile = caches[1];
                if(!imageCacheFile.exists() || forceLoad)
                {
                    uidsToLoad.add(imageUID);
                    if(imagesNo==null)
                    {
                        // Image numbers are one-based: i+1 when the caller gives no numbers, else
                        // the caller's number for that index.
                        numbersToLoad.add(i+1);
                    }
                    else
                    {
                        numbersToLoad.add(imagesNo[i]);
                    }
                    continue;
                }
                ArrayList<ImageModel> imageList = null;
                FileInputStream cacheIn = new FileInputStream(imageCacheFile);
                try
                {
                    // The suffix shows the cache format: ".dcm.gz" is lossless gzip DICOM and goes
                    // through the importer, while other files hold a serialized list of image
                    // models.
                    if(imageCacheFile.getName().endsWith(".dcm.gz"))
                    {
                        imageList = importer.importImage(context, new GZIPInputStream(cacheIn,65536), caches ,null);
                    }
                    else
                    {
                        imageList = (ArrayList<ImageModel>) ObjectTools.streamToObject(new BufferedInputStream(cacheIn,65536));
                    }
                }
                finally
                {
                    cacheIn.close();
                }
                
                ArrayList imageAttributes = null;
                if(attCacheFile.exists())
                {
                    FileInputStream attIn = new FileInputStream(attCacheFile);
                    try
                    {
                        // The attributes cache is read through ObjectToolsZip with false as the
                        // flag.
                        imageAttributes = (ArrayList) ObjectToolsZip.streamToObject(new BufferedInputStream(attIn), false);
                    }
                    finally
                    {
                        attIn.close();
                    }
                }
                                
                for(Iterator iter = imageList.iterator() ; iter.hasNext(); )
                {
                     ImageModel imageModel = (ImageModel) iter.next() ;
                     imageModel.setImageEntityUID(imageUID);
                } 
                
                if(targetSeries!=null)
                {
                    
                    // A multi-frame list is handed to the series as a whole, and no attributes are
                    // applied to it; a single image gets the first attribute entry and is placed
                    // at its existing position, or else at i+1.
                    if(imageList.size()>1)
                    {
                        targetSeries.addMultiFrame(imageList);                            
                    }
                    else
                    {
                        ImageModel imageModel = imageList.get(0);                         
                        if(imageAttributes!=null)
                        {
                            imageModel.setAttributes((ImageAttributes) imageAttributes.get(0));
                        }
                        
                        int pos = targetSeries.indexOf(imageModel);
                        if(pos==-1)
                        {
                            pos = i+1;
                        }
                        targetSeries.setImageAt(pos , imageModel);
                    }
                    // The caller's UID array is changed in place: a slot loaded from cache is set
                    // to Long.MAX_VALUE.
                    imageUIDs[i] = Long.MAX_VALUE;
                }
                
                if(progressCallBack!=null)
                {
                    progressCallBack.reportPercentCompleteDelta(100.0f/count);
                    progressCallBack.reportCounterDelta(1);
                    progressCallBack.reportDataSizeDelta(imageCacheFile.length()); 
                }
                if(progressCallBack!=null && progressCallBack.cancelRequested())
                {
                    return;
                }
                
            }
        }
        // The context's node is cast to ApplicationClient, and the context UID is sent as the
        // session id that the server uses to find the user.
        ApplicationClient client = (ApplicationClient)context.getNode();   
        long sessionUID = context.getUID();
        int downCount = uidsToLoad.size();
        if(downCount!=0)
        {
            long[] toLoad = null;
            // Equal counts mean every index was chosen and none was cached, so no slot was set to
            // Long.MAX_VALUE and the caller's array can be sent unchanged; otherwise the boxed
            // UIDs are copied out.
            if(imageUIDs.length==downCount) // all selected
            {
                toLoad = imageUIDs;
            }
            else
            {
                toLoad = new long[downCount];
                for (int i = 0; i < toLoad.length; i++)
                {
                    toLoad[i] = (Long)uidsToLoad.get(i);
                }
            }
            
            if(progressCallBack!=null)
            {
                progressCallBack.reportStatusMessage(">>");
            }
            // A caller-supplied handler is used as is; otherwise the handler type follows the
            // compression factor, in the same way as the server's choice between lossless and
            // lossy replies.
            if(handler==null)
            {
                if(compression==1.0f)
                {
                    handler = new DownloadImageHandler(ptsBaseUID, imageUIDs.length, toLoad, numbersToLoad, targetView, progressCallBack);
                }
                else
                {
                    handler = new DownloadImageLossyHandler(ptsBaseUID, imageUIDs.length, toLoad, numbersToLoad, compression, targetView, progressCallBack);
                }
            }
            DownloadImagesRequest downRequest = new DownloadImagesRequest();
            // seriesUID stays Long.MAX_VALUE because imageUIDs is always set here, so the server
            // never resolves the series.
            downRequest.seriesUID = Long.MAX_VALUE;
            downRequest.sessionUID = sessionUID;
            downRequest.imageUIDs = toLoad;
            downRequest.compressionFactor = compression;
            downRequest.downloadList = downloadList;
            
            // The request is serialized into a 64 KB growable memory buffer, then wrapped in an
            // input stream over the same bytes, so the exact body length is known before posting.
            BufferOutputStream requestStream = new BufferOutputStream(65536);
            ObjectToolsZip.objectToStream(downRequest, requestStream, false);
            BufferInputStream requestInput = new BufferInputStream();
            requestInput.setBuffer(requestStream.toByteArray() , 0 , requestStream.size());
            
            
            ArrayList imageList = (ArrayList) client.perfomHttpPost(IMAGE_DOWNLOAD_PATH+"/", requestInput, requestStream.size() , handler,0);
        }
    }
    
    /**
     * Wire request that the client serializes and doPost reads. Its fields are package-private, so
     * only code in this package fills them. A null imageUIDs makes the server list every image of
     * seriesUID. downloadList selects images, attributes or both, and compressionFactor 1.0 means
     * lossless.
     */
    public static class DownloadImagesRequest implements Serializable
    {
        private static final long serialVersionUID = -6359410025384811705L;
        public static final int IMAGE_ONLY = 0;
        public static final int ATTRIBUTES_ONLY = 1;
        public static final int IMAGE_AND_ATTRIBUTES = 2;
        
        long sessionUID = Long.MAX_VALUE;
        long seriesUID = Long.MAX_VALUE;
        long[] imageUIDs = null;
        float compressionFactor = 1.0f;
        int downloadList = IMAGE_AND_ATTRIBUTES;
        
        DownloadImagesRequest()
        {
            
        }
        
    }

    
    /**
     * The response buffer size comes from the servlet context attribute "jfx_responsebuffersize"
     * and is used both for file copying and for the output buffer. The request body is
     * deserialized before any user lookup, and sessionUID selects the user whose session context
     * is used.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        int bufferSize = (Integer)request.getSession().getServletContext().getAttribute("jfx_responsebuffersize");      
        byte[] buffer = new byte[bufferSize];
        
        DownloadImagesRequest downRequest = (DownloadImagesRequest)ObjectToolsZip.streamToObject(request.getInputStream(), false);
        NoahContext context = null;
        try
        {
            UserProfile profile = getUser(request, downRequest.sessionUID);
            context = profile.getSessionContext(); 

            float compressionFactor = downRequest.compressionFactor;
            // Only a factor of exactly 1.0 takes the raw-file path; any other value, including
            // values above 1, takes the lossy path.
            if(compressionFactor==1.0f)
            {
                doPostSeriesImages(context, request, downRequest, response, buffer);
            }
            else
            {
                doPostSeriesImagesLossy(context, request, downRequest, compressionFactor, response, buffer);
            }
        }
        catch(Throwable th)
        {
            // Any Throwable is logged through the context when one was obtained, then thrown again
            // as a ServletException.
            if(context!=null)
            {
                context.logException(th);
            }
            throw new ServletException(th);
        }       
    }
    
    /**
     * Returns the request's UIDs as given; when they are null, lists the images of the series
     * entity instead. getUIDAt is called with i+1, so the find set is indexed from 1.
     */
    protected long[] getImageUIDs(NoahContext context, DownloadImagesRequest downLoadRequest) throws NoahException
    {
        long[] imageUIDs = downLoadRequest.imageUIDs;
        if(imageUIDs==null)
        {
            long seriesUID = downLoadRequest.seriesUID;
            PtsMedicalImageSeries series = (PtsMedicalImageSeries)EntitiesSetup.getPtsBase(context).getEntityCollection(context,"pts.patients.MedicalImageSeries").getEntity(context,seriesUID);
            
            EntityFindSet findSet = series.getSeriesImages(context).getEntities(context, 50);
            int size = findSet.getSize();
            imageUIDs = new long[size];
            for (int i = 0; i < size; i++)
            {
                imageUIDs[i] = findSet.getUIDAt(context, i+1);
            }
        }
        return imageUIDs;
    }
    
    /**
     * Gzip-copies an external file into a new temp file in the temp folder and returns it; the
     * caller must delete it. Streams are closed only on success.
     */
    protected File compressExternalFile(File inputFile, byte[] buffer) throws IOException
    {          
        File temp = File.createTempFile("image", ".dcm.gz", EntitiesSetup.getTempFolder());
        FileInputStream fin = new FileInputStream(inputFile);
        OutputStream out = new GZIPOutputStream(new FileOutputStream(temp));
        int n = 0;
        while((n=fin.read(buffer))>0)
        {
            out.write(buffer,0,n);
        }
        
        fin.close();
        out.close();
        
        
        return temp;
    }
    
    /**
     * Lossless reply format: a 4-byte image count, then for each image a 4-byte attributes length
     * with the attributes bytes, and a 4-byte image length with the gzip DICOM bytes. A length of
     * 0 means that part is absent or was not requested. Lengths are cast to int, so each file must
     * stay below 2 GB.
     */
    protected void doPostSeriesImages(NoahContext context, HttpServletRequest request, DownloadImagesRequest downLoadRequest, ServletResponse response, byte[] buffer)throws NoahException, IOException
    {
        long[] imageUIDs = getImageUIDs(context,downLoadRequest);
        
        response.setContentType("application/x-octetstream");           
        OutputStream outputStream = new BufferedOutputStream(response.getOutputStream(), buffer.length);
        byte[] byteHolder = new byte[4];
        
        int count = imageUIDs.length;
        outputStream.write(MathTools.intToBytes(count, byteHolder));
        PtsMedicalImageFiles[] imageFiles = PtsMedicalImageFiles.getImageFileNames(context, imageUIDs);
        for (int i = 0; i < count; i++)
        {
            PtsMedicalImageFiles files = imageFiles[i];
            
            boolean isExternal = files.isExternal();
            File imageFile = files.getImageFileOnUID();
            // The file named by UID is preferred, with the file named by image number as fallback.
            if(!imageFile.exists())
            {
                imageFile = files.getImageFileOnImageNo();
            }
            
            // Attributes are sent unless only images were requested, as the stored gzip bytes; a
            // missing attributes file still writes a zero length, so the reader stays in step.
            if(downLoadRequest.downloadList!=ImageStreamServlet.DownloadImagesRequest.IMAGE_ONLY)
            {
                File attFile = files.getAttributesFileOnUID();
                if(attFile.exists())
                {
                     // attfile
                    outputStream.write(MathTools.intToBytes((int) attFile.length(), byteHolder)); 
                    FileInputStream imageInputStream = new FileInputStream(attFile);
                    try
                    {
                        int imageBytes = 0;
                        while((imageBytes = imageInputStream.read(buffer))>0)
                        {
                            outputStream.write(buffer,0,imageBytes);
                        }
                    }
                    finally
                    {
                        imageInputStream.close();
                    }
                }
                else
                {
                    outputStream.write(MathTools.intToBytes(0, byteHolder));
                }
            }
            else
            {
                outputStream.write(MathTools.intToBytes(0, byteHolder));
            }
            
            // The image part is skipped only for attributes-only requests. External files are
            // gzipped first, so the client always receives gzip data; the temp copy is deleted in
            // the finally block.
            if(downLoadRequest.downloadList!=ImageStreamServlet.DownloadImagesRequest.ATTRIBUTES_ONLY)
            {
                if(isExternal)
                {
                    // external files are stored uncompressed, gzip them into a temp file
                    imageFile = compressExternalFile(imageFile,buffer);
                }
                FileInputStream imageInputStream = null;
                try
                {
                    outputStream.write(MathTools.intToBytes((int) imageFile.length(), byteHolder)); 
                    imageInputStream = new FileInputStream(imageFile);
                    int imageBytes = 0;
                    while((imageBytes = imageInputStream.read(buffer))>0)
                    {
                        outputStream.write(buffer,0,imageBytes);
                    }
                }
                finally
                {
                    if(imageInputStream!=null)
                    {
                        imageInputStream.close();
                    }
                    if(isExternal)
                    {
                        imageFile.delete();
                    }
                }
            }
            else
            {
                outputStream.write(MathTools.intToBytes(0, byteHolder));
            }

            
            // Flushing after each image sends it to the client before the next file is read.
            outputStream.flush();
        }      
        outputStream.flush();
        outputStream.close();
    }
    
    /**
     * Reads the gzip-serialized attributes list from attFile through the class filter. Returns
     * null when the file is missing or reading fails; the failure is logged, not thrown.
     */
    protected ArrayList<ImageAttributes> loadAttributes(NoahContext context, File attFile)
    {
        ArrayList imageAttributes = null;
        if(attFile.exists())
        {
          ObjectInputStream attInputStream = null;  
            try
            {
                FileInputStream fis = new FileInputStream(attFile);
                attInputStream = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(fis),8192));
                attInputStream.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
                 imageAttributes = (ArrayList) attInputStream.readObject();
                 attInputStream.close();
            }
            catch(Exception e)
            {
                context.logException(e);
            }
            finally
            {
                if(attInputStream!=null)
                {
                    try
                    {
                        // The stream may already have been closed after reading; the second close
                        // here is for the failure path, and its errors are ignored.
                        attInputStream.close();
                    }
                    catch(Exception e2)
                    {
                        
                    }
                }
            }            
        }
        return imageAttributes;
    }
    
    /**
     * Lossy reply format: a 4-byte image count written directly, then one gzip Java object stream.
     * For each image it holds an int frame count and then that many DicomImageModel objects, each
     * compressed with compressionFactor. When the stored file yields no input stream, nothing is
     * written for that image.
     */
    protected void doPostSeriesImagesLossy(NoahContext context, HttpServletRequest request, DownloadImagesRequest downLoadRequest, float compressionFactor, ServletResponse response, byte[] buffer) throws NoahException, IOException
    {
        long[] imageUIDs = getImageUIDs(context,downLoadRequest);
        
        response.setContentType("application/x-octetstream");           
        OutputStream outputStream = new BufferedOutputStream(response.getOutputStream(), buffer.length);
        byte[] byteHolder = new byte[4];
        
        int count = imageUIDs.length;
        outputStream.write(MathTools.intToBytes(count, byteHolder));
             
        ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(outputStream));        
        
        PtsMedicalImageFiles[] imageFiles = PtsMedicalImageFiles.getImageFileNames(context, imageUIDs);

        for (int i = 0; i < count; i++)
        {
            PtsMedicalImageFiles files = imageFiles[i];

            File imageFile = files.getImageFileOnUID();
            if(!imageFile.exists())
            {
                imageFile = files.getImageFileOnImageNo();
            }            
            // A null attributes list leaves the frames without attributes; otherwise frame f takes
            // entry f, so the list needs an entry for each frame.
            ArrayList imageAttributes = loadAttributes(context, files.getAttributesFileOnUID());             
            FileInputStream fin = files.getImageFileInputStream();
            if(fin!=null)
            {
                try
                {
                InputStream imageInputStream = fin;
                if(!files.isExternal())
                {
                    imageInputStream = new GZIPInputStream(imageInputStream, 65536);
                }               
                DicomInputStream dis = new DicomInputStream(new BufferedInputStream(imageInputStream,65536));

                DicomObject dcmObj = dis.readDicomObject();

                // NumberOfFrames defaults to 1 for single-frame objects, and the count is written
                // before the frames so the reader knows how many objects follow.
                int nFrames = dcmObj.getInt(Tag.NumberOfFrames, 1);                    
                oos.writeInt(nFrames);

                for(int f=0 ; f<nFrames ; f++)
                {

                    DicomImageModel dcmImage = new DicomImageModel(dcmObj,dis.getTransferSyntax(),f);
                    dcmImage.setImageEntityUID(imageUIDs[i]);
                    // Each frame is compressed with the requested factor, written, flushed, then
                    // disposed, so the models do not build up in memory while the loop runs.
                    dcmImage.compressLossy(compressionFactor,true);
                    if(imageAttributes!=null)
                    {
                        dcmImage.setAttributes((ImageAttributes) imageAttributes.get(f));
                    }
                    oos.writeObject(dcmImage);
                    oos.flush();
                    dcmImage.dispose();
                }
                oos.flush();
                }
                finally
                {
                    fin.close();
                }
            }           
        }      
        // Closing the object stream also finishes the gzip data and closes the response output
        // stream.
        oos.close();
    }

}
