/*
 * Downloads part of an image series on a Swing background thread by calling
 * ImageStreamServlet.downloadImages with its stored arguments, passing itself as the progress
 * reporter. Every report method forwards to the wrapped reporter, and cancellation combines two
 * sources: the wrapped reporter's request or this worker's own cancelled flag. When refresh on
 * completion is set and a view exists, the view's model is refreshed on the event thread once the
 * download call returns.
 */
package com.elvovia.medical.imaging.view.load;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.imaging.server.bulk.ImageStreamServlet;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class ImageLoader extends SwingWorker<Object, Object> implements ProgressReporter {
	NoahContext ctx;
	long seriesUID;
	long[] imageUIDs;
	PtsMedicalImageFiles[] imageFiles;
	int[] imageIndexes;
	int partitionCount;
	int partition;
	int downloadList;
	float compressionFactor;
	JImageView view;
	ProgressReporter progressReporter;
	boolean refreshOnCompletion;

	public ImageLoader(NoahContext ctx, long seriesUID, long[] imageUIDs,
				   PtsMedicalImageFiles[] imageFiles, int[] imageIndexes,
				   int partitionCount, int partition, int downloadList,
				   float compressionFactor, JImageView view, ProgressReporter progressReporter) {
	    this.ctx = ctx;
	    this.seriesUID = seriesUID;
	    this.imageUIDs = imageUIDs;
	    this.imageFiles = imageFiles;
	    this.imageIndexes = imageIndexes;
	    this.partitionCount = partitionCount;
	    this.partition = partition;
	    this.downloadList = downloadList;
	    this.compressionFactor = compressionFactor;
	    this.view = view;
	    this.progressReporter = progressReporter;
	}

	/**
	 * Runs off the event thread; the refresh is posted with invokeLater because Swing components
	 * must be touched on the event dispatch thread.
	 */
	protected Object doInBackground() throws Exception {
	    ImageStreamServlet.downloadImages(ctx, seriesUID, imageUIDs, imageFiles,
				    imageIndexes, partitionCount, partition, downloadList, compressionFactor,
				    this, view, null, false);

	    // The flag is read only after the download returns, so setRefreshOnCompletion can still
	    // take effect while the worker runs; by default it is false and nothing is refreshed.
	    if (refreshOnCompletion && view != null) {
		    SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				    view.refreshModel(true);
			    }
		    });
	    }
	    return null;
	}

	/**
	 * Forwards the cancel to the wrapped reporter, then cancels this worker with cancel(true), so
	 * the background thread is interrupted too.
	 */
	public void reportCancel() {
	    progressReporter.reportCancel();
	    cancel(true);
	}

	/**
	 * For example, a user cancel in the wrapped reporter returns true at once; if that reports
	 * false, an earlier cancel(true) on this worker still yields true through isCancelled.
	 */
	public boolean cancelRequested() {
	    boolean cancelRequested = progressReporter.cancelRequested();
	    if (cancelRequested == false) {
		    // Also honour a cancellation of this worker itself.
		    cancelRequested = this.isCancelled();
	    }
	    return cancelRequested;
	}

	public void reportClose() {
	    progressReporter.reportClose();
	}

	public void reportOpen() {
	    progressReporter.reportOpen();
	}

	public void reportPercentComplete(float percent) {
	    progressReporter.reportPercentComplete(percent);
	}

	public void reportPercentCompleteDelta(float percentDelta) {
	    progressReporter.reportPercentCompleteDelta(percentDelta);
	}

	public void reportStatusMessage(String statusMessage) {
	    progressReporter.reportStatusMessage(statusMessage);
	}

	public void reportSubProgressMessage(String progressMessage) {
	    progressReporter.reportSubProgressMessage(progressMessage);
	}

	public void reportTitle(String title) {
	    progressReporter.reportTitle(title);
	}

	public void reportCounter(int numCompleted) {
	    progressReporter.reportCounter(numCompleted);
	}

	public void reportCounterDelta(int increment) {
	    progressReporter.reportCounterDelta(increment);
	}

	public void reportCounterMax(int numTotal) {
	    progressReporter.reportCounterMax(numTotal);
	}

	public void setRefreshOnCompletion(boolean val) {
	    refreshOnCompletion = val;
	}

	public void reportDataSize(long numCompleted) {
	    progressReporter.reportDataSize(numCompleted);
	}

	public void reportDataSizeDelta(long increment) {
	    progressReporter.reportDataSizeDelta(increment);
	}

	public void reportSubCounter(int numCompleted) {
	    progressReporter.reportSubCounter(numCompleted);
	}

	public void reportSubCounterDelta(int increment) {
	    progressReporter.reportSubCounterDelta(increment);
	}

	public void reportFailed(String message) {
	    progressReporter.reportFailed(message);
	}

	public void reportSubCounterMax(int numTotal) {
	    progressReporter.reportSubCounterMax(numTotal);
	}

	public void reportSubCounterMaxDelta(int increment) {
	    progressReporter.reportSubCounterMaxDelta(increment);
	}

	public boolean hasFailed() {
	    return progressReporter.hasFailed();
	}
}
