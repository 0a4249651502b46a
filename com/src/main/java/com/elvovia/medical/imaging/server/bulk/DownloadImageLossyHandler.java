/*
 * Reads a lossy bulk download response, saves each decoded image into the client cache for the
 * requested compression factor, and places it in the viewer's series. After a 4-byte image count,
 * the rest of the stream is one gzip-compressed object stream. That stream carries, for each
 * image, an int frame count followed by that many ImageModel objects. imageUIDs and imageIndexes
 * are read in step, by record position, and no attributes are sent on this path.
 */
package com.elvovia.medical.imaging.server.bulk;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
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

final class DownloadImageLossyHandler implements ApplicationClient.HttpResponseHandler {

	long entityBaseUID;
	long[] imageUIDs;
	ArrayList<Integer> imageIndexes;
	float compressionFactor;
	JImageView view;
	ProgressReporter progressReporter;
	int totalImages;

	public DownloadImageLossyHandler(long entityBaseUID, int totalImages, long[] imageUIDs, ArrayList<Integer> imageIndexes, float compressionFactor, JImageView view, ProgressReporter progressReporter) {
		super();
		this.entityBaseUID = entityBaseUID;
		this.imageUIDs = imageUIDs;
		this.imageIndexes = imageIndexes;
		this.compressionFactor = compressionFactor;
		this.view = view;
		this.progressReporter = progressReporter;
		this.totalImages = totalImages;

	}

	@Override
	public Object handle(NoahContext context, InputStream is) throws NoahException {
		try {
			int total = 0;
			byte[] bytes =  new byte[4];
			ImageStreamServlet.readFully(is, bytes);

			total = MathTools.bytesToInt(bytes);

			// A single ObjectInputStream spans all records, so records must be read in the order
			// the server wrote them.
			ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(is, 65536));
			ois.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);

			ImageSeries series = null;

			if(view!=null) {
				series = view.getSeries();
			}

			try {
				ImageCachingThread.getInstance(context);

				for (int i=0; i<total;i++) {
					if(progressReporter!=null && progressReporter.cancelRequested()) {
						throw new NoahException("Image Download Cancelled");
					}

					long imageItem = this.imageUIDs[i];
					// Entries equal to Long.MAX_VALUE consume nothing from the object stream, but
					// they still count toward progress.
					if(imageItem!=Long.MAX_VALUE) {
						if(view!=null) view.reportStatusMessage((i+1)+"/"+total);
						Object[] frames = handleImage(context, imageItem, ois);
						ArrayList<ImageAttributes> ias = (ArrayList<ImageAttributes>) frames[0];
						ArrayList<ImageModel> list = (ArrayList<ImageModel>) frames[1];

						if(view!=null) {

							// Multi-frame images are registered only through addMultiFrame. A
							// single frame is set at its index in the series.
							if(list.size()>1) {
								series.addMultiFrame(list);
							} else {
								ImageModel img = list.get(0);
								int index = this.imageIndexes.get(i).intValue();
								series.setImageAt(index, img);
							}
						}
					}

					if(progressReporter!=null) {
						progressReporter.reportPercentCompleteDelta(100f/totalImages);
						progressReporter.reportCounterDelta(1);
						if(progressReporter.cancelRequested()) {
							return null;
						}
					}
				}
			} finally {
				// Clears the i/total status message however the loop ends.
				if(view!=null) view.reportStatusMessage(null);
			}
		} catch (Exception e) {
			context.handleException(e);
		}
		return null;
	}

	/**
	 * The attributes element of the returned pair is always null here, so save writes no
	 * attributes file.
	 */
	public Object[] handleImage(NoahContext context, long imageUID, ObjectInputStream ois) throws NoahException {
		ArrayList<ImageModel> list = null;
		try {
			ArrayList<ImageAttributes> ias = null;
			File[] targets = ImageStreamServlet.getCacheFiles(this.entityBaseUID, imageUID, compressionFactor);

			FileTools.ensurePathToFileExists(targets[0]);

			// image
			int imageCount = ois.readInt();
			list = new ArrayList<ImageModel>(imageCount);
			for (int i=0; i<imageCount; i++) {
				ImageModel imageModel = (ImageModel) ois.readObject();
				list.add(imageModel);
			}
			// save runs before the size report, so targets[0].length() measures the file save just
			// wrote.
			save(context, entityBaseUID, imageUID, compressionFactor, ias, list);

			Object[] payload = new Object[]{ias, list};
			if(progressReporter!=null) progressReporter.reportDataSizeDelta(targets[0].length());
			return payload;
		} catch (Exception e) {
			throw NoahException.toNoahException(e);
		}
	}


	/**
	 * Serializes the frame list to the image cache file before each model is told about its cache
	 * files and releases its buffer. Disposing first would leave nothing to write. Errors are only
	 * logged, so a failed save does not stop the download.
	 */
	protected void save(NoahContext context, long entityUID, long imageUID, float factor,
			ArrayList<ImageAttributes> ias, ArrayList<ImageModel> list) {
		File[] files = ImageStreamServlet.getCacheFiles(entityUID, imageUID, factor);
		try {
			File f = files[0]; // image cache file
			File f1 = files[1]; // attributes cache file
			int frameSize = list.size();
			FileTools.ensurePathToFileExists(f);
			if(ias!=null) ObjectTools.objectToStream(ias, new BufferedOutputStream(new FileOutputStream(f1)));
			ObjectTools.objectToStream(list, new BufferedOutputStream(new FileOutputStream(f), 65536));
			for (int i1 = 0; i1 < frameSize; i1++) {
				DicomImageModel di = (DicomImageModel) list.get(i1);
				di.setCachedFiles(files);
				di.disposeBuffer(true);
			}
		} catch (Exception e) {
			context.logException(e);
		}
	}

}
