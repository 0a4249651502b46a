/*
 * Stores and serves medical image files and their attributes, and builds a small series thumbnail.
 * When the context is server side, files are written straight into the locations given by
 * PtsMedicalImageFiles. On the client, the same data is sent by HTTP POST to IMAGE_UPLOAD_PATH,
 * and doPost writes the request body into those same locations. Image files stored here are kept
 * gzip-compressed, while attribute files are stored in the ObjectToolsZip form they arrive in.
 * createThumbnail reads one stored image back through DicomImageImporter and writes a reduced copy
 * as t.img in the series directory.
 */
package com.elvovia.medical.imaging.server;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.importers.DicomImageImporter;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.server.bulk.ImageStreamServlet;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.common.tools.ObjectToolsZip;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.ApplicationServerTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dcm4che2.data.Tag;

public class ImageUploadServlet extends HttpServlet {
	private static final long serialVersionUID = -5604736547914181613L;

	public static String IMAGE_UPLOAD_PATH = "/putimages";

	public static String PARAM_GZIPPED = "gz";
	public static String PARAM_ATTRIBUTES = "attr";

	/**
	 * Uses a 128 by 128 thumbnail.
	 */
	public static void createThumbnail(NoahContext context, long seriesUID) throws NoahException {
		createThumbnail(context, seriesUID, 128, 128);
	}

	public static void createThumbnail(final NoahContext context, final long seriesUID, final int width, final int height) throws NoahException {
		// On the client the work is wrapped in an ApplicationServerTask and handed to
		// context.executeServerTask, so createThumbnailImpl runs with a server-side context in
		// both branches.
		if(context.isServerSide()) {
			createThumbnailImpl(context, seriesUID, width, height);
		} else {
			ApplicationServerTask task = new ApplicationServerTask() {

				private static final long serialVersionUID = -8362345788943712422L;

				@Override
				public int getExecutionTimeoutSecs() {
					return 0;
				}

				@Override
				public Object execute(NoahContext context) throws NoahException {
					createThumbnailImpl(context, seriesUID, width, height);
					return null;
				}
			};
			context.executeServerTask(task);
		}
	}

	/**
	 * Returns false when the series has no images or when reading or writing fails, and true once
	 * t.img has been written.
	 */
	public static boolean createThumbnailImpl(final NoahContext context, final long seriesUID, final int width, final int height) throws NoahException {

		PtsMedicalImageSeries series = (PtsMedicalImageSeries) EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.MedicalImageSeries").getEntity(context, seriesUID);
		EntityFindSet found = series.getSeriesImages(context).getEntities(context, 0);
		int foundSize = found.getSize();
		if(foundSize < 1) return false;
		// Takes the image near the middle of the series as representative; for example, 10 images
		// give index 5.
		long mid = found.getUIDAt(context, Math.max(foundSize/2,1));

		PtsMedicalImageFiles imageNames = PtsMedicalImageFiles.getImageFileNames(context, mid);
		DicomImageImporter importer = new DicomImageImporter(context);
		FileInputStream fis = null;
		ArrayList<ImageModel> list;
		try {
			// Non-external image files are stored gzip-compressed (uploadImage and doPost write
			// them through GZIPOutputStream), so they are unwrapped before import. External files
			// are passed to the importer unchanged.
			if(!imageNames.isExternal()) {
				fis = imageNames.getImageFileInputStream();
				list = importer.importImage(context, new GZIPInputStream(fis, 65536), imageNames, null );
			} else {
				fis = imageNames.getImageFileInputStream();
				list = importer.importImage(context, fis, imageNames, null );
			}
		} catch (Exception e) {
			context.logException(e);
			return false;
		} finally {
			if(fis!=null) {try {
				fis.close();
			} catch (Exception e) {
			}}
		}

		// Only the first model of the imported list is used, so a multi-frame image contributes
		// its first frame.
		DicomImageModel img = (DicomImageModel) list.get(0);
		img.setImageEntityUID(mid);

		// presentation states are kept at full size
		if(!img.getImageDefinition().getString(Tag.Modality).equals("PR")) {
			// Non-PR images are scaled to the requested size and compressed lossily with factor
			// 0.2 before saving.
			img.resample(width, height, false);
			img.compressLossy(0.2f, false);
		}
		img.clearPrivateTags();

		String seriesDir = series.getSeriesDirectory(context);

		try {
			// The thumbnail is the whole serialized model, gzip-compressed, at a fixed name in the
			// series directory.
			ObjectTools.objectToStream(img, new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(new File(seriesDir+"/t.img")))));
		} catch (Exception e) {
			context.logException(e);
			return false;
		}
		return true;
	}

	protected static void postMirroringTaks(NoahContext context, PtsMedicalImageFiles imageNames, boolean isAttributes) throws NoahException {
	}

	/**
	 * For external image files nothing is stored. isProcessed means the file is already in its
	 * final compressed form; otherwise its raw bytes are gzip-compressed on the way to the target.
	 */
	public static void uploadImage(NoahContext context, long imageUID, File file, boolean isProcessed) throws NoahException {
		try {
			if(context.isServerSide()) {
				PtsMedicalImageFiles imageNames = PtsMedicalImageFiles.getImageFileNames(context, imageUID);
				if(!imageNames.isExternal()) {
					if(isProcessed) {
						File targetFile = imageNames.getImageFileOnUID();
						FileTools.ensurePathToFileExists(targetFile);
						// renameTo can fail, for example across file systems, so the file is
						// copied and the source is removed, or marked for deletion at exit if it
						// cannot be removed now.
						if(!file.renameTo(targetFile)) {
							FileTools.copyFile(file, targetFile);
							if(!file.delete()) file.deleteOnExit();
						}
					} else {
						InputStream fis = new FileInputStream(file);
						try {
							File target = imageNames.getImageFileOnUID();
							FileTools.ensurePathToFileExists(target);
							OutputStream os = new GZIPOutputStream(new FileOutputStream(target));
							try {
								byte[] bytes = new byte[16384];
								int read = 0;
								// Copies in 16 KB chunks until read returns -1 at end of file.
								while((read = fis.read(bytes))>0) {
									os.write(bytes, 0, read);
								}
							} finally {
								os.close();
							}
						} finally {
							fis.close();
						}
					}
					postMirroringTaks(context, imageNames, false);
				}
			} else {
				ApplicationClient client = (ApplicationClient) context.getNode();
				String sessionUid = String.valueOf(context.getUID());
				// The gz parameter carries isProcessed. doPost compresses the body only when it
				// reads "false", which matches the local branch above.
				String url = IMAGE_UPLOAD_PATH+"/?"+"sessionuid"+"="+sessionUid+"&"+"imageuid"+"="+imageUID+"&"+ImageUploadServlet.PARAM_GZIPPED+"="+ isProcessed;

				InputStream is = new FileInputStream(file);
				try {
					client.perfomHttpPost(url, is, (int)file.length(), null, 0);
				} finally {
					is.close();
				}

			}
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	/**
	 * Attributes are stored as a one-element ArrayList of ImageAttributes, serialized through
	 * ObjectToolsZip.
	 */
	public static void uploadImageAttributes(NoahContext context, long imageUID, ImageModel imageModel,  File file) throws NoahException {
		try {
			if(context.isServerSide()) {
				PtsMedicalImageFiles imageNames = PtsMedicalImageFiles.getImageFileNames(context, imageUID);
				if(!imageNames.isExternal()) {
					File targetFile = imageNames.getAttributesFileOnUID();
					FileTools.ensurePathToFileExists(targetFile);
					ArrayList<ImageAttributes> imageAttributes = new ArrayList<ImageAttributes>();
					imageAttributes.add(imageModel.getAttributes());
					FileOutputStream fos = new FileOutputStream(targetFile);
					try {
						ObjectToolsZip.objectToStream(imageAttributes, fos, false);
					} finally {
						fos.close();
					}
					postMirroringTaks(context, imageNames, true);
				}
			} else {
				ApplicationClient client = (ApplicationClient) context.getNode();
				String sessionUid = String.valueOf(context.getUID());
				String url = IMAGE_UPLOAD_PATH+"/?"+"sessionuid"+"="+sessionUid+"&"+"imageuid"+"="+imageUID+"&"+ImageUploadServlet.PARAM_ATTRIBUTES+"="+ true;

				ArrayList<ImageAttributes> imageAttributes = new ArrayList<ImageAttributes>();
				imageAttributes.add(imageModel.getAttributes());
				// On the client the given file is only a scratch buffer for the serialized
				// attributes, so the POST can send a known length.
				FileOutputStream fos = new FileOutputStream(file);
				try {
					ObjectToolsZip.objectToStream(imageAttributes, fos, false);
				} finally {
					fos.close();
				}
				InputStream is = new FileInputStream(file);
				try {
					client.perfomHttpPost(url, is, (int)file.length(), null, 0);
				} finally {
					is.close();
				}
				// now cache
				File[] targetFiles = ImageStreamServlet.getCacheFiles(EntitiesSetup.getPtsBase(context).getUID(), imageUID, 1f);
				fos = new FileOutputStream(targetFiles[1]);
				try {
					ObjectToolsZip.objectToStream(imageAttributes, fos, false);
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	/**
	 * GET requests are handled exactly like POST.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			// The session context comes from the user resolved by ImageDownloadServlet, so file
			// locations are looked up under that user's session.
			NoahContext context = ImageDownloadServlet.getUser(req).getSessionContext();
			String uidStr = req.getParameter("imageuid");
			// A request without imageuid writes nothing and gets an empty response.
			if(uidStr!=null) {
				long uid = Long.valueOf(uidStr);
				PtsMedicalImageFiles imageNames = PtsMedicalImageFiles.getImageFileNames(context, uid);
				InputStream sis = null;
				OutputStream os = null;
				try {
					// The presence of the attr parameter, whatever its value, selects the
					// attributes branch.
					if(req.getParameter(PARAM_ATTRIBUTES)==null) {
						File target = imageNames.getImageFileOnUID();
						FileTools.ensurePathToFileExists(target);
						sis = req.getInputStream();
						os = new FileOutputStream(target);
						// a body that was not sent gzipped is compressed here
						boolean gzipped = req.getParameter(ImageUploadServlet.PARAM_GZIPPED).equals("false");
						if(gzipped) {
							os = new GZIPOutputStream(os, 65536);
						}
						ServletContext sctx = req.getSession().getServletContext();
						// The copy buffer size is read from the servlet context attribute
						// jfx_requestbuffersize.
						int bufferSize = (Integer)sctx.getAttribute("jfx_requestbuffersize");
						byte[] bytes = new byte[bufferSize];
						int read = 0;
						while((read = sis.read(bytes))>0) {
							os.write(bytes, 0, read);
						}
						os.close();
						postMirroringTaks(context, imageNames, false);
					} else {
						// Attribute bodies are written byte for byte, because the client already
						// serialized them with ObjectToolsZip.
						File target = imageNames.getAttributesFileOnUID();
						FileTools.ensurePathToFileExists(target);
						sis = req.getInputStream();
						os = new FileOutputStream(target);
						ServletContext sctx = req.getSession().getServletContext();
						int bufferSize = (Integer)sctx.getAttribute("jfx_requestbuffersize");
						byte[] bytes = new byte[bufferSize];
						int read = 0;
						while((read = sis.read(bytes))>0) {
							os.write(bytes, 0, read);
						}
						os.close();
						postMirroringTaks(context, imageNames, true);
					}
				} finally {
					if(os!=null) os.close();
					if(sis!=null) sis.close();
				}
				// Replies with the two-character body OK once the file has been written.
				resp.setContentLength("OK".length());
				resp.setContentType("text/plain");
				resp.getWriter().write("OK");
			}
		} catch (Exception e) {
			// Any failure, including a missing gz parameter or a malformed imageuid, reaches the
			// container as a ServletException.
			throw new ServletException(e);
		}
	}

}
