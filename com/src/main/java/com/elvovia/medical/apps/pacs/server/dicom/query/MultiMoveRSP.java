package com.elvovia.medical.apps.pacs.server.dicom.query;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.common.ApplicationEntity;
import com.elvovia.medical.apps.pacs.server.dicom.common.PresentationAddress;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCU;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCU.FileInfo;
import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.log.Logger;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.TransferCapability;

/**
 * Response class for C-MOVE responses.
 */
public class MultiMoveRSP implements DimseRSP
{
  NoahContext ctx;

  private DicomObject rsp;

  String sendHostName;
  int sendPort;
  String callingAETitle;

  private StorageSCU sender;

  private ArrayList<FileInfo> imagesInfo;
  private LinkedHashMap<String, String> imagesSOPClasses;

  /**
   * One-based index of the next image to send. It is -1 once the transfer has ended, whether by
   * success, by failure or by cancellation, and -2 while a cancel waits for its response.
   */
  private int currentImage;
  private int imageCount;

  private int completedImageCount;
  private int failedImageCount;

  private String moveDest;
  private String moveOrgAETitle;
  private int moveOrgMessageID;
  private String affectedSOPClassUID;
  private TransferCapability destCapability;

  Logger logger;
  ProgressReporter progressReporter;
  String progressMessage;

  public MultiMoveRSP(Association association, DicomObject command, String moveOrgAETitle,
    ApplicationEntity destinationAE, DicomObject data, DicomObject rsp, DicomServerService service,
    ProgressReporter reporter)
  {
    // init responce message variables

    logger = service.getDicomLogger();

    progressReporter = reporter;

    this.moveOrgAETitle = moveOrgAETitle;
    moveOrgMessageID = command.getInt(Tag.MessageID);

    moveDest = command.getString(Tag.MoveDestination);
    affectedSOPClassUID = command.getString(Tag.AffectedSOPClassUID);
    // This is null when no association is given, as with DicomSendProcess, and the null is passed
    // on to the sender.
    destCapability = association != null ? association.getTransferCapabilityAsSCP(affectedSOPClassUID) : null;

    this.rsp = rsp;

    // check destination

    ctx = service.createContext();

    try
    {
      if (destinationAE == null)
      {
        throw new NoahException("PTS0015", new String[] { moveDest });
      }

      PresentationAddress pa = destinationAE.getPresentationAddress();
      sendHostName = pa.getHostname();
      sendPort = pa.getPort();

      callingAETitle = service.getServiceAETitle("STORAGE_SCP");

      // init images sender...
      sender = new StorageSCU(callingAETitle, moveDest, sendHostName, sendPort);

      // determine images to send...
      loadImageInfo(ctx, data);

      // Sending starts at the first entry of imagesInfo, because next() reads index currentImage -
      // 1.
      currentImage = 1;
    }
    catch (Exception ex)
    {
      // Every setup failure ends here, including an unknown destination or query level. Counters
      // are zeroed and the response carries status 272 with the exception message. Setting -1
      // makes the first next() call close and return false.
      close();

      imageCount = 0;
      completedImageCount = 0;
      failedImageCount = 0;

      this.rsp.putInt(Tag.Status, VR.US, Status.ProcessingFailure);
      this.rsp.putString(Tag.ErrorComment, VR.LO, ex.getMessage());

      currentImage = -1;
    }
  }

  /**
   * Fills imagesInfo in the order of the image find set and keeps one transfer syntax per SOP
   * class. Records for which the sender returns no file info are skipped and not counted.
   */
  protected void loadImageInfo(NoahContext ctx, DicomObject params) throws NoahException
  {
    EntityFindSet medicalImages = determineImages(ctx, params);

    imageCount = medicalImages.getSize();

    imagesInfo = new ArrayList<FileInfo>(imageCount);
    imagesSOPClasses = new LinkedHashMap<String, String>(10);

    long[] imageUids = new long[imageCount];

    // The find set is indexed from 1 and the uid array from 0.
    for (int i = 1; i <= imageCount; i++)
    {
      imageUids[i - 1] = medicalImages.getUIDAt(ctx, i);
    }

    PtsMedicalImageFiles[] imageFiles = PtsMedicalImageFiles.getImageFileNames(ctx, imageUids);

    for (int i = 0; i < imageCount; i++)
    {
      // get file info from medical image file record
      FileInfo info = sender.extractFileInfo(imageFiles[i], progressReporter != null);

      if (info != null)
      {
        imagesInfo.add(info);
        // A repeated SOP class keeps its first position in the map but takes the latest transfer
        // syntax.
        imagesSOPClasses.put(info.cuid, info.tsuid);
      }
    }
    // Only the images whose files could be read are sent.
    imageCount = imagesInfo.size();
  }

  /**
   * Resolves the query to series first, then returns their images ordered by examination, series
   * and image number. That order is the send order.
   */
  protected EntityFindSet determineImages(NoahContext ctx, DicomObject params) throws NoahException
  {
    EntityCollection series = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.MedicalImageSeries");
    EntityFindConstraints constraints = series.createConstraints(ctx);

    String queryLevel = params.getString(Tag.QueryRetrieveLevel).trim();

    // build contraints according to query level

    if (queryLevel.equals("PATIENT"))
    {
      String patientId = params.getString(Tag.PatientID);

      // At PATIENT level the ID matches either the primary or the secondary patient ID.
      constraints.andExpression(constraints.or(constraints.eq(ctx, "examination.patient.patientID", patientId), constraints
        .eq(ctx, "examination.patient.secondaryPatientID", patientId)));
    }
    else if (queryLevel.equals("STUDY"))
    {
      String studyUID = params.getString(Tag.StudyInstanceUID);

      constraints.andExpression(constraints.eq(ctx, "examination.studyInstanceUID", studyUID));
    }
    else if (queryLevel.equals("SERIES"))
    {
      String seriesUID = params.getString(Tag.SeriesInstanceUID);

      constraints.andExpression(constraints.eq(ctx, "seriesInstanceUID", seriesUID));
    }
    else
    {
      // Any other level fails the whole move through the constructor's catch.
      throw new NoahException("Unsupported Query-Retrieve level");
    }

    // select medical series uids

    EntityFindSet ptsSeries = series.findEntities(ctx, constraints, 0);

    int seriesCount = ptsSeries.getSize();

    Object[] seriesUids = new Object[seriesCount];

    for (int i = 0; i < seriesCount; i++)
    {
      seriesUids[i] = ptsSeries.getUIDAt(ctx, i + 1);
    }

    // now select medical image uids

    EntityCollection images = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.MedicalImages");
    EntityFindConstraints imageConstraints = images.createConstraints(ctx);

    imageConstraints.setExpression(imageConstraints.in(ctx, "series", seriesUids));
    imageConstraints.setOrderByFields(new String[] { "examination", "series", "imageNumber" });

    return images.findEntities(ctx, imageConstraints, 0);
  }

  /**
   * Closes the sender, then the context. Clearing ctx makes repeated calls do nothing. An
   * exception is logged through the context, and ctx is still cleared.
   */
  protected void close()
  {
    if (ctx == null)
    {
      return;
    }

    try
    {
      if (sender != null)
      {
        sender.close();
      }

      ctx.close();
    }
    catch (Exception ex)
    {
      ctx.logException(ex);
    }

    ctx = null;
  }

  /**
   * Each call yields one response. Every image sent gives Pending, then one Success returns true,
   * and the call after that returns false and closes the resources. A failure sets status 272,
   * returns true once to deliver it, and the call after that returns false.
   */
  public synchronized boolean next() throws IOException, InterruptedException
  {
    if (currentImage == -1)
    {
      close();

      return false;
    }

    // A cancelled transfer answers once with the Cancel status; the call after that returns false.
    if (currentImage == -2)
    {
      close();
      rsp.putInt(Tag.Status, VR.US, Status.Cancel);
      currentImage = -1;

      return true;
    }

    try
    {
      // if current image is less than total imaghe count then send it
      if (currentImage <= imageCount)
      {
        FileInfo imageInfo = imagesInfo.get(currentImage - 1);

        progressMessage = DicomTools.getLogMessageHeader(imageInfo);

        if (progressReporter != null)
        {
          progressReporter.reportStatusMessage(progressMessage);
        }

        // send image
        sender.performSend(destCapability, imagesSOPClasses, imageInfo, moveOrgAETitle, moveOrgMessageID, logger);

        completedImageCount++;

        // set response
        rsp.putString(Tag.AffectedSOPClassUID, VR.UI, affectedSOPClassUID);
        rsp.putInt(Tag.MessageIDBeingRespondedTo, VR.US, moveOrgMessageID);
        rsp.putInt(Tag.NumberOfCompletedSuboperations, VR.US, completedImageCount);
        rsp.putInt(Tag.NumberOfFailedSuboperations, VR.US, failedImageCount);
        // This is computed before currentImage advances, so with 3 images, sending image 1 reports
        // 2 remaining.
        rsp.putInt(Tag.NumberOfRemainingSuboperations, VR.US, imageCount - currentImage);
        rsp.putInt(Tag.NumberOfWarningSuboperations, VR.US, 0);

        // increment images counter...
        currentImage++;

        // now set pending status for response
        rsp.putInt(Tag.Status, VR.US, Status.Pending);
      }
      else
      {
        // otherwise set successfull completion status ...
        rsp.putInt(Tag.Status, VR.US, Status.Success);
        // Returning true here still delivers the Success response. The next call sees -1 and
        // returns false.
        currentImage = -1;
      }

      return true;
    }
    catch (Exception ex)
    {
      close();

      rsp.putInt(Tag.Status, VR.US, Status.ProcessingFailure);
      rsp.putString(Tag.ErrorComment, VR.LO, ex.getMessage());

      progressMessage = ex.getMessage();

      if (progressReporter != null)
      {
        progressReporter.reportStatusMessage(progressMessage);
      }

      // The failure response is still delivered; the next call sees -1 and returns false.
      currentImage = -1;
      return true;
    }
  }

  /**
   * Based on the images already sent: with 4 images and currentImage 3 this gives 50. After the end,
   * -1 gives 100, as does a move with no images.
   */
  public float getProgress()
  {
    return currentImage > 0 && imageCount > 0 ? ((currentImage - 1) * 100f) / imageCount : 100.0f;
  }

  public String getProgressMessage()
  {
    return progressMessage;
  }

  // DimseRSP interface implementation

  public DicomObject getCommand()
  {
    return rsp;
  }

  public DicomObject getDataset()
  {
    // These responses carry no dataset.
    return null;
  }

  /**
   * This ends the transfer, so the next call of next() closes the resources and gives the Cancel
   * response, and the call after that returns false.
   */
  public synchronized void cancel(Association as) throws IOException
  {
    if (currentImage != -1)
      currentImage = -2;
  }
}
