/*
 * Reads a server response of serialized thumbnail frames and builds a map of image series keyed by
 * series instance UID, leaving out frames whose Modality is PR. Each frame is read into a reusable
 * buffer, gunzipped and deserialized through a class filter into an image model, which becomes the
 * thumbnail of a new ImageSeries. The same live map is passed to the patient view after each
 * insertion, so the view sees it grow. After the last frame the view's hanging protocol is enabled
 * and the map is returned; any failure is rethrown as a NoahException.
 */
package com.elvovia.medical.imaging.server.bulk;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.JPatientView;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.ObjectToolsZip;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

final class DownloadThumbnailHandler implements ApplicationClient.HttpResponseHandler {

	NoahContext ctx;
	/**
	 * Passed back to the view with every thumbnail update.
	 */
	long examUID;
	JPatientView view;
	/**
	 * Scratch buffer for one compressed frame; handle only ever grows it and readFully fills it
	 * from index zero, so frames are decoded one at a time.
	 */
	byte[] imageBuffer;

	public DownloadThumbnailHandler(NoahContext ctx, long baseUID, JPatientView view) {
		imageBuffer = new byte[16536];
		this.ctx = ctx;
		this.examUID = baseUID;
		this.view = view;
		imageBuffer = new byte[16536];
	}

	/**
	 * Loops because read may return fewer bytes than asked, filling imageBuffer[0..length); for
	 * example with length 100 and only 60 bytes left, the next read returns -1 and EOFException is
	 * thrown.
	 */
	protected void readFully(InputStream stream, int length) throws IOException {
		int off = 0;
		while (off < length) {
			int len = stream.read(imageBuffer, off, length - off);
			if (len < 0)
				throw new EOFException();
			off += len;
		}
	}

	@Override
	public Object handle(NoahContext ctx, InputStream is) throws NoahException {
		try {
			// stream layout: frame count, then per frame a size followed by the gzipped serialized model
			byte[] b4 = new byte[4];
			ImageStreamServlet.readFully(is, b4);
			int frameCount = MathTools.bytesToInt(b4);
			// LinkedHashMap keeps series in arrival order; the synchronized wrapper guards the map
			// that is shared with the view while it is still being filled.
			Map<String, ImageSeries> seriesList = Collections.synchronizedMap(new LinkedHashMap<String, ImageSeries>(frameCount));
			for (int i = 0; i < frameCount; i++) {
				ImageStreamServlet.readFully(is, b4);
				int frameSize = MathTools.bytesToInt(b4);
				// A zero size carries no model, so the loop moves on without reading more bytes.
				if (frameSize != 0) {
					// For example a 20000-byte frame replaces the 16536-byte buffer, and later
					// smaller frames reuse the larger one.
					if (frameSize > imageBuffer.length)
						imageBuffer = new byte[frameSize];
					readFully(is, frameSize);
					ObjectInputStream oi = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(imageBuffer, 0,
							frameSize), 8 * 1024));
					oi.setObjectInputFilter(ObjectToolsZip.CLASS_FILTER);
					ImageModel frame = (ImageModel) oi.readObject();
					DicomObject dobj = ((DicomImageModel) frame).getImageDefinition();
					// Frames whose Modality is PR are dropped and never reach the map or the view.
					if (!dobj.getString(Tag.Modality).equals("PR")) {
						ImageSeries imageSeries = new ImageSeries(ctx, dobj);
						imageSeries.setThumbnail(frame);
						// A repeated series UID replaces the earlier series but keeps its original
						// position in the map's order.
						seriesList.put(((DicomImageModel) frame).getImageDefinition().getString(Tag.SeriesInstanceUID), imageSeries);
						if (view != null) {
							view.updateThumbnails(examUID, seriesList);
						}
					}
				}
			}
			if (view != null) {
				view.enableHangingProrocol();
			}
			return seriesList;
		} catch (Exception e) {
			throw NoahException.toNoahException(e);
		}
	}
}
