/*
 * Collects one thumbnail per image series of an examination, either by reading files on the server
 * or by fetching them over HTTP on the client. On the server, each series keeps a gzipped,
 * serialized thumbnail in a file named t.img. ImageUploadServlet creates that file when it is
 * missing or cannot be read. Series with modality PR are dropped, and the rest are handed to the
 * callback as they are added. The client sends a GET to THUMBNAIL_DOWNLOAD_PATH, and doGet passes
 * it to doGetExamThumbnails, which replies with a length-prefixed stream of the raw thumbnail
 * files. A createthumb parameter makes the server rebuild the thumbnails first.
 */
package com.elvovia.medical.imaging.server.bulk;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.server.ImageUploadServlet;
import com.elvovia.medical.imaging.view.JPatientView;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dcm4che2.data.Tag;

public class ThumbnailStreamServlet extends HttpServlet
{

	private static final long serialVersionUID = -5604736547914181613L;
	/**
	 * Relative path for the client's GET; doGet and doGetExamThumbnails read its query parameters
	 * sessionuid, examuid and, optionally, createthumb.
	 */
	public static String THUMBNAIL_DOWNLOAD_PATH = "/getthumbs2";


	@SuppressWarnings("unchecked")
	public static Map<String, ImageSeries> downloadThumbnails(final NoahContext ctx, long examUID, final JPatientView callback) throws NoahException {
		// Synchronized and insertion-ordered, so series keep the order of the find set while the
		// callback reads the map between additions. A repeated getSeriesUID key replaces the
		// earlier value but keeps its position.
		Map<String, ImageSeries> thumbnailtoSeriesUIDMap = Collections.synchronizedMap(new LinkedHashMap<String, ImageSeries>(10));

		try {
			// A server-side context reads the files directly; any other context goes through the
			// HTTP endpoint.
			if (ctx.isServerSide()) {
				PtsImagingExamination exam = (PtsImagingExamination) EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations").getEntity(ctx, examUID);
                EntityFindSet entitiesSet = exam.getImageSeries(ctx).getEntities(ctx, 50);
				int size = entitiesSet.getSize();
				ImageModel imageModel;
				// Entities in the find set are addressed from 1 to size inclusive.
				for (int i = 1; i <= size; i++) {
					PtsMedicalImageSeries series = (PtsMedicalImageSeries) entitiesSet.getEntityAt(ctx, i);
					// Reset on each pass so that a failed read leaves null and the series is
					// skipped, instead of reusing the previous series' thumbnail.
					imageModel = null;
					boolean canRead = true;
					long seriesUID = series.getUID();
					File file = new File(series.getSeriesDirectory(ctx), "t.img");
					// A missing file is created at 128 by 128; if creation reports false, the
					// series is skipped.
					if (file.exists() == false) {
						if (ImageUploadServlet.createThumbnailImpl(ctx, seriesUID, 128, 128) == false) {
							canRead = false;
						}
					}
					if (canRead) {
						FileInputStream fis = new FileInputStream(file);
						try {
							// The file holds a GZIP-compressed, serialized ImageModel.
							imageModel = (ImageModel) ObjectTools.streamToObject(new BufferedInputStream(new GZIPInputStream(fis, 8192), 8192));
						} catch (Exception e) {
							// unreadable thumbnail: regenerate it and read again
							if (ImageUploadServlet.createThumbnailImpl(ctx, seriesUID, 128, 128) == false) {
								canRead = false;
							}
							if (canRead) {
								fis = new FileInputStream(file);
								imageModel = (ImageModel) ObjectTools.streamToObject(new BufferedInputStream(new GZIPInputStream(fis, 8192), 8192));
							}
						}
					}
					// A null model passes this cast and then fails the null check below, so that
					// series gets no entry.
					DicomImageModel dicomModel = (DicomImageModel) imageModel;
					// (0008,0060) modality: presentation states get no thumbnail
					if ((dicomModel != null)// 
							&& (dicomModel.getImageDefinition().getString(Tag.Modality).equals("PR") == false)) {
						ImageSeries seriesModel = new ImageSeries(ctx, series);
						seriesModel.setThumbnail(imageModel);
						thumbnailtoSeriesUIDMap.put(series.getSeriesUID(ctx), seriesModel);
						//publish only valid series to the table
						if (callback != null) {
							// The callback gets the same growing map after each addition, not only
							// the new entry.
							callback.updateThumbnails(examUID, thumbnailtoSeriesUIDMap);
						}
					}
				}
				if (callback != null) {
					// Runs once, after every series has been tried, and only on the server path.
					callback.enableHangingProrocol();
				}
			} else {
				ApplicationClient client = (ApplicationClient) ctx.getNode();
				String sessionUID = String.valueOf(ctx.getUID());
				// Example: context UID 42 and exam 7 give /getthumbs2?sessionuid=42&examuid=7.
				String url = THUMBNAIL_DOWNLOAD_PATH + "?" + "sessionuid" + "=" + sessionUID + "&" + "examuid" + "=" + examUID;
				try {
					//get server to read DICOMs and create thumbnails to resize them if not cached
					thumbnailtoSeriesUIDMap = (Map<String, ImageSeries>) client.perfomHttpGet(url, new DownloadThumbnailHandler(ctx, examUID, callback), 0);
				} catch (Throwable t) {
					// Any failure of the first request is logged, and the request is sent once
					// more with createthumb=yes, which makes the server rebuild every thumbnail
					// before sending.
					ctx.logException(t);
					//Thumbnail format do not exists, regenerate
					thumbnailtoSeriesUIDMap = (Map<String, ImageSeries>) client.perfomHttpGet(url + "&createthumb=yes", new DownloadThumbnailHandler(ctx, examUID, callback), 0);
				}
			}
		} catch (Exception ex) {
			// Exceptions go to the context instead of being thrown, so the caller gets whatever
			// map was built so far, which may be empty.
			ctx.handleException(ex);
		}
		return thumbnailtoSeriesUIDMap;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ServletContext servletContext = request.getSession().getServletContext();
		// Sets the size of the copy buffer and of the response output buffer; the servlet-context
		// attribute must hold an Integer.
		int bufferSize = (Integer) servletContext.getAttribute("jfx_responsebuffersize");
		byte[] buffer = new byte[bufferSize];
		NoahContext ctx = null;
		try {
			// A missing or non-numeric sessionuid fails here, before ctx is set, so the wrapped
			// ServletException is not logged through a context.
			long sessionUID = Long.valueOf(request.getParameter("sessionuid"));
			// This session context is passed to every entity lookup made while answering the
			// request.
			ctx = ImageStreamServlet.getUser(request, sessionUID).getSessionContext();
			@SuppressWarnings("unused")
			String imageUIDPara = request.getParameter("imageuid");

			/*--- Now send the data ---*/
			doGetExamThumbnails(ctx, response, request, buffer);
		} catch (Throwable e) {
			if (ctx != null) {
				ctx.logException(e);
			}
			throw new ServletException(e);
		}
	}

	protected void doGetExamThumbnails(NoahContext ctx, ServletResponse response, ServletRequest request, byte[] buffer) throws IOException, NoahException
	{
		String examUID = request.getParameter("examuid");
		PtsImagingExamination exam = (PtsImagingExamination) EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations").getEntity(ctx, Long.valueOf(examUID));
		EntityFindSet entitiesSet = exam.getImageSeries(ctx).getEntities(ctx, 50);
		// Only the presence of createthumb is checked, so any value, even an empty one, forces a
		// rebuild.
		boolean createThumb = request.getParameter("createthumb") != null;
		response.setContentType("application/octet-stream");
		OutputStream out = new BufferedOutputStream(response.getOutputStream(), buffer.length);
		byte[] intValue = new byte[4];
		int size = entitiesSet.getSize();
		// series count, then per series the thumbnail length and bytes
		out.write(MathTools.intToBytes(size, intValue));
		// Example: three series with thumbnails of 2000 bytes, none and 1500 bytes give the count
		// 3, then 2000 and its bytes, then 0, then 1500 and its bytes: 3516 bytes in all, with
		// each integer written as 4 bytes by MathTools.intToBytes.
		for (int i = 1; i <= size; i++) {
			PtsMedicalImageSeries series = (PtsMedicalImageSeries) entitiesSet.getEntityAt(ctx, i);
			File file = new File(series.getSeriesDirectory(ctx), "t.img");
			// With createthumb every thumbnail is rebuilt; otherwise only missing ones are.
			if ((file.exists() == false)// 
					|| (createThumb)) {
				try {
					// A failure to create the directory is ignored; whether the file exists
					// afterwards decides what is sent.
					FileTools.ensurePathToFileExists(file);
				} catch (Exception ex) {
				}
				// The returned success flag is not checked here; the exists test below covers both
				// outcomes.
				ImageUploadServlet.createThumbnailImpl(ctx, series.getUID(), 128, 128);
			}
			if (file.exists()) {
				// The length is taken before copying, and the bytes are sent as stored, still
				// gzipped, without being decoded.
				out.write(MathTools.intToBytes((int) file.length(), intValue));
				FileInputStream fis = new FileInputStream(file);
				try {
					int read;
					while ((read = fis.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					fis.close();
				}
			} else {
				// Writing a zero length keeps one record per series, so the count written first
				// still matches the number of records.
				out.write(MathTools.intToBytes(0, intValue));
			}
		}
		out.flush();
		out.close();
	}
}
