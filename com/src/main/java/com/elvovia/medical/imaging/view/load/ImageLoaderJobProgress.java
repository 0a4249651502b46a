/*
 * Collects the progress of one image-loading job: each report method forwards to the attached
 * JImageView when there is one, keeps its own copy of the value, and for percent, status,
 * sub-progress and title also tells the ImageLoaderManager of the same frame context to refresh
 * its job table. Reporters can be chained through masterProgress, so counter deltas, data-size
 * deltas and failures of a child also reach a parent. Every method is synchronized on the
 * reporter, and a call that reaches the master is made while the child's lock is still held.
 */
package com.elvovia.medical.imaging.view.load;

import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;

public class ImageLoaderJobProgress
    implements ProgressReporter {
  /**
   * Optional parent reporter; when null, deltas and failures stay local. A child's counter delta
   * becomes a sub-counter delta on the master, so the master's subCounter adds up items finished
   * across all its children.
   */
  ImageLoaderJobProgress masterProgress;
  ClientFrameContext frameContext;
  JImageView view;
  ImageLoaderJob job;
  float percentComplete;
  String statusMessage;
  String subProgressMessage;
  String title;
  /**
   * counter/counterMax count top-level units and subCounter/subCounterMax count finer units; no
   * method here keeps counter at or below counterMax.
   */
  int counter, counterMax;
  int subCounter, subCounterMax;
  long dataSize;
  /**
   * failed is set only by reportFailed and never cleared; cancelled is set only by reportCancel.
   */
  boolean failed, cancelled;

  public ImageLoaderJobProgress(ClientFrameContext frameContext, JImageView view,
      ImageLoaderJob job) {
    this.frameContext = frameContext;
    this.view = view;
    this.job = job;
    percentComplete = 0;
    cancelled = false;
  }

  @Override
  public synchronized void reportCancel() {
    if (view != null)
      view.reportCancel();
    cancelled = true;
  }

  @Override
  public synchronized boolean cancelRequested() {
    boolean b = false;
    if (view != null)
      b = view.cancelRequested();
    return cancelled | b;
  }

  @Override
  public synchronized void reportClose() {
    if (view != null)
      view.reportClose();
  }

  @Override
  public synchronized void reportOpen() {
    if (view != null)
      view.reportOpen();
  }

  @Override
  public synchronized void reportPercentComplete(float value) {
    if (view != null)
      view.reportPercentComplete(value);
    this.percentComplete = value;
    ImageLoaderManager.getInstance(frameContext).fireTableDataChanged();
  }

  @Override
  public synchronized void reportPercentCompleteDelta(float delta) {
    if (view != null)
      view.reportPercentCompleteDelta(delta);
    this.percentComplete += delta;
    ImageLoaderManager.getInstance(frameContext).fireTableDataChanged();
  }

  @Override
  public synchronized void reportStatusMessage(String msg) {
    if (view != null)
      view.reportStatusMessage(msg);
    statusMessage = msg;
    ImageLoaderManager.getInstance(frameContext).fireTableDataChanged();
  }

  @Override
  public synchronized void reportSubProgressMessage(String msg) {
    if (view != null)
      view.reportSubProgressMessage(msg);
    subProgressMessage = msg;
    ImageLoaderManager.getInstance(frameContext).fireTableDataChanged();
  }

  @Override
  public synchronized void reportTitle(String title) {
    if (view != null)
      view.reportTitle(title);
    this.title = title;
    ImageLoaderManager.getInstance(frameContext).fireTableDataChanged();
  }

  public synchronized JImageView getView() {
    return view;
  }

  public synchronized float getPercentComplete() {
    return percentComplete;
  }

  public synchronized String getStatusMessage() {
    return statusMessage;
  }

  public synchronized String getSubProgressMessage() {
    return subProgressMessage;
  }

  public synchronized String getTitle() {
    return title;
  }

  public synchronized int getCounter() {
    return counter;
  }

  @Override
  public synchronized void reportCounter(int counter) {
    if (view != null)
      view.reportCounter(counter);
    this.counter = counter;
  }

  public synchronized int getCounterMax() {
    return counterMax;
  }

  @Override
  public synchronized void reportCounterMax(int max) {
    if (view != null)
      view.reportCounterMax(max);
    this.counterMax = max;
  }

  @Override
  public synchronized void reportCounterDelta(int delta) {
    if (view != null)
      view.reportCounterDelta(delta);
    reportCounter(counter + delta);
    if (masterProgress != null)
      masterProgress.reportSubCounterDelta(delta);
  }

  @Override
  public synchronized void reportDataSize(long size) {
    if (view != null)
      view.reportDataSize(size);
    dataSize = size;
  }

  public synchronized long getDataSize() {
    return dataSize;
  }

  @Override
  public synchronized void reportDataSizeDelta(long delta) {
    if (view != null)
      view.reportDataSizeDelta(delta);
    reportDataSize(dataSize + delta);
    if (masterProgress != null)
      masterProgress.reportDataSizeDelta(delta);
  }

  @Override
  public synchronized void reportSubCounter(int subCounter) {
    if (view != null)
      view.reportSubCounter(subCounter);
    this.subCounter = subCounter;
  }

  @Override
  public synchronized void reportSubCounterDelta(int delta) {
    if (view != null)
      view.reportSubCounterDelta(delta);
    subCounter += delta;
  }

  public synchronized int getSubCounter() {
    return subCounter;
  }

  public synchronized ImageLoaderJobProgress getMasterProgress() {
    return masterProgress;
  }

  public synchronized void setMasterProgress(ImageLoaderJobProgress masterProgress) {
    this.masterProgress = masterProgress;
  }

  public synchronized int getSubCounterMax() {
    return subCounterMax;
  }

  @Override
  public synchronized void reportSubCounterMax(int max) {
    if (view != null)
      view.reportSubCounterMax(max);
    subCounterMax = max;
  }

  @Override
  public synchronized void reportSubCounterMaxDelta(int delta) {
    if (view != null)
      view.reportSubCounterMaxDelta(delta);
    subCounterMax += delta;
  }

  @Override
  public synchronized void reportFailed(String message) {
    if (view != null)
      view.reportFailed(message);
    failed = true;
    reportStatusMessage(message);
    if (masterProgress != null)
      masterProgress.reportFailed(message);
  }

  @Override
  public synchronized boolean hasFailed() {
    return failed;
  }
}
