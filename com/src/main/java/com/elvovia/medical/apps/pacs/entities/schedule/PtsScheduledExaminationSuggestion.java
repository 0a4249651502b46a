/*
 * Holds one proposed examination slot: a start and end time plus references to the modality and
 * doctor it would use, either of which may be passed as null. PtsSchedulingFilter creates these
 * from common availabilities, may move the start forward, and sorts them with compareTo.
 */
package com.elvovia.medical.apps.pacs.entities.schedule;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class PtsScheduledExaminationSuggestion extends AbstractEntity
  {
  private static final long serialVersionUID = 7242169607918581453L;
  
  Date startTime,endTime;
  EntityRef<PtsModality> modalityRef;
  EntityRef<PtsDoctor> doctorRef;
  
  public PtsScheduledExaminationSuggestion(NoahContext context, Date start,Date end, PtsModality mdlt, PtsDoctor doctor) throws NoahException
    {
    super();
    this.startTime = start;
    endTime = end;
    modalityRef = new EntityRef<PtsModality>(context, mdlt);
    doctorRef = new EntityRef<PtsDoctor>(context, doctor);
    }

  public Date getStartTime()
    {
    return startTime;
    }

  public void setStartTime(Date startTime)
    {
    this.startTime = startTime;
    }

  public Date getEndTime()
    {
    return endTime;
    }
  
  /**
   * Wraps the two dates as a Joda Interval for length and now-relative checks; Joda rejects an end
   * earlier than the start.
   */
  public Interval getInterval()
    {
    return new Interval(new DateTime(getStartTime()), new DateTime(getEndTime()));
    }

  public void setEndTime(Date endTime)
    {
    this.endTime = endTime;
    }

  public PtsModality getModality(NoahContext context) throws NoahException
    {
    return modalityRef != null ? modalityRef.get(context) : null;
    }

  public PtsDoctor getDoctor(NoahContext context) throws NoahException
    {
    return doctorRef != null ? doctorRef.get(context) : null;
    }

  @Override
  public int compareTo(Object o)
    {
    // Orders by start time, then by end time, so equal slots for different resources compare as 0;
    // both dates must be non-null.
    PtsScheduledExaminationSuggestion s = (PtsScheduledExaminationSuggestion)o;
    int diff = getStartTime().compareTo(s.getStartTime());
    if (diff == 0)
      {
      diff = getEndTime().compareTo(s.getEndTime());
      if (diff == 0)
        return 0;
      else
        return diff;
      }
    else
      return diff;
    }
  
  }
