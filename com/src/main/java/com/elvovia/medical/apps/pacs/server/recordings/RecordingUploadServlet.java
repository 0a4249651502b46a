/*
 * Stores voice recordings for diagnosis records, always gzip-compressed at the path the recording
 * entity gives. uploadRecording writes the file directly when called on the server. On a client it
 * posts the raw bytes to "/putrecording", and doPost compresses them into the same path. The
 * request uses the download servlet's parameter names, so the user and the recording are resolved
 * the same way in both servlets.
 */
package com.elvovia.medical.apps.pacs.server.recordings;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisVoiceRec;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.services.security.UserProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RecordingUploadServlet extends HttpServlet {
    private static final long serialVersionUID = -5604736547914181613L;

    public static String IMAGE_UPLOAD_PATH = "/putrecording";

    public static void createThumbnail(NoahContext uic, long recUID, int width,
                                       int height) throws NoahException {
        // Only a client-side context sends anything: it runs an anonymous server task that returns
        // null. A server-side call returns at once.
        if (!uic.isServerSide()) {
            uic.executeServerTask(new ApplicationServerTask() {
                private static final long serialVersionUID = -8362345788943712422L;

                public int getExecutionTimeoutSecs() {
                    return 0;
                }

                public Object execute(NoahContext uic) throws NoahException {
                    return null;
                }
            });
        }
    }

    /**
     * Looks up the DiagnosisVoiceRecs entity by recUid and stores the given local file as its
     * recording, either directly or through the servlet. Exceptions go to uic.handleException and
     * are not thrown.
     */
    public static void uploadRecording(NoahContext uic, long recUid,
                                       File file) throws NoahException {
        try {
            if (uic.isServerSide()) {
                PtsDiagnosisVoiceRec rec =
                    (PtsDiagnosisVoiceRec)
                        EntitiesSetup.getPtsBase(uic).getEntityCollection(uic, "pts.patients.DiagnosisVoiceRecs").
                            getEntity(uic, new Long(recUid));
                File rfile = new File(rec.getVoiceRecFileName(uic));
                // Creates any missing parent folders, so that a first recording for a record can
                // be written.
                FileTools.ensurePathToFileExists(rfile);

                InputStream in = new FileInputStream(file);
                try {
                    // The nested finally blocks close the gzip stream, which finishes the
                    // compressed data, and then the input, even when copying fails.
                    OutputStream out = new GZIPOutputStream(new FileOutputStream(rfile));
                    try {
                        byte[] buf = new byte[1024 * 16];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } else {
                ApplicationClient client = (ApplicationClient) uic.getNode();
                String ssid = String.valueOf(uic.getUID());
                // For example, session 7 and recording 42 give
                // "/putrecording/?sessionuid=7&recuid=42".
                String req = RecordingUploadServlet.IMAGE_UPLOAD_PATH +
                    "/?" + RecordingDownloadServlet.PARAM_SESSION_UID + "=" + ssid +
                    "&" + RecordingDownloadServlet.PARAM_REC_UID + "=" + recUid;

                InputStream in = new FileInputStream(file);
                try {
                    // The client sends the bytes uncompressed, with the file length as the content
                    // length, and the server compresses them.
                    client.perfomHttpPost(req, in, (int) file.length(), null, 0);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            uic.handleException(e);
        }
    }

    /**
     * GET requests are handled the same way as POST.
     */
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response)
        throws ServletException, IOException {

        doPost(request, response);
    }

    /**
     * Resolves the user from the session parameter, gzips the request body into the recording's
     * file and answers "OK".
     */
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
        throws ServletException, IOException {
        String recUidS;

        try {
            UserProfile ui = RecordingDownloadServlet.getUser(request);
            NoahContext uic = ui.getSessionContext();
            recUidS = request.getParameter(RecordingDownloadServlet.PARAM_REC_UID);
            // Without a recuid parameter nothing is stored and no body is written to the response.
            if (recUidS != null) {
                PtsDiagnosisVoiceRec rec =
                    (PtsDiagnosisVoiceRec)
                        EntitiesSetup.getPtsBase(uic).getEntityCollection(uic, "pts.patients.DiagnosisVoiceRecs").
                            getEntity(uic, new Long(recUidS));
                File file = new File(rec.getVoiceRecFileName(uic));
                FileTools.ensurePathToFileExists(file);
                InputStream in = request.getInputStream();
                OutputStream out =
                    new GZIPOutputStream(new FileOutputStream(file), 1024 * 16);
                try {
                    // The read buffer size comes from the "jfx_requestbuffersize" context
                    // attribute, which must be set. The gzip stream uses its own 16 KiB buffer.
                    int inbufSize = (Integer) request.getSession().getServletContext().
                        getAttribute("jfx_requestbuffersize");
                    byte[] buf = new byte[inbufSize];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
                in.close();
                // The content length of 2 matches the two characters of "OK".
                response.setContentLength(2);
                response.setContentType("text/plain");
                PrintWriter pw = response.getWriter();
                pw.write("OK");
            }
        } catch (Exception e) {
            // Any failure, such as an unknown session or a recording that does not exist, is
            // wrapped in a ServletException.
            throw new ServletException(e);
        }
    }
}
