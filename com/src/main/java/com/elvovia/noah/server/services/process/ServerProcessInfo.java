/*
 * Holds the state of one server process run as an entity: its name, who started it, a numeric
 * status, progress, a message, and start and end times in epoch milliseconds. setStatus and
 * started()/ended() record the timestamps, and updateProgress turns them into the elapsed-time
 * text and the Date fields. Those derived fields are refreshed before insert and update, by their
 * getters and before cloning, so they reflect the clock only at the last such call. STOPPED,
 * COMPLETED and FAILED count as finished, and every other non-idle code counts as running.
 */
package com.elvovia.noah.server.services.process;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

import java.util.Calendar;
import java.util.Date;

public class ServerProcessInfo extends AbstractEntity {
   private static final long serialVersionUID = 6113597698220522887L;

   String name;
   
   String description;
   
   String userName;
   
   String userFullName;
   
   String paramsDescription;
   
   /**
    * Start and end times in epoch milliseconds from System.currentTimeMillis; zero means not set,
    * which updateProgress maps to a null Date.
    */
   long started;
   
   long ended;
   
   /**
    * Written only by updateProgress; the getters recompute them before returning.
    */
   String elapsedTimeFormatted;
   
   Date startedDate;

   Date endedDate;

   float progress;
   
   public static final int IDLE = 0;

   public static final int STARTED = 1;

   public static final int PAUSED = 2;

   public static final int FEEDBACK_PENDING = 3;

   public static final int RESUMED = 4;

   public static final int STOPPED = 5;

   public static final int COMPLETED = 6;

   public static final int FAILED = 7;
   
   /**
    * One of the constants above; setStatus looks up statusDescription from it.
    */
   int status;
   
   String statusDescription;
   
   String message;
   
   public ServerProcessInfo(NoahContext context, EntityCollection parentCollection) throws NoahException {
      super(context, parentCollection);
   }

   public ServerProcessInfo(NoahContext context, String name, String description) throws NoahException {
      this(context, null, name, description);
   }

   public ServerProcessInfo(NoahContext context, EntityCollection parentCollection, String name, String description) throws NoahException {
      super(context, parentCollection);

      this.name = name;
      this.description = description;
      
      reset();
   }

   /**
    * Clears the timing, progress and message back to the idle state; the name, description, user
    * fields and statusDescription are kept.
    */
   protected void reset() {
      started = 0;
      ended = 0;
      progress = 0;
      status = IDLE;
      message = null;
   }

   @Override
   public void onBeforeInsert(NoahContext context) throws NoahException {
      updateProgress();
   }
   
   @Override
   public void onBeforeUpdate(NoahContext context) throws NoahException {
      updateProgress();
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public String getMessage() {
      return message;
   }
   
   void setMessage(String message) {
      this.message = message;
   }
   
   public float getProgress() {
      return progress;
   }

   void setProgress(float progress) {
      this.progress = progress;
   }

   public int getStatus() {
      return status;
   }

   public String getStatusDescription() {
      return statusDescription;
   }

   void setStatus(int status) {
      // STARTED stamps the start time, a finishing code stamps the end time, and IDLE clears
      // everything, while PAUSED, FEEDBACK_PENDING and RESUMED change only the code. For example,
      // FAILED sets ended and looks up the label key Label.processStatus.7.
      if (status == STARTED)
         started = System.currentTimeMillis();
      else if (status == STOPPED || status == COMPLETED || status == FAILED)
         ended = System.currentTimeMillis();
      else if (status == IDLE)
         reset();

      this.status = status;
      this.statusDescription = StringDictionary.getInstance().getString("Label.processStatus." + status);
   }
   
   protected void updateProgress() {
      // Finished: elapsed time runs from start to end. Running or paused: from start to now, so
      // paused time is included. Idle: no elapsed text.
      if (status == STOPPED || status == COMPLETED || status == FAILED) {
         Calendar startedCal = Calendar.getInstance();
         startedCal.setTimeInMillis(started);
         Calendar endedCal = Calendar.getInstance();
         endedCal.setTimeInMillis(ended);

         elapsedTimeFormatted = DateTools.getTimeDifferenceFormatted(startedCal, endedCal);
      }
      else if (status != IDLE) {
         Calendar startedCal = Calendar.getInstance();
         startedCal.setTimeInMillis(started);
         Calendar currentCal = Calendar.getInstance();

         elapsedTimeFormatted = DateTools.getTimeDifferenceFormatted(startedCal, currentCal);
      }
      else
         elapsedTimeFormatted = null;
      
      startedDate = started > 0 ? new Date(started) : null;
      endedDate = ended > 0 ? new Date(ended) : null;
   }

   public String getElapsedTimeFormatted() {
      updateProgress();
      return elapsedTimeFormatted;
   }

   /**
    * Records who ran the process and with which parameters, restarts the clock, and clears the end
    * time and message; the status code is left unchanged.
    */
   public void started(String userName, String userFullName, String paramsDescription) {
      this.userName = userName;
      this.userFullName = userFullName;
      this.paramsDescription = paramsDescription;
      started = System.currentTimeMillis();
      ended = 0;
      message = null;
      updateProgress();
   }

   public void ended() {
      ended = System.currentTimeMillis();
      updateProgress();
   }

   public Date getStartedDate() {
      updateProgress();
      return startedDate;
   }

   public Date getEndedDate() {
      updateProgress();
      return endedDate;
   }

   /**
    * Follows the same rules as updateProgress but in raw milliseconds; for example, started 1000
    * and ended 4000 with COMPLETED gives 3000, and idle gives 0.
    */
   public long getElapsedTime() {
      if (status == STOPPED || status == COMPLETED || status == FAILED)
         return ended - started;
      else if (status != IDLE)
         return System.currentTimeMillis() - started;
      else
         return 0;
   }

   public ServerProcessInfo clone() {
      try {
         // Refreshes the derived fields first so the copy carries current elapsed text and dates;
         // any failure while cloning becomes an InternalError.
         updateProgress();
         return (ServerProcessInfo)super.clone();
      }
      catch (Exception e) {
         throw new InternalError("ProcessInfo.clone()");
      }
   }

   public String getUserFullName() {
      return userFullName;
   }

   public String getUserName() {
      return userName;
   }

   public String getParamsDescription() {
      return paramsDescription;
   }
}
