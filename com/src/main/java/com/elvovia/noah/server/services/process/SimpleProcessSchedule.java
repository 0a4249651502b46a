/*
 * Schedule with a fixed start delay and a fixed period, both stored as plain longs and set at
 * construction or through the setters.
 */
package com.elvovia.noah.server.services.process;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.entities.EntityCollection;

public class SimpleProcessSchedule extends ServerProcessSchedule {
   private static final long serialVersionUID = -4835343950511555004L;

   /**
    * Zero until set; the parent-only constructor leaves both at zero.
    */
   long startDelay;
   
   long period;
   
   public SimpleProcessSchedule(NoahContext context, String name, String description, long startDelay, long period) throws NoahException {
      super(context, name, description);

      setStartDelay(startDelay);
      setPeriod(period);
   }

   public SimpleProcessSchedule(NoahContext context, EntityCollection parent) throws NoahException {
      super(context, parent);
   }

   @Override
   public String getScheduleDescription(NoahContext context) throws NoahException {
      StringDictionary dictionary = StringDictionary.getInstance();
      String periodStr = DateTools.getTimeFormatted(period);
      return dictionary.getFormattedString("Label.process.schedule.simple", new String[] {periodStr});
   }

   public void setPeriod(long period) {
      this.period = period;
   }

   public void setStartDelay(long startDelay) {
      this.startDelay = startDelay;
   }

   @Override
   public long getPeriod(NoahContext context) throws NoahException {
      return period;
   }

   @Override
   public long getStartDelay(NoahContext context) throws NoahException {
      return startDelay;
   }
}
