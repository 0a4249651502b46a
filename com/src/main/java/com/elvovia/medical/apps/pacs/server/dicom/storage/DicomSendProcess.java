/*
 * Runs a DICOM send as a registered server process by driving a MultiMoveRSP one response per
 * step. initialize reads the titles, request and image selection from Parameters, looks up the
 * destination entity and builds the mover with no association and a fresh response object. Each
 * nextStep advances the mover once and copies its message and percentage into the process. The
 * process is also the mover's progress reporter, so per-image status text flows back through
 * reportStatusMessage.
 */
package com.elvovia.medical.apps.pacs.server.dicom.storage;

import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.common.ApplicationEntity;
import com.elvovia.medical.apps.pacs.server.dicom.query.MultiMoveRSP;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.services.process.ServerProcess;
import com.elvovia.noah.server.services.process.ServerProcessParameters;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;

public class DicomSendProcess extends ServerProcess implements ProgressReporter
{
  public static final String NAME = "DICOM-Send";

  public static void registerProcess(NoahContext ctx) throws NoahException
  {
    // register process class here...
    ctx.getNode().getProcessService().registerProcess(ctx, NAME, DicomSendProcess.class);
  }

  public DicomSendProcess(NoahContext ctx, String processID) throws NoahException
  {
    super(ctx, processID, "Send DICOM images");
  }

  @Override
  protected void initialize(NoahContext ctx, ServerProcessParameters params) throws NoahException
  {
    // The cast assumes the server's service named "Dicom" is a DicomServerService.
    DicomServerService dicom = (DicomServerService) ctx.getServer().getService("Dicom");

    callingAETitle = ((Parameters) params).getCallingAETitle();
    destinationAETitle = ((Parameters) params).getDestinationAETitle();

    DicomObject request = ((Parameters) params).getRequest();
    DicomObject imagesList = ((Parameters) params).getData();

    // An unknown title gives null here, the mover then records a failure, and the first step
    // returns false.
    ApplicationEntity destinationAE = dicom.getApplicationEntityMap().get(destinationAETitle);

    // The request supplies the message ID, move destination and SOP class, and imagesList the
    // query level and matching ID; passing this as reporter makes the mover report each image's
    // header as status.
    mover = new MultiMoveRSP(null, request, callingAETitle, destinationAE, imagesList, new BasicDicomObject(), dicom, this);
  }

  @Override
  protected boolean nextStep(NoahContext ctx) throws NoahException
  {
    boolean result = false;

    try
    {
      // True while the mover still has a response to give: one per image, then the final status.
      result = mover.next();
    }
    catch (Exception ex)
    {
      // An exception leaves result false, so this step reports the end of the send.
      ctx.handleException(ex);
    }

    reportStatusMessage(mover.getProgressMessage());
    // After two of four images, for example, this sets 50; once the send has ended it sets 100.
    setProgress(mover.getProgress());

    return result;
  }

  @Override
  protected void finalize(NoahContext ctx) throws NoahException
  {
  }

  /**
   * Carries the four values from the caller into initialize, which casts to this type, so the
   * process must be started with it.
   */
  public static class Parameters extends ServerProcessParameters
  {
    private static final long serialVersionUID = -1234583064234595241L;

    String callingAETitle;
    String destinationAETitle;

    DicomObject request;
    DicomObject data;

    public Parameters(NoahContext ctx, String callingAETitle, String destinationAETitle, DicomObject request, DicomObject data)
      throws NoahException
    {
      super(ctx);

      this.callingAETitle = callingAETitle;
      this.destinationAETitle = destinationAETitle;

      this.request = request;
      this.data = data;
    }

    public String getDestinationAETitle()
    {
      return destinationAETitle;
    }

    public String getCallingAETitle()
    {
      return callingAETitle;
    }

    public DicomObject getRequest()
    {
      return request;
    }

    public DicomObject getData()
    {
      return data;
    }
  }

  String callingAETitle;
  String destinationAETitle;

  MultiMoveRSP mover;
  /**
   * The last text from reportStatusMessage, kept as the prefix for sub-progress messages.
   */
  String statusMessage;

  // ProgressReporter interface

  public void reportPercentComplete(float percent)
  {
    setProgress(percent);
  }

  public void reportPercentCompleteDelta(float percent)
  {
    setProgressDelta(percent);
  }

  public void reportStatusMessage(String text)
  {
    statusMessage = text;
    setMessage(text);
  }

  /**
   * With statusMessage "A" and text "B" the message shown is "A: B"; before any status it is just
   * "B".
   */
  public void reportSubProgressMessage(String text)
  {
    if (statusMessage != null)
    {
      setMessage(statusMessage + ": " + text);
    }
    else
    {
      setMessage(text);
    }
  }

  public void reportClose()
  {
  }

  public void reportOpen()
  {
  }

  public void reportTitle(String title)
  {
  }

  /**
   * The process never asks the mover to stop from here.
   */
  public boolean cancelRequested()
  {
    return false;
  }

  public void reportCounter(int counter)
  {
  }

  public void reportCounterDelta(int counterDelta)
  {
  }

  public void reportCounterMax(int max)
  {
  }

  public void reportDataSize(long size)
  {
  }

  public void reportDataSizeDelta(long sizeDelta)
  {
  }

  public void reportSubCounter(int subCounter)
  {
  }

  public void reportSubCounterDelta(int subCounterDelta)
  {
  }

  public void reportFailed(String message)
  {
  }

  public void reportSubCounterMax(int subMax)
  {
  }

  public void reportSubCounterMaxDelta(int subMaxDelta)
  {
  }

  public boolean hasFailed()
  {
    return false;
  }

  public void reportCancel()
  {
  }
}
