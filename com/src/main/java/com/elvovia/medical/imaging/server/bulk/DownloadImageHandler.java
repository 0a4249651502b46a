/*
 * Reads a bulk image download response on the client. It caches each image's attribute and image
 * bytes on disk, then imports the image from the cache and places it in the viewer's series. The
 * stream starts with a 4-byte image count. Each record has a 4-byte attribute length, the
 * attribute bytes, a 4-byte image length and the gzip-compressed image bytes. imageUIDs and
 * imageIndexes are read in step, by record position.
 */
package com.elvovia.medical.imaging.server.bulk;

import com.elvovia.medical.imaging.importers.DicomImageImporter;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.stream.LimitedInputStream;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.ObjectToolsZip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

final class DownloadImageHandler implements ApplicationClient.HttpResponseHandler {

	/**
	 * Used to look up the cache files for each image.
	 */
	long entityBaseUID;
	long[] imageUIDs;
	ArrayList<Integer> imageIndexes;
	JImageView view;
	ProgressReporter progressReporter;
	byte[] transferBuffer;
	int totalImages;

	public DownloadImageHandler(long entityBaseUID, int totalImages, long[] imageUIDs, ArrayList<Integer> imageIndexes, JImageView view, ProgressReporter progressReporter) {
		super();
		this.entityBaseUID = entityBaseUID;
		this.imageUIDs = imageUIDs;
		this.imageIndexes = imageIndexes;
		this.view = view;
		this.progressReporter = progressReporter;
		// One 16 KB buffer is shared by every copy loop in this handler.
		this.transferBuffer = new byte[16384];
		this.totalImages = totalImages;

	}

	@Override
	public Object handle(NoahContext context, InputStream is) throws NoahException {
		ArrayList<ImageModel> list = null;
		try {
			byte[] bytes = new byte[4];
			ImageStreamServlet.readFully(is, bytes);
			int total = MathTools.bytesToInt(bytes);

			ImageSeries series = null;
			if(this.view!=null) {
				series = view.getSeries();
				// If the view's series is missing or disposed, the handler stops before reading
				// any record.
				if(series==null || series.isDisposed()) return null;
			}

			try {
				DicomImageImporter importer = new DicomImageImporter(context);
				for (int i=0; i<total;i++) {
					if(progressReporter!=null) {
						if(progressReporter.cancelRequested()) {
							throw new NoahException("Image Download Cancelled");
						}
					}
					long imageItem = this.imageUIDs[i];
					// Entries equal to Long.MAX_VALUE are skipped without reading any bytes from
					// the stream, but they still count toward progress.
					if(imageItem!=Long.MAX_VALUE) {
						Object[] frames = handleImage(context, imageItem, is, bytes, importer, progressReporter);
						ArrayList<ImageAttributes> ias = (ArrayList<ImageAttributes>) frames[0];
						list = (ArrayList<ImageModel>) frames[1];

						for (ImageModel imageModel : list) {
							imageModel.setImageEntityUID(imageItem);
						}

						ImageModel img = list.get(0);

						// Attributes are attached only to the first model of a multi-frame image.
						if(ias!=null) {
							img.setAttributes(ias.get(0));
						}

						int index = this.imageIndexes.get(i).intValue();

						if(this.view!=null) {
							if(series.isDisposed()) {
								return null;
							}
							// The first frame goes to its slot in the series. Multi-frame lists
							// are also registered as a whole through addMultiFrame.
							series.setImageAt(index, img);
							if(list.size()>1) {
								series.addMultiFrame(list);
							}
						}
					}
					if(progressReporter!=null) {
						// Each record adds 100/totalImages percent; for example, 40 images add
						// 2.5% each.
						progressReporter.reportPercentCompleteDelta(100f/totalImages);
						progressReporter.reportCounterDelta(1);
						if(progressReporter.cancelRequested()) {
							return list;
						}
					}
				}
			} catch (Exception e) {
				// With a reporter, a failure or cancellation is shown through it and the handler
				// returns null. Without a reporter, the exception goes to context.handleException.
				list = null;
				if(progressReporter!=null) {
					String msg = NoahException.toNoahException(e).getMessage();
					progressReporter.reportFailed(msg);
				} else {
					throw e;
				}
			}
		} catch (Exception e) {
			context.handleException(e);
		}
		return list;
	}

	/**
	 * Reads one record. Both parts are written to the cache files for factor 1f before anything is
	 * decoded, and the result is returned as {attributes list or null, imported frame list}.
	 */
	public Object[] handleImage(NoahContext context, long imageUID, InputStream is, byte[] bytes, DicomImageImporter importer, ProgressReporter reporter) throws NoahException {
		ArrayList<ImageModel> list = null;
		try {
			ArrayList<ImageAttributes> ias = null;
			File[] targets = ImageStreamServlet.getCacheFiles(entityBaseUID, imageUID, 1f);

			FileTools.ensurePathToFileExists(targets[0]);

			// attributes
			ImageStreamServlet.readFully(is, bytes);
			int attsize = MathTools.bytesToInt(bytes);
			// A zero attribute length means no attribute bytes follow and no attributes file is
			// written.
			if(attsize>0) {
				InputStream lis = new LimitedInputStream(is, attsize);
				FileOutputStream fos = new FileOutputStream(targets[1]);
				try {
					int read = 0;
					while((read = lis.read(transferBuffer))>0) {
						fos.write(transferBuffer,0,read);
					}
				} finally {
					fos.close();
				}
			}

			// image
			ImageStreamServlet.readFully(is, bytes);
			int imsize = MathTools.bytesToInt(bytes);

			// LimitedInputStream stops reading after imsize bytes, so the next record's length
			// prefix stays unread in the shared stream.
			InputStream lis = new LimitedInputStream(is, imsize);
			FileOutputStream fos = new FileOutputStream(targets[0]);
			try {
				int read = 0;
				while((read = lis.read(transferBuffer))>0) {
					fos.write(transferBuffer,0,read);
				}
			} finally {
				fos.close();
			}

			// Attributes are read whenever the cache file exists, which includes a file written
			// earlier for this image. The class filter limits which classes may be deserialized.
			if(targets[1].exists()) {
				FileInputStream fis = new FileInputStream(targets[1]);
				try {
					ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(fis),8192));
					ois.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
					ias = (ArrayList<ImageAttributes>) ois.readObject();
					ois.close();
				} finally {
					fis.close();
				}
			}

			FileInputStream fis = new FileInputStream(targets[0]);
			try {
				// The image is imported from the cached gzip file rather than from the network
				// stream.
				list = importer.importImage(context, new GZIPInputStream(fis, 65536), targets, null);
			} finally {
				fis.close();
			}

			Object[] payload = new Object[]{ias, list};
			if(progressReporter!=null) progressReporter.reportDataSizeDelta(targets[0].length());
			return payload;
		} catch (Exception e) {
			throw NoahException.toNoahException(e);
		}
	}


}
