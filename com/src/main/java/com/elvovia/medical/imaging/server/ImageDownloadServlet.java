/*
 * Moves a stored medical image and its attribute file to a caller, either as temp-file copies on
 * the server side or through an HTTP GET answered by doGet. The response holds a 4-byte attribute
 * length, the attribute bytes, one marker byte, then image data. The marker is 'Q' for the stored
 * file bytes, 'L' for a gzipped object stream of lossy-compressed per-frame DicomImageModel
 * objects, and 'E' when no image stream exists. DownloadImageFileHandler saves the bytes after the
 * marker to a temp file, while DownloadImageHandler decodes them into image models.
 */
package com.elvovia.medical.imaging.server;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.importers.DicomImageImporter;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.ObjectToolsZip;
import com.elvovia.noah.server.services.http.HttpService;
import com.elvovia.noah.server.services.security.UserProfile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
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

public class ImageDownloadServlet extends HttpServlet {

	private static final long serialVersionUID = -5604736547914181613L;

	public static String IMAGE_DOWNLOAD_PATH = "/getimages";

	public static final String PARAM_SESSION_UID = "sessionuid";
	public static final String PARAM_IMAGE_UID = "imageuid";
	public static final String PARAM_SERIES_UID = "seriesuid";
	public static final String PARAM_COMPRESSION = "compression";
	public static final String PARAM_CREATE_THUMBNAIL = "createthumb";

	
	/**
	 * Long.valueOf throws when the session uid parameter is missing or not a number; the user is
	 * then looked up through the HttpService kept in the servlet context.
	 */
	protected static UserProfile getUser(final HttpServletRequest req)
			throws NoahException {
		final long sessionuid = Long.valueOf(req.getParameter(PARAM_SESSION_UID));

		final HttpService ws = (HttpService) req.getSession()
				.getServletContext().getAttribute("jfx_httpservice");

		return ws.getServer().getSecurityService()
				.getOnlineUser(sessionuid);
	}

	/**
	 * Returns the attribute entry and the image file; either entry is null when its source is
	 * missing. Server side, entry 0 is a File; client side, it is the decoded attribute list. On
	 * failure, ctx.handleException receives the exception and whatever obj holds then is returned,
	 * possibly null.
	 */
	public static Object[] downloadImageFile(final NoahContext ctx, final long imageUID,
			final float imgCompressionFactor, final ProgressReporter dialog) throws NoahException {
		Object[] obj = null;
		try {
			if (ctx.isServerSide()) {
				final PtsMedicalImageFiles imgf = PtsMedicalImageFiles
						.getImageFileNames(ctx, imageUID);
				obj = new Object[2];
				File tmpf = new File(FileTools.getTempFileName());
				if (imgf.getAttributesFileOnUID().exists()) {
					FileTools.copyFile(imgf.getAttributesFileOnUID(), tmpf);
					obj[0] = tmpf;
				} else {
					obj[0] = null;
				}

				tmpf = new File(FileTools.getTempFileName());
				if (imgf.getImageFileOnUID().exists()) {
					// External files are gzipped into a new temp file; the temp name made just
					// above is left unused and deleted.
					if (imgf.isExternal()) {
						File outf = new File(FileTools.getTempFileName());
						GZIPOutputStream gos = new GZIPOutputStream(
								new FileOutputStream(outf));
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(imgf.getImageFileOnUID());
							byte[] buf = new byte[1024 * 16];
							int read;
							while ((read = fis.read(buf)) > 0) {
								gos.write(buf, 0, read);
							}
							gos.finish();
						} finally {
							if (fis != null) {
								fis.close();
							}
							gos.close();
						}
						tmpf.delete();
						obj[1] = outf;
					} else {
						FileTools.copyFile(imgf.getImageFileOnUID(), tmpf);
						obj[1] = tmpf;
					}
				} else {
					obj[1] = null;
				}
			} else {
				final ApplicationClient node = (ApplicationClient) ctx
						.getNode();
				final String uidstr = String.valueOf(ctx.getUID());
				final StringBuilder sb = new StringBuilder();
				sb.append(IMAGE_DOWNLOAD_PATH).append("?");
				sb.append(PARAM_SESSION_UID).append("=").append(uidstr)
						.append("&");
				sb.append(PARAM_IMAGE_UID).append("=").append(imageUID)
						.append("&");
				// Only session, image uid and compression are sent, which is all doGetSeriesImages
				// reads.
				sb.append(PARAM_COMPRESSION).append("=").append(
						imgCompressionFactor);
				obj = (Object[]) node.perfomHttpGet(sb.toString(),
						new DownloadImageFileHandler(ctx, dialog), 0);
			}
		} catch (Exception ex) {
			ctx.handleException(ex);
		}
		return obj;
	}

	static final class DownloadImageFileHandler implements ApplicationClient.HttpResponseHandler {

		public DownloadImageFileHandler(NoahContext ctx,
				ProgressReporter dialog) {
		}

		/**
		 * Reads the 4-byte length (decoded by MathTools.bytesToInt) and exactly that many
		 * attribute bytes, then skips the marker. Everything after the marker is copied unchanged,
		 * so for 'L' the temp file holds the gzipped object stream.
		 */
		public Object handle(final NoahContext ctx, final InputStream is)
				throws NoahException {
			Object obj = null;
			try {
				ArrayList<Object> attrl = null;
				int read;
				byte[] intva = new byte[4];
				is.read(intva);
				final int attrlSize = MathTools.bytesToInt(intva);
				if (attrlSize > 0) {
					final byte[] attrb = new byte[attrlSize];
					new DataInputStream(is).readFully(attrb);
					attrl = (ArrayList<Object>) ObjectToolsZip.bufferToObject(attrb);
				}
				// skip the image format marker
				is.read();

				final File tdir = new File(EntitiesSetup.HOME_FOLDER,
						"transfer");
				FileTools.ensureFolderExists(tdir);
				final File tmpf = File.createTempFile("img_", null, tdir);
				final OutputStream fos = new FileOutputStream(tmpf);
				try {
					final byte buf[] = new byte[1024 * 16];
					while ((read = is.read(buf)) > 0) {
						fos.write(buf, 0, read);
					}
				} finally {
					fos.close();
				}
				obj = new Object[] { attrl, tmpf };

			} catch (Exception ex) {
				throw NoahException.toNoahException(ex);
			}
			return obj;
		}

	}

	/**
	 * Unlike DownloadImageFileHandler, decodes the image part in memory after the marker. For 'Q',
	 * the gunzipped stream goes to DicomImageImporter. For 'L', a frame count is followed by that
	 * many serialized models.
	 */
	static final class DownloadImageHandler implements ApplicationClient.HttpResponseHandler {

		private final NoahContext ctx;

		private final ProgressReporter dialog;

		public DownloadImageHandler(NoahContext ctx, ProgressReporter dialog) {
			super();
			this.ctx = ctx;
			this.dialog = dialog;
		}

		public Object handle(NoahContext ctx, InputStream is)
				throws NoahException {
			Object obj = null;
			try {
				ArrayList<Object> attrl = null;
				ArrayList<ImageModel> img = null;
				byte[] intva = new byte[4];
				is.read(intva);
				int attrlSize = MathTools.bytesToInt(intva);
				if (attrlSize > 0) {
					byte[] attrb = new byte[attrlSize];
					new DataInputStream(is).readFully(attrb);
					attrl = (ArrayList<Object>) ObjectToolsZip.bufferToObject(attrb);
				}
				int imginfo = is.read();

				GZIPInputStream gis = new GZIPInputStream(is);
				if (imginfo == 'Q') {
					img = new DicomImageImporter(this.ctx).importImage(this.ctx, gis,
							dialog);
				} else if (imginfo == 'L') {
					final ObjectInputStream ois = new ObjectInputStream(gis);
					// Deserialization is limited to the classes ObjectToolsZip.CLASS_FILTER
					// admits.
					ois.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
					final int sz = ois.readInt();
					img = new ArrayList<ImageModel>(sz);
					for (int i = 0; i < sz; i++) {
						img.add((ImageModel) ois.readObject());
					}
				} else {
					img = new ArrayList<ImageModel>();
				}
				obj = new Object[] { attrl, img };
			} catch (Exception ex) {
				throw NoahException.toNoahException(ex);
			}
			return obj;
		}

	}

	/**
	 * A missing, empty or unparseable value gives 1.0, which means the stored file is sent without
	 * lossy recompression; "0.5" gives 0.5.
	 */
	protected float getCompressionFactor(final HttpServletRequest req) {
		String sval = req.getParameter(PARAM_COMPRESSION);
		if ((sval == null) || sval.equals("")) {
			return 1.0f;
		}
		try {
			return Float.parseFloat(sval);
		} catch (Exception ex) {
			return 1.0f;
		}
	}

	@Override
	protected void doGet(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		// This one buffer, sized by a servlet-context attribute, is reused for every stream copy
		// in the request.
		final byte buf[] = new byte[((Integer) req.getSession().getServletContext().getAttribute("jfx_responsebuffersize")).intValue()];
		try {
			final NoahContext ctx = getUser(req).getSessionContext();
			// A request without an image uid gets an empty response.
			if (req.getParameter(PARAM_IMAGE_UID) != null) {
				doGetSeriesImages(ctx, req, resp, buf);
			}
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	protected void doGetSeriesImages(final NoahContext ctx, final HttpServletRequest req, final ServletResponse resp, final byte[] buf)
			throws NoahException, IOException {
		final HttpService ws = (HttpService) req.getSession()
				.getServletContext().getAttribute("jfx_httpservice");

		final PtsMedicalImageFiles imgf = PtsMedicalImageFiles
				.getImageFileNames(ctx, Long.valueOf(req
						.getParameter(PARAM_IMAGE_UID)));

		final float cval = getCompressionFactor(req);

		// External files always go out gzipped; stored files are recompressed only when a factor
		// other than 1 is asked for.
		boolean compressed;
		if (imgf.isExternal()) {
			compressed = true;
		} else {
			compressed = (cval != 1.0f);
		}

		int imagelen = 0;
		int attrlen = 0;

		final File imgfname = imgf.getImageFileOnUID();
		// When the UID-named image file is missing, its length is taken from the image-number
		// file; each length stays 0 when its file is absent.
		if (!imgfname.exists()) {
			final File img2 = imgf.getImageFileOnImageNo();
			if (img2.exists()) {
				imagelen = (int) img2.length();
			}
		} else {
			imagelen = (int) imgf.getImageFileOnUID().length();
		}

		final File attrfname = imgf.getAttributesFileOnUID();
		if (attrfname.exists()) {
			attrlen = (int) attrfname.length();
		}

		// Length is known only when bytes go out verbatim: 4 length bytes, attributes, 1 marker
		// and the image, e.g. 2000 + 500000 + 5 = 502005.
		if (!compressed) {
			resp.setContentLength(imagelen + attrlen + 4 + 1);
		}
		resp.setContentType("application/octet-stream");
		OutputStream os = resp.getOutputStream();
		final byte[] intva = new byte[4];
		// An attribute length of 0 tells the client that no attribute bytes follow.
		MathTools.intToBytes(attrlen, intva);
		os.write(intva);
		if (attrlen > 0) {
			// the attributes file is gzipped already: it goes out as it is
			final FileInputStream fis = new FileInputStream(attrfname);
			try {
				int read;
				while ((read = fis.read(buf)) > 0) {
					os.write(buf, 0, read);
				}
			} finally {
				fis.close();
			}
		}

		final FileInputStream fis = imgf.getImageFileInputStream();
		if (fis != null) {
		try {
			if (cval == 1) {
				os.write('Q');
				if (compressed) {
					// The marker is written before wrapping, so the client reads it uncompressed.
					os = new GZIPOutputStream(os);
				}
				int read;
				while ((read = fis.read(buf)) > 0) {
					os.write(buf, 0, read);
				}
			} else {
				os.write('L');
				// Non-external files are read through GZIPInputStream before DICOM parsing. The
				// frame count, from NumberOfFrames and defaulting to 1, is written first. Each
				// frame model is then lossy-compressed, written, flushed and disposed before the
				// next is built.
				os = new GZIPOutputStream(os);
				InputStream is = fis;
				if (!imgf.isExternal()) {
					is = new GZIPInputStream(is, 65536);
				}
				final DicomInputStream din = new DicomInputStream(
						new BufferedInputStream(is, 65536));
				final DicomObject dcm = din.readDicomObject();
				final ObjectOutputStream oos = new ObjectOutputStream(os);
				final int sz = dcm.getInt(Tag.NumberOfFrames, 1);
				oos.writeInt(sz);
				DicomImageModel dimg;
				for (int i = 0; i < sz; i++) {
					dimg = new DicomImageModel(dcm, din.getTransferSyntax(), i);
					dimg.compressLossy(cval, false);
					oos.writeObject(dimg);
					oos.flush();
					dimg.dispose();
				}
				oos.flush();
			}
		} finally {
			fis.close();
		}
		} else {
			// Missing image data still ends with a marker byte, so the client always finds one
			// after the attributes.
			os.write('E');
		}
		// When os is a GZIPOutputStream, close also writes the gzip trailer the client needs.
		os.flush();
		os.close();

	}

}
