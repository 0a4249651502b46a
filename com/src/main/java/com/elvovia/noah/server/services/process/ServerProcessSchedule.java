/*
 * Abstract entity that binds a named schedule to a process name and its parameter object.
 * Subclasses decide the timing by supplying the period, the start delay and a readable
 * description. The process description is fetched live from the node's process service, and the
 * user identity comes from the stored parameters.
 */
package com.elvovia.noah.server.services.process;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public abstract class ServerProcessSchedule extends AbstractEntity {
   String name;

   String description;

   String processName;

   ServerProcessParameters processParameters;

   /**
    * Runs the parent-less entity constructor, then fills in name and description through the
    * setters.
    */
   public ServerProcessSchedule(NoahContext context, String name, String description) throws NoahException {
      this(context, null);

      setName(name);
      setDescription(description);
   }

   public ServerProcessSchedule(NoahContext context, EntityCollection parent) throws NoahException {
      super(context, parent);
   }

   public abstract long getPeriod(NoahContext context) throws NoahException;

   public abstract long getStartDelay(NoahContext context) throws NoahException;

   public abstract String getScheduleDescription(NoahContext context) throws NoahException;

   public String getProcessName(NoahContext context) throws NoahException {
      return processName;
   }

   public String getProcessDescription(NoahContext context) throws NoahException {
      // Asks the process service for the singleton info registered under processName and returns
      // its description.
      return context.getNode().getProcessService().getSingletonProcessInfo(context, processName).getDescription();
   }

   public void setProcessName(String processName) {
      this.processName = processName;
   }

   /**
    * Sets the process name and its parameters in one call.
    */
   public void setProcess(String name, ServerProcessParameters params) {
      setProcessName(name);
      setProcessParameters(params);
   }

   public String getName() {
      return name;
   }
   
   public void setName(String name) {
      this.name = name;
   }
   
   public String getDescription() {
      return description;
   }
   
   public void setDescription(String description) {
      this.description = description;
   }

   public ServerProcessParameters getProcessParameters() {
      return processParameters;
   }

   public void setProcessParameters(ServerProcessParameters processParameters) {
      this.processParameters = processParameters;
   }

   public String getUserFullName() {
      // The user fields come from the parameters object; with no parameters, both getters return
      // null.
      return processParameters != null ? processParameters.getUserFullName() : null;
   }

   public String getUserName() {
      return processParameters != null ? processParameters.getUserName() : null;
   }
}
