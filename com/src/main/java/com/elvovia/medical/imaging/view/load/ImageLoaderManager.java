/*
 * Runs one background thread per server address that takes image-loading jobs from a bounded queue
 * and loads each job's series one after another. For each series, doLoadImages queries the image
 * list and spreads it over several ImageLoader workers, then waits for them before the job loop
 * checks for cancel, failure or a state change and advances the series progress. The same object
 * serves as a one-column Swing TableModel whose row 0 is the running job, followed by a snapshot
 * of the queued jobs. Progress reporters call fireTableDataChanged so the table redraws, and
 * finished or cancelled jobs move to an ImageLoaderHistory.
 */
package com.elvovia.medical.imaging.view.load;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.SystemTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.ValuesFindSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ImageLoaderManager extends Thread
    implements TableModel {
  /**
   * One manager per server address, with "local" as the key when the address is null; the first
   * request for a key builds the manager, which starts its thread.
   */
  public static ImageLoaderManager getInstance(ClientFrameContext frameContext) {
    String key = frameContext.getServerAddress();
    if (key == null)
      key = "local";
    ImageLoaderManager imageLoaderManager = instances.get(key);
    if (imageLoaderManager == null) {
      imageLoaderManager = new ImageLoaderManager(frameContext);
      instances.put(key, imageLoaderManager);
    }
    return imageLoaderManager;
  }

  public JImageLoaderManager getManagerUI(JClientFrame frame) {
    if (managerUI == null)
      managerUI = new JImageLoaderManager(frame);
    return managerUI;
  }

  /**
   * Static registry of managers keyed by server address; entries are never removed.
   */
  static HashMap<String, ImageLoaderManager> instances = new HashMap<String, ImageLoaderManager>();

  ClientFrameContext frameContext;
  ImageLoader[] imageLoaders;
  AtomicLong lastJobID; 
  ImageLoaderJob currentJob;
  ArrayBlockingQueue<ImageLoaderJob> jobQueue;
  /**
   * Array copy of jobQueue that getValueAt indexes; it is rebuilt by refreshJobCache whenever the
   * queue changes.
   */
  ImageLoaderJob[] jobQueueCache; //Caching of jobQueue is done to supply as TableModel
  ImageLoaderHistory history;
  protected EventListenerList listenerList;
  JImageLoaderManager managerUI;
  
  protected ImageLoaderManager(ClientFrameContext frameContext) {
    super("ImageLoader");
    this.frameContext = frameContext;
    // Worker slots, eight per processor: with 4 processors, 32 slots. Slots keep their last
    // ImageLoader so later cancels can reach it.
    imageLoaders = new ImageLoader[SystemTools.availableProcessors() * 8];
    lastJobID = new AtomicLong(0);
    // At most 10 waiting jobs; loadImages blocks in put when the queue is full.
    jobQueue = new ArrayBlockingQueue<ImageLoaderJob>(10);
    history = new ImageLoaderHistory();
    listenerList = new EventListenerList();
    start();
  }

  @Override
  public void run() {
    try {
      while (true) {
        // take removes the job from the queue, so while it runs the job lives only in currentJob;
        // getRowCount and getValueAt add it back as row 0.
        ImageLoaderJob job = jobQueue.take();
        if (job != null) {
          currentJob = job;
          refreshJobCache();
          ImageLoaderJobProgress progress = job.getSeriesProgressReporter();
          job.setState(ImageLoaderJob.STARTED); // active
          try {
            int nofSeries = job.seriesList.size();
            // Series-level reporter reset: counterMax is the number of series, and subCounter
            // later collects image counts from doLoadImages.
            progress.reportPercentComplete(0);
            progress.reportCounterMax(nofSeries);
            progress.reportCounter(0);
            progress.reportDataSize(0);
            progress.reportSubCounter(0);
            for (int i = 0; i < nofSeries; i++) {
              doLoadImages(job, job.seriesList.get(i));
              // Checked after each series, because doLoadImages returns quietly on cancel; either
              // the series or the images reporter can stop the whole job.
              if (progress.cancelRequested()
                  || job.getImagesProgressReporter().cancelRequested()) {
                //if a cancel was requested either from the Series loading progress reporter,
                //or from the Images loading progress reporter, we stop the whole job
                cancelJob(job.getJobID());
                break;
              }
              if (progress.hasFailed()) {
                //if something failed, we stop the job and mark it as failed
                cancelJob(job.getJobID());
                job.setState(ImageLoaderJob.FAILED); // error
                break;
              }
              // Catches a cancel made from outside through cancelJob, which changes the state
              // without going through the reporters.
              if (job.getState() != ImageLoaderJob.STARTED)
                break;
              // Each finished series adds an equal share: with 4 series, 25 percent each, reaching
              // 100 after the last one.
              progress.reportPercentCompleteDelta(100f / (float) nofSeries);
              progress.reportCounterDelta(1);
            }
            if (job.getState() == ImageLoaderJob.STARTED)
              job.setState(ImageLoaderJob.COMPLETED); // finished
          } catch (Exception e) {
            // Any exception, including one from the reporters, marks the job failed and stops its
            // loaders.
            progress.reportFailed(NoahException.toNoahException(e).getMessage());
            cancelJob(job.getJobID()); //make sure that all image loaders are stopped
            job.setState(ImageLoaderJob.FAILED); // error
          }
          // cancelJob has already moved a cancelled or failed job to history and cleared
          // currentJob, so this check keeps the job from being moved twice.
          if (job == currentJob)
            moveJobToHistory(job);
        }
      }
    } catch (InterruptedException e) {
      // interrupted: the loader thread ends
    }
  }

  /**
   * Queues a job covering all series of one examination, with no view attached. It returns the new
   * ID, or 0 if interrupted while waiting for queue space; if the lookup throws, the exception is
   * logged and the ID is still returned without a job being queued.
   */
  public long loadImages(long examinationID, float scalingFactor) {
    long jobID = lastJobID.incrementAndGet();
    NoahContext context = frameContext.getClient().getContext();
    try {
      EntityCollection examinationsColl = EntitiesSetup.getPtsBase(context)
          .getEntityCollection(context, "pts.patients.Examinations");
      PtsImagingExamination examination = (PtsImagingExamination) examinationsColl.getEntity(context, examinationID);        

      // The find set is 1-based, hence the loop from 1 to n.
      EntityFindSet seriesSet = examination.getImageSeries(context).getEntities(context, 50);
      int n = seriesSet.getSize();
      ArrayList<ImageSeries> imageSeriesList = new ArrayList<ImageSeries>(n);
      for (int i = 1; i <= n; i++) {
        PtsMedicalImageSeries entitySeries = (PtsMedicalImageSeries) seriesSet
              .getEntityAt(context, i);
        ImageSeries imageSeries = new ImageSeries(context, entitySeries);
        imageSeriesList.add(imageSeries);
      }
      
      ImageLoaderJob imageLoaderJob 
        = new ImageLoaderJob(frameContext, jobID, null, examination, imageSeriesList, scalingFactor);
      try {
        jobQueue.put(imageLoaderJob);
        refreshJobCache();
        return jobID;
      } catch (InterruptedException e) {
        return 0;
      }
    } catch (Exception e) {
      context.logException(e);
    }
    return jobID;
  }

  protected void refreshJobCache() {
    synchronized (jobQueue) {
      jobQueueCache = new ImageLoaderJob[jobQueue.size()];
      jobQueueCache = jobQueue.toArray(jobQueueCache);
    }
    fireTableDataChanged();
  }
  
  /**
   * Submits a job for loading all images of one series, using the optionally
   * specified JImageView. This functions returns immediately, but the submitted
   * job will be scheduled for execution some time in the future.
   * 
   * @param view
   *          The JImageView to display the images.
   * @param currentSeries
   *          The image series to be loaded.
   * @param scalingFactor
   *          Scaling factor for images in that series
   * @return The jobID
   */
  public long loadImages(JImageView view, ImageSeries currentSeries, float scalingFactor) {
    // IDs come from an AtomicLong and start at 1, so 0 can mark the interrupted case.
    long jobID = lastJobID.incrementAndGet();
    ArrayList<ImageSeries> selectedSeries = new ArrayList<ImageSeries>();
    selectedSeries.add(currentSeries);
    NoahContext context = frameContext.getClient().getContext();
    try {
      PtsMedicalImageSeries seriesEntity = currentSeries.getSeriesEntity(context);
      PtsImagingExamination examination = seriesEntity.getExamination(context);
      ImageLoaderJob imageLoaderJob = new ImageLoaderJob(frameContext, jobID,
          view, examination, selectedSeries, scalingFactor);
      try {
        jobQueue.put(imageLoaderJob);
        refreshJobCache();
        return jobID;
      } catch (InterruptedException e) {
        return 0;
      }
    } catch (Exception e) {
      context.logException(e);
    }
    return jobID;
  }

  /**
   * Loads all images of one series, using the optionally specified JImageView.
   * This function does not return until the loading is complete.
   * 
   * @param job
   *          The job the series belongs to.
   * @param currentSeries
   *          The image series to be loaded.
   */
  public void doLoadImages(ImageLoaderJob job, ImageSeries currentSeries) {
    // Runs on the manager thread and blocks until every worker for this series has finished.
    JImageView view = job.getView();
    float scalingFactor = job.getCompressionFactor();
    if (currentSeries == null)
      return;
    // Single-frame series only; a null series, a multi-frame series or the Long.MAX_VALUE UID
    // returns before any worker is touched, leaving the job to go on with its next series.
    if (currentSeries.isMultiFrame())
      return;
    NoahContext context = frameContext.getClient().getContext();
    try {
      long seriesEntityUID = currentSeries.getSeriesEntityUID(context);
      if (seriesEntityUID == Long.MAX_VALUE)
        return;
      // Stops any workers left over from an earlier series or from loadImage before the slots are
      // reused.
      for (ImageLoader sv : imageLoaders) {
        if (sv != null)
          sv.cancel(true);
      }
      EntityCollection imagesColl = EntitiesSetup.getPtsBase(context)
          .getEntityCollection(context, "pts.patients.MedicalImages");
      EntityFindConstraints constraints = imagesColl.createConstraints(context);
      constraints.setExpression(constraints.eq(context, "series", seriesEntityUID));
      constraints.setOrderByFields(new String[] { "imageNumber" });
      // Image rows are ordered by imageNumber, so a position in imageEntityUIDs matches the image
      // order the workers receive.
      ValuesFindSet imageSet = imagesColl.findValues(context, new String[] {
          "imageFolderCode",
          "imageNumber",
          "examination.UID",
          "series.UID",
          "externalImagePath",
          }, constraints, 1000);
      int n = imageSet.getSize();
      long[] imageEntityUIDs = new long[n];
      for (int i = 1; i <= n; i++) {
        imageEntityUIDs[i - 1] = imageSet.getUIDAt(context, i);
      }
      ProgressReporter rep = job.getSeriesProgressReporter();
      // Adds this series' image count to the series reporter's expected sub-total, so across a job
      // subCounterMax becomes the total number of images.
      if (rep != null)
        rep.reportSubCounterMaxDelta(n);
      PtsMedicalImageFiles[] imageFiles = null;
      // Off the server side, imageFiles stays null and is passed to the workers as null.
      if (context.isServerSide()) //image file names are resolved on the server side only
        imageFiles = PtsMedicalImageFiles.getImageFileNames(context, imageSet, null);
      int requestSize = 2;
      rep = job.getImagesProgressReporter();
      //reset the progress for all images within this series:
      rep.reportPercentComplete(0);
      rep.reportCounterMax(n);
      rep.reportCounter(0);
      rep.reportDataSize(0);
      rep.reportSubCounter(0);
      // With more than one image, the work is split: nofUsedLoaders is the smaller of slot count
      // and image count, so 10 images with 32 slots use 10 workers and 100 images use 32. Each
      // worker gets the total and its own index.
      if (imageEntityUIDs.length > 1) {
        int nofUsedLoaders = Math.min(imageLoaders.length, imageEntityUIDs.length);
        for (int i = 0; i < nofUsedLoaders; i++) {
          imageLoaders[i] = new ImageLoader(context, seriesEntityUID,
              imageEntityUIDs, imageFiles, null, nofUsedLoaders, i,
              requestSize, scalingFactor, view, rep);
          imageLoaders[i].execute();
        }
        // Waits for all workers in order; a cancelled or interrupted wait ends the series
        // silently, and a worker's ExecutionException reaches the outer catch, which logs it.
        for (int i = 0; i < nofUsedLoaders; i++) {
          try {
            imageLoaders[i].get();
          } catch (CancellationException e) {
            return;
          } catch (InterruptedException e) {
            return;
          }
        }
      } else {
        // Zero or one image: a single worker in slot 0, created with a worker count of 0 and index
        // 0.
        imageLoaders[0] = new ImageLoader(context, seriesEntityUID,
            imageEntityUIDs, imageFiles, null, 0, 0, requestSize, scalingFactor,
            view, rep);
        imageLoaders[0].execute();
        try {
          imageLoaders[0].get();
        } catch (CancellationException e) {
          return;
        } catch (InterruptedException e) {
          return;
        }
      }      
    } catch (Exception e) {
      context.logException(e);
    }
  }

  /**
   * Loads only the view's current image outside the job queue and without waiting. It cancels all
   * workers first, including those of a running job, and passes the view as the progress reporter
   * so the view refreshes when the worker completes.
   */
  public void loadImage(JImageView view, ImageSeries currentSeries, float scalingFactor) {
    if (currentSeries == null)
      return;
    NoahContext context = frameContext.getClient().getContext();
    try {
      PtsMedicalImageSeries seriesEntity = currentSeries.getSeriesEntity(context);
      if (seriesEntity == null)
        return;
      for (ImageLoader sv : imageLoaders) {
        if (sv != null)
          sv.cancel(true);
      }
      // The view must already have a current image here; its index is passed so the worker knows
      // where the result goes.
      long imageEntityUID = view.getCurrentImage().getImageEntityUID();
      PtsMedicalImageFiles imageFileNames = null;
      if (context.isServerSide())
        imageFileNames = PtsMedicalImageFiles.getImageFileNames(context, imageEntityUID);
      imageLoaders[0] = new ImageLoader(context, seriesEntity.getUID(),
          new long[] { imageEntityUID }, new PtsMedicalImageFiles[] { imageFileNames },
          new int[] { view.getCurrentImageIndex() }, 0, 0, 2, scalingFactor, view, view);
      imageLoaders[0].setRefreshOnCompletion(true);
      imageLoaders[0].execute();
    } catch (Exception e) {
      context.logException(e);
    }
  }
  
  /**
   * Clears currentJob when it is the job given, removes the job from the queue if it is still
   * there, and refreshes the table.
   */
  public void moveJobToHistory(ImageLoaderJob job) {
    if (job == currentJob) {
      currentJob = null;
    }
    jobQueue.remove(job);
    refreshJobCache();
    // Only multi-series jobs on a connected server go into history; single-series view loads and
    // jobs with a local key are dropped.
    if (frameContext.getServerAddress() != null
        && job.seriesList.size() > 1)
      history.addJob(job);
  }

  /**
   * An ID that is not the running job is looked up in the queue, marked CANCELLED and removed; an
   * unknown ID does nothing.
   */
  public void cancelJob(long jobID) {
    ImageLoaderJob running = currentJob;
    if (running == null || jobID != running.getJobID()) {
      for (Iterator<ImageLoaderJob> it = jobQueue.iterator(); it.hasNext();) {
        ImageLoaderJob job = it.next();
        if (job.getJobID() == jobID) {
          job.setState(ImageLoaderJob.CANCELLED); // cancelled
          jobQueue.remove(job);
          refreshJobCache();
          // Returning at once leaves the iterator unused after the removal.
          return;
        }
      }
      return;
    }
    // For the running job, every worker slot is told to cancel, and the job is still marked
    // CANCELLED and moved to history even if a worker call throws. The manager thread then sees
    // the changed state and ends the job loop.
    if (imageLoaders != null) {
      try {
        for (ImageLoader sv : imageLoaders) {
          if (sv != null)
            sv.reportCancel();
        }
      } finally {
        running.setState(ImageLoaderJob.CANCELLED); // cancelled
        moveJobToHistory(running);
      }
    }
  }

  public void fireTableDataChanged() {
    fireTableChanged(new TableModelEvent(this));
  }

  /**
   * A full data change makes a JTable clear its selection, so the selected rows are saved before
   * the listeners run and selected again afterwards.
   */
  public void fireTableChanged(TableModelEvent e) {
    int[] selectedRows = new int[0];
    if (managerUI != null) {
      selectedRows = managerUI.jobTable.getSelectedRows();
    }
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      // EventListenerList stores pairs of class and listener, so even indexes hold classes and the
      // next slot holds the listener.
      if (listeners[i] == TableModelListener.class) {
        ((TableModelListener) listeners[i + 1]).tableChanged(e);
      }
    }
    for (int row : selectedRows)
      managerUI.jobTable.getSelectionModel().addSelectionInterval(row, row);
  }

  @Override
  public void addTableModelListener(TableModelListener l) {
    listenerList.add(TableModelListener.class, l);
  }

  @Override
  public void removeTableModelListener(TableModelListener l) {
    listenerList.remove(TableModelListener.class, l);
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return ImageLoaderJob.class;
  }

  @Override
  public int getColumnCount() {
    return 1;
  }

  @Override
  public String getColumnName(int columnIndex) {
    return "job";
  }

  @Override
  public int getRowCount() {
    int n = jobQueue.size();
    if (currentJob != null)
      n++;
    return n;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // With a running job, row 0 is that job and row r is jobQueueCache[r - 1]; with no running
    // job, rows map straight to the cache.
    if (currentJob != null)
      return rowIndex == 0 ? currentJob : jobQueueCache[rowIndex - 1];
    return jobQueueCache[rowIndex];
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
  }
  
  
  public ImageLoaderHistory getHistory() {
    return history;
  }
}
