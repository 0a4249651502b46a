/*
 * Server process that handles one entity per step, moving imaging examinations or patients from a
 * source context to a destination context. initialize reads the entity references and optional
 * remote configs from Parameters and opens an application client for each config given; if a
 * config is absent, the local context is used for that side. Each nextStep call resolves the
 * current reference in the source context, transfers the entity, advances the index and progress,
 * and returns false after the last entity. The class also serves as the progress reporter passed
 * to the transfer calls, forwarding percent and message reports to the process while ignoring the
 * counter, size and lifecycle reports. finalize closes both clients.
 */
package com.elvovia.medical.apps.pacs.client.transfer;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.RemoteClientConfig;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.server.services.process.ServerProcess;
import com.elvovia.noah.server.services.process.ServerProcessParameters;

public class ExamTransferProcess 
  extends ServerProcess implements ProgressReporter
{
    public static final String NAME = "Exam-Transfer";
    ExamTransferTask.EntityRefEntry[] entityRefs;

    /**
     * Index of the next reference to process; it also supplies the numerator of the progress
     * percentage.
     */
    int currentRef;

    ApplicationClient source;
    ApplicationClient destination;

    /**
     * Last top-level status, used as the prefix for sub-progress messages.
     */
    String statusMessage;

    /**
     * Registers the process.
     */
    public static void registerProcess(NoahContext context) 
      throws NoahException
    {
      // Registering under NAME lets ExamTransferTask start this process by name alone.
      context.getNode().getProcessService().
        registerProcess(context, NAME, ExamTransferProcess.class);
    }

    public ExamTransferProcess(NoahContext context, String name) 
      throws NoahException
    {
      super(context, name, "Examinations Transfer");
    }

    protected void initialize(NoahContext context, ServerProcessParameters pp)
      throws NoahException
    {
      entityRefs = ((Parameters)pp).getEntityRefs();
      currentRef=0;

      RemoteClientConfig remoteConf = ((Parameters)pp).getSourceConfig();
      // Clients opened here stay open across steps and are closed in finalize.
      source = (remoteConf != null)?Noah.createApplicationClient(remoteConf):null;

      remoteConf = ((Parameters)pp).getDestinationConfig();
      destination = (remoteConf != null)?Noah.createApplicationClient(remoteConf):null;
    }

    protected boolean nextStep(NoahContext localContext)
      throws NoahException
    {
      int num = entityRefs.length;
      // Sets the status before the step, for example "0/3" on the first of three;
      // reportStatusMessage later overwrites it.
      statusMessage = currentRef+"/"+num;

      NoahContext srcContext, dstContext;

      // A side with no client falls back to the process's own local context.
      srcContext = (source != null)?source.getContext():localContext;
      dstContext = (destination != null)?destination.getContext():localContext;

      Entity e = entityRefs[currentRef].get(srcContext);

      // The class must match exactly, so subclasses and any other entity type are skipped but
      // still counted as done.
      if (e.getClass() == PtsImagingExamination.class)
      {
        PtsImagingExamination exam = (PtsImagingExamination)e;

        StringDictionary sd = StringDictionary.getInstance();
        String msg = sd.getString("Label.pts.cdburn.exporting");
        // The displayed step is one-based: with three references, the first step shows the label
        // followed by "1/3".
        reportStatusMessage(msg+" "+(currentRef+1)+"/"+num);
        exam.transfer(srcContext, dstContext, this);
      }
      else if (e.getClass() == PtsPatient.class)
      {
        PtsPatient patient = (PtsPatient)e;

        patient.transfer(srcContext, dstContext, this, true);
      }

      currentRef++;

      // Integer percentage, so finishing 2 of 3 gives 200/3 = 66.
      setProgress(currentRef*100/num);

      reportStatusMessage("Done");

      // True requests another step: three references return true, true, false.
      return (currentRef != num);
    }

    protected void finalize(NoahContext context)
      throws NoahException
    {
      try
      {
        // The try/finally closes the destination even if closing the source throws.
        if (source != null) source.close();
      }
      finally
      {
        if (destination != null) destination.close();
      }
    }

    public void reportPercentComplete(float percentComplete)
    {
      setProgress(percentComplete);
    }

    public void reportPercentCompleteDelta(float percentCompleteDelta)
    {
      setProgressDelta(percentCompleteDelta);
    }

    public void reportStatusMessage(String message)
    {
      statusMessage = message;

      setMessage(message);
    }

    public void reportSubProgressMessage(String message)
    {
      // Sub-messages are appended to the last status, giving for example "<label> 1/3:
      // <sub-message>".
      if (statusMessage != null)
        setMessage(statusMessage+": "+message);
      else
        setMessage(message);
    }

    public void reportCancel() {}
    public void reportClose() {}
    public void reportOpen() {}
    public void reportTitle(String title) {}
    /**
     * Returns false, so transfer code that checks this reporter never sees a cancel request.
     */
    public boolean cancelRequested() {return false;}
    public boolean hasFailed() {return false;}

    /**
     * Set the current counter value.
     */
    public void reportCounter(int counter) {}

    /**
     * Set the current counter delta.
     */
    public void reportCounterDelta(int counterDelta) {}

    /**
     * Set the maximum value for the counter.
     */
    public void reportCounterMax(int counterMax) {}

    /**
     * Report the size of data being processed.
     */
    public void reportDataSize(long dataSize) {}

    /**
     * Report the size of data being processed.
     */
    public void reportDataSizeDelta(long dataSizeDelta) {}

    /**
     * Set the current sub counter value.
     */
    public void reportSubCounter(int subCounter) {}

    /**
     * Set the current sub counter delta.
     */
    public void reportSubCounterDelta(int subCounterDelta) {}

    /**
     * Mark that reporter has failed for the specified reason. Reporters
     * need not support this notification but are expected to keep track
     * of the failure and communicate back to the caller.
     */
    public void reportFailed(String reason) {}

    /**
     * Set the maximum value for the sub counter.
     */
    public void reportSubCounterMax(int subCounterMax) {}

    /**
     * Set the maximum value for the sub counter delta.
     */
    public void reportSubCounterMaxDelta(int subCounterMaxDelta) {}

    /**
     * Carries the entity references and remote configs from ExamTransferTask to the process's
     * initialize.
     */
    public static class Parameters
      extends ServerProcessParameters
    {
      private static final long serialVersionUID = -4811530212723577478L;

      ExamTransferTask.EntityRefEntry[] entityRefs;

      RemoteClientConfig configSrc;
      RemoteClientConfig configDst;

      public Parameters(
        NoahContext context,
        ExamTransferTask.EntityRefEntry[] entityRefs,
        RemoteClientConfig configSrc, 
        RemoteClientConfig configDst)
        throws NoahException
      {
        super(context);

        this.entityRefs = entityRefs;
        this.configSrc = configSrc;
        this.configDst = configDst;
      }

      public RemoteClientConfig getSourceConfig()
      {
        return configSrc;
      }

      public ExamTransferTask.EntityRefEntry[] getEntityRefs()
      {
        return entityRefs;
      }

      public RemoteClientConfig getDestinationConfig()
      {
        return configDst;
      }
    }
}
