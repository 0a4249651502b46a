/*
 * Client-facing entity that exposes three process lists: active processes, history and scheduled
 * processes. Each getter sends a small task to the server, where the task asks the node's process
 * service for the list. The reply is an EntityCollectionRef, which is then resolved into a
 * collection using the same context. The task classes carry no state, so each call builds a fresh
 * one.
 */
package com.elvovia.noah.server.services.process.console;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerTask;

public class ProcessesStatus extends AbstractEntity {
   private static final long serialVersionUID = 4355605133938522522L;

   public ProcessesStatus(NoahContext context, EntityCollection parent) throws NoahException {
      super(context, parent);
   }
   
   public EntityCollection getActiveProcesses(NoahContext context) throws NoahException {
      // The cast expects the server to return an EntityCollectionRef; a reply of any other type
      // throws ClassCastException.
      return ((EntityCollectionRef)context.executeServerTask(new GetActiveProcessesTask())).get(context);
   }

   public EntityCollection getProcessHistory(NoahContext context) throws NoahException {
      return ((EntityCollectionRef)context.executeServerTask(new GetProcessHistoryTask())).get(context);
   }

   public EntityCollection getScheduledProcesses(NoahContext context) throws NoahException {
      return ((EntityCollectionRef)context.executeServerTask(new GetScheduledProcessesTask())).get(context);
   }
   
   /**
    * Static, so the task holds no reference to the enclosing entity when it is sent to the server.
    */
   protected static class GetActiveProcessesTask implements ApplicationServerTask {
      private static final long serialVersionUID = 8814810856593401618L;

      public Object execute(NoahContext context) throws NoahException {
         // Executes on the server, where the node is cast to ApplicationServer; the other two
         // tasks differ only in which list they request.
         return ((ApplicationServer)context.getNode()).getProcessService().getActiveProcesses(context);
      }

      public int getExecutionTimeoutSecs() {
         return 0;
      }      
   }
   
   protected static class GetProcessHistoryTask implements ApplicationServerTask {
      private static final long serialVersionUID = 2635809360702004456L;

      public Object execute(NoahContext context) throws NoahException {
         return ((ApplicationServer)context.getNode()).getProcessService().getProcessHistory(context);
      }

      public int getExecutionTimeoutSecs() {
         return 0;
      }      
   }
   
   protected static class GetScheduledProcessesTask implements ApplicationServerTask {
      private static final long serialVersionUID = 2070067116048996287L;

      public Object execute(NoahContext context) throws NoahException {
         return ((ApplicationServer)context.getNode()).getProcessService().getScheduledProcesses(context);
      }

      public int getExecutionTimeoutSecs() {
         return 0;
      }      
   }
}
