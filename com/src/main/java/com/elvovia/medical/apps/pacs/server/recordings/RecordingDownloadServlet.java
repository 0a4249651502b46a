/*
 * Moves recorded files and their attribute lists between server storage and clients over HTTP. On
 * the server, downloadImageFile copies the stored attribute and image files to temporary files. On
 * a client it sends a GET to the "/getrecording" path with the session and recording UIDs, and
 * DownloadImageFileHandler turns the response into an attribute list and a local image file.
 * getUser maps the session UID parameter to an online user, and the upload servlet uses it as
 * well. Both response handlers read the same layout: a 4-byte length, that many bytes of
 * gzip-compressed serialized attributes, one marker byte, then the payload.
 */
package com.elvovia.medical.apps.pacs.server.recordings;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.importers.DicomImageImporter;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.ObjectToolsZip;
import com.elvovia.noah.common.tools.StreamTools;
import com.elvovia.noah.server.services.http.HttpService;
import com.elvovia.noah.server.services.security.UserProfile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RecordingDownloadServlet extends HttpServlet {
    private static final long serialVersionUID = -5604736547914181613L;

    public static String IMAGE_DOWNLOAD_PATH = "/getrecording";
    /**
     * Query parameter names that both the download and the upload requests use.
     */
    public static final String PARAM_SESSION_UID = "sessionuid";
    public static final String PARAM_REC_UID = "recuid";


    /**
     * The session parameter must be present and numeric, otherwise Long.valueOf throws
     * NumberFormatException. The HTTP service is looked up from the "jfx_httpservice" servlet
     * context attribute.
     */
    protected static UserProfile getUser(HttpServletRequest request) throws NoahException {
        long sessionUID = Long.valueOf(request.getParameter(PARAM_SESSION_UID));
        HttpService httpService = (HttpService) request.
            getSession().getServletContext().getAttribute("jfx_httpservice");
        return httpService.getServer().getSecurityService().getOnlineUser(sessionUID);
    }

    /**
     * Returns a two-element array: index 0 holds the attributes and index 1 the image. On the
     * server side both are File copies, or null where the stored file is missing. On the client
     * side the array comes from DownloadImageFileHandler. Any exception goes to
     * uic.handleException, and the array, possibly null, is returned.
     */
    public static Object[] downloadImageFile(NoahContext uic, long uid,
        float compressionFactor, ProgressReporter rep) throws NoahException {
        Object[] res = null;
        try {
            if (uic.isServerSide()) {
                PtsMedicalImageFiles ifs = PtsMedicalImageFiles.getImageFileNames(uic, uid);

                res = new Object[2];

                // Working on temporary copies leaves the stored files untouched by whatever the
                // caller does with the returned files.
                File attrFile = new File(FileTools.getTempFileName());
                if (ifs.getAttributesFileOnUID().exists()) {
                    FileTools.copyFile(ifs.getAttributesFileOnUID(), attrFile);
                    res[0] = attrFile;
                } else
                    res[0] = null;


                File imgFile = new File(FileTools.getTempFileName());
                if (ifs.getImageFileOnUID().exists()) {
                    FileTools.copyFile(ifs.getImageFileOnUID(), imgFile);
                    res[1] = imgFile;
                } else
                    res[1] = null;
            } else {
                ApplicationClient client = (ApplicationClient) uic.getNode();
                String ssid = String.valueOf(uic.getUID());
                // For example, session 7 and recording 42 give
                // "/getrecording?sessionuid=7&recuid=42".
                String req = RecordingDownloadServlet.IMAGE_DOWNLOAD_PATH +
                    "?" + RecordingDownloadServlet.PARAM_SESSION_UID + "=" + ssid +
                    "&" + RecordingDownloadServlet.PARAM_REC_UID + "=" + uid;
                res = (Object[]) client.perfomHttpGet(req, new DownloadImageFileHandler(uic, rep), 0);
            }
        } catch (Exception e) {
            uic.handleException(e);
        }
        return res;
    }

    public static ArrayList<File> downloadFile(NoahContext uic,
                        long uid, boolean attrOnly, float compressionFactor, ProgressReporter rep) throws NoahException {
        ArrayList<File> images = null;
        ArrayList attributes = null;
        try {
            if (uic.isServerSide()) {
                PtsMedicalImageFiles ifs = PtsMedicalImageFiles.getImageFileNames(uic, uid);

                if (!ifs.isExternal()) {

                    FileInputStream fis = ifs.getImageFileInputStream();
                    DicomImageImporter importer = new DicomImageImporter(uic);
                    fis.close();
                } else {
                    FileInputStream fis = ifs.getImageFileInputStream();
                    DicomImageImporter importer = new DicomImageImporter(uic);
                    fis.close();
                }

                // When attrOnly is false and the attributes file exists, the attribute list is
                // read from it as a gzip-compressed serialized ArrayList.
                if (!attrOnly) {
                    File file = ifs.getAttributesFileOnUID();
                    if (file.exists()) {
                        FileInputStream in = new FileInputStream(file);
                        try {
                            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(in), 8192));
                            // Deserialization is limited by the class filter shared with
                            // ObjectToolsZip.
                            ois.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
                            attributes = (ArrayList) ois.readObject();
                            ois.close();
                        } finally {
                            // The file stream is closed even when readObject throws.
                            in.close();
                        }
                    }
                }
            } else {
                long basenetUID = EntitiesSetup.getPtsBase(uic).getUID();
                File tempDir = new File(EntitiesSetup.getTempFolder(), "download/" + basenetUID);

                // The names depend on the base UID, the recording UID and the compression factor.
                // For example, base 5, UID 42 and factor 1.0 give "download/5/42.1.0.img" and
                // "download/5/42.att" under the temp folder.
                File file = new File(tempDir, uid + "." + compressionFactor + ".img");
                File file2 = new File(tempDir, uid + ".att");

                ApplicationClient client = (ApplicationClient) uic.getNode();
                String ssid = String.valueOf(uic.getUID());
            }

            if (!attrOnly && (attributes != null) && (images != null)) {
                int c = images.size();
                int acount = attributes.size();
                for (int i = 0; i < c; i++) {
                    if ((i < acount) && (attributes.get(i) != null)) {
                    }
                }
            }

        } catch (Exception e) {
            uic.handleException(e);
        }
        return images;
    }


    /**
     * Always 1 here. It is protected so that a subclass can choose a factor from the request.
     */
    protected float getCompressionFactor(HttpServletRequest request) {
        return 1;
    }

    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response)
        throws ServletException, IOException {

        // The "jfx_responsebuffersize" context attribute must be set, because unboxing a null
        // Integer throws.
        int bufSize = (Integer) request.getSession().getServletContext().
            getAttribute("jfx_responsebuffersize");
        byte[] buf = new byte[bufSize];
        try {
            UserProfile ui = getUser(request);
            NoahContext uic = ui.getSessionContext();
        } catch (Exception e) {
            // Failures, including an unknown session, reach the container as a ServletException.
            throw new ServletException(e);
        }
    }

    protected void doGetSeriesImages(NoahContext uic, HttpServletRequest request,
                                     ServletResponse response, byte[] buf) throws NoahException, IOException {
    }

    /**
     * Client-side reader for the response to downloadImageFile. It returns {attributes, File},
     * where attributes is null when the length prefix is zero or negative.
     */
    static final class DownloadImageFileHandler implements ApplicationClient.HttpResponseHandler {
        public DownloadImageFileHandler(NoahContext cnx, ProgressReporter rep) {
        }

        @Override
        public Object handle(NoahContext uic, InputStream in) throws NoahException {
            Object res = null;
            try {
                ArrayList attributes = null;
                byte[] lb = new byte[4];
                in.read(lb);
                int len = MathTools.bytesToInt(lb);
                if (len > 0) {
                    // Exactly the len bytes of the attributes are read, so the stream goes on
                    // with the type byte and the image.
                    byte[] ab = StreamTools.read(in, len);
                    ObjectInputStream ois = new ObjectInputStream(
                        new GZIPInputStream(new ByteArrayInputStream(ab)));
                    ois.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
                    attributes = (ArrayList) ois.readObject();
                    ois.close();
                }

                // The marker byte after the attributes is read and set aside, so the file gets
                // only the bytes that follow it.
                int seq = in.read();

                File file = new File(EntitiesSetup.HOME_FOLDER, "transfer");
                FileTools.ensureFolderExists(file);

                // createTempFile gives a unique "img_…" name with the default ".tmp" suffix in the
                // "transfer" folder under the home folder, so parallel downloads do not collide.
                file = File.createTempFile("img_", null, file);
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] b = new byte[1024 * 16];
                    int n;
                    // Copies the rest of the response in 16 KiB chunks until read returns -1 at
                    // end of stream.
                    while ((n = in.read(b)) > 0) {
                        out.write(b, 0, n);
                    }
                } catch (IOException e) {
                    out.close();
                    file.delete();
                    throw e;
                }
                out.close();
                res = new Object[]{attributes, file};
            } catch (Exception e) {
                throw NoahException.toNoahException(e);
            }
            return res;
        }
    }

    /**
     * Decodes a response whose payload is a list of images. It returns {attributes, images}, and
     * images is never null.
     */
    static final class DownloadImageHandler implements ApplicationClient.HttpResponseHandler {
        private final NoahContext ctx;

        private final ProgressReporter dialog;

        public DownloadImageHandler(NoahContext cnx, ProgressReporter rep) {
            this.ctx = cnx;
            this.dialog = rep;
        }

        @Override
        public Object handle(NoahContext uic, InputStream in) throws NoahException {
            Object res = null;
            try {
                ArrayList attributes = null;
                byte[] lb = null;
                lb = new byte[4];
                in.read(lb);
                int len = MathTools.bytesToInt(lb);
                if (len > 0) {
                    // Exactly the len bytes of the attributes are read, so the stream goes on
                    // with the type byte and the image.
                    byte[] ab = StreamTools.read(in, len);
                    ObjectInputStream ois = new ObjectInputStream(
                        new GZIPInputStream(new ByteArrayInputStream(ab)));
                    ois.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
                    attributes = (ArrayList) ois.readObject();
                    ois.close();
                }

                // The marker byte chooses how the gzip-compressed remainder of the stream is
                // decoded.
                char type = (char) in.read();


                ArrayList images;
                GZIPInputStream gin = new GZIPInputStream(in);
                // 'Q': the remainder is DICOM data, imported through DicomImageImporter, which
                // reports progress to the stored reporter.
                if (type == 'Q') {
                    DicomImageImporter importer = new DicomImageImporter(ctx);
                    images = importer.importImage(ctx, gin, dialog);
                } else
                if (type == 'L') {
                    ObjectInputStream ois = new ObjectInputStream(gin);
                    ois.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
                    len = ois.readInt();
                    images = new ArrayList(len);
                    for (int i = 0; i < len; i++)
                        images.add((ImageModel) ois.readObject());
                } else {
                    // Any other marker gives an empty list instead of an error.
                    images = new ArrayList();
                }

                res = new Object[]{attributes, images};
            } catch (Exception e) {
                // Every failure, I/O or deserialization, is rethrown as a NoahException.
                throw NoahException.toNoahException(e);
            }
            return res;
        }
    }
}
