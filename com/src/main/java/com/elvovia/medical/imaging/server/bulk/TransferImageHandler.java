/*
 * Reads a bulk image download reply and stores each image in the local cache. The stream starts
 * with a 4-byte record count. Each record then holds a length-prefixed gzipped key list (length 0
 * when there is none), followed by a length-prefixed gzipped image payload. handle walks imageUIDs
 * by index in step with the records, and handleImage decodes one record and writes the image,
 * gzipped again, into downloadFolder. handle then serializes the key list and the file list into
 * the files that ImageStreamServlet.getCacheFiles names for the entity base and the image.
 */
package com.elvovia.medical.imaging.server.bulk;

import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.stream.LimitedInputStream;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.common.tools.ObjectToolsZip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TransferImageHandler implements ApplicationClient.HttpResponseHandler
{
    NoahContext ctx;

    long entityBaseUID;

    /**
     * Indexed in step with the records in the stream; an entry equal to Long.MAX_VALUE is skipped.
     */
    long[] imageUIDs;

    ProgressReporter progress;

    File downloadFolder;

    public TransferImageHandler(NoahContext ctx, long entityBaseUID, long[] imageUIDs, ProgressReporter progress, //
                    File downloadFolder)
    {
        this.ctx = ctx;
        this.entityBaseUID = entityBaseUID;
        this.imageUIDs = imageUIDs;
        this.progress = progress;
        this.downloadFolder = downloadFolder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object handle(NoahContext ctx, InputStream inOriginal) throws NoahException
    {
        try {
            byte[] bLength = new byte[4];
            ImageStreamServlet.readFully(inOriginal, bLength);
            int iLength = MathTools.bytesToInt(bLength);
            // One 16 KB copy buffer and the 4-byte bLength array are reused for every image.
            byte[] buffer = new byte[1024 * 16];
            try {
                // The loop count comes from the stream, not from imageUIDs.length, so imageUIDs
                // must hold at least that many entries.
                for (int i = 0; i < iLength; i++) {
                    long imageUID = imageUIDs[i];
                    // No bytes are read for a skipped entry, so the next record in the stream is
                    // read under the next index.
                    if (imageUID != Long.MAX_VALUE) {
						Object[] result = handleImage(inOriginal, imageUID, bLength, buffer);
						// Element 0 receives the serialized file list and element 1 the serialized
						// key list.
						File[] cacheFiles = ImageStreamServlet.getCacheFiles(entityBaseUID, imageUID, 1.0f);
						File cacheFile = cacheFiles[0];
						File keysFile = cacheFiles[1];
						FileTools.ensurePathToFileExists(cacheFile);
						ArrayList<Object> keys = (ArrayList<Object>) result[0];
						if (keys != null) {
							// Without a key list, no keys file is written.
							ObjectTools.objectToStream(keys, new BufferedOutputStream(new FileOutputStream(keysFile)));
						}
						ArrayList<Object> files = (ArrayList<Object>) result[1];
						ObjectTools.objectToStream(files, new BufferedOutputStream(new FileOutputStream(cacheFile), 65536));
						if (progress != null) {
							// Example: after the third of ten records the message is 3/10.
							progress.reportStatusMessage((i + 1) + ("/" + iLength));
						}
					}
                }
            } finally {
                if (progress != null)
                    progress.reportStatusMessage(null);

            }
        } catch (Exception e) {
            throw NoahException.toNoahException(e);
        }
        return null;
    }

    /**
     * Reads the optional gzipped key list and the gzipped image data of one image from the stream and stores the
     * image data gzipped in the download folder.
     *
     * @return the key list (or null) and the list of written files
     * @throws NoahException
     */
    @SuppressWarnings("unchecked")
    public Object[] handleImage(InputStream inOriginal, long imageUID, byte[] bLength, byte[] buffer)
                    throws NoahException
    {
        // The file is named by the image UID alone, so a repeated UID overwrites the earlier file.
        File inFile = new File(downloadFolder, "" + imageUID);
        Object imageModel = null; 
        try {
            ArrayList<Object> keys = null;
            ArrayList<Object> files = new ArrayList<Object>();
            ImageStreamServlet.readFully(inOriginal, bLength);
            int glength = MathTools.bytesToInt(bLength);
            // A zero length means the record carries no key list, and no bytes are read for it.
            if (glength > 0) {
                ObjectInputStream gin = new ObjectInputStream(new GZIPInputStream(new LimitedInputStream(inOriginal, glength), 8192));
                // The filter is set before readObject, so it checks each class as the list is
                // deserialized.
                gin.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
                keys = (ArrayList<Object>) gin.readObject();
                gin.close();
            }
            ImageStreamServlet.readFully(inOriginal, bLength);
            int length = MathTools.bytesToInt(bLength);
            // The payload is decompressed from the stream and compressed again into the file, so
            // the file holds the same data in a new GZIP wrapper.
            InputStream in_di = new GZIPInputStream(new LimitedInputStream(inOriginal, length), 65536);
            GZIPOutputStream fi = new GZIPOutputStream(new FileOutputStream(inFile));
            boolean complete = false;
            try {
			int read;
			while ((read = in_di.read(buffer)) > 0) {
                fi.write(buffer, 0, read);
            }
                complete = true;
            } finally {
                fi.close();
                // If copying fails, the partial file is deleted before the exception leaves as a
                // NoahException.
                if (!complete) {
                    inFile.delete();
                }
            }
            files.add(inFile);
            // Element 0 is the key list or null; element 1 is a one-element list holding the
            // written file.
            return new Object[] { keys, files };
        } catch (Exception e) {
            throw NoahException.toNoahException(e);
        } 
    }

    public File getDownloadFolder()
    {
        return downloadFolder;
    }
}
