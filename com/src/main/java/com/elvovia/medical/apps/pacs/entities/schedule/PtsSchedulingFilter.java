/*
 * Holds the search settings for scheduling one examination, a date window plus an optional
 * modality and doctor, and turns them into sorted slot suggestions. getSuggestions gathers busy
 * intervals (and, for doctors, available intervals) for the chosen resources or, when none is
 * chosen, for all of the exam department's resources. It then pairs them and asks ScheduleManager
 * for common availabilities of the exam's duration. Slots already past are dropped, slots running
 * now are trimmed, and the rest are sorted and returned as an immutable collection.
 * setNextTimeSpan and setPreviousTimeSpan move the window by its own length.
 */
package com.elvovia.medical.apps.pacs.entities.schedule;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDptDoctorRel;
import com.elvovia.medical.apps.pacs.server.scheduler.CannotHandleMoreResourcesException;
import com.elvovia.medical.apps.pacs.server.scheduler.DateTimeTools;
import com.elvovia.medical.apps.pacs.server.scheduler.Resource;
import com.elvovia.medical.apps.pacs.server.scheduler.ScheduleManager;
import com.elvovia.medical.apps.pacs.server.scheduler.SchedulingInterval;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.immutable.ImmutableEntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class PtsSchedulingFilter extends AbstractEntity
  {
  private static final long serialVersionUID = -7564323568634119511L;

  /**
   * The search window: getSuggestions reads both dates, and the span methods keep its length when
   * they move it.
   */
  Date startDate, endDate;
  
  PtsExamination exam;
  
  EntityRef<PtsModality> modalityRef;
  EntityRef<PtsDoctor> doctorRef;
  
  /**
   * Both references are created empty here and are filled through setModality and setDoctor.
   */
  public PtsSchedulingFilter(NoahContext context,EntityCollection coll,PtsExamination exam) throws NoahException
    {
    super(context, coll);
    this.exam = exam;
    modalityRef = new EntityRef<PtsModality>();
    doctorRef = new EntityRef<PtsDoctor>();
    }
  
  public EntityCollection getSuggestions(NoahContext context) throws NoahException
    {
    try
      {
      PtsExamCategory category = exam.getCategory(context);
      PtsExamSubCategory subCategory = exam.getSubCategory(context);
      // Exam duration is in minutes and is converted to milliseconds: 30 minutes gives 30*60*1000
      // = 1,800,000 ms.
      Duration duration = new Duration(exam.getDuration(context)*60*1000);
      
      DateTime startTime = new DateTime(getStartDate());
      DateTime endTime = new DateTime(getEndDate());
      // Busy intervals, available intervals and the scheduling window all run from one day before
      // the requested start to the requested end.
      DateTime offStart = startTime.minusDays(1);
      
      PtsExamCategory examCategory = exam.getCategory(context);
      String catName = examCategory==null?"null":examCategory.getName();
      
      PtsExamSubCategory subCategory2 = exam.getSubCategory(context);
      String scatName = subCategory2 == null?"null":subCategory2.getName();
      
      PtsDoctor doctor = getDoctor(context);
      String doctName = doctor==null?"null":doctor.getFullName();
      
      PtsDepartment dpt = exam.getDepartment(context);
      
      ArrayList<Resource> modalities = new ArrayList<Resource>();
      ArrayList<Resource> doctors = new ArrayList<Resource>();
      
      // A chosen modality is the only one considered. Otherwise every modality of the exam's
      // department is used, and with neither the list stays empty.
      if (getModality(context) != null)
        {
        PtsModality mdlt = getModality(context);
        Resource resource = new Resource(context, mdlt.getName(), mdlt);
        resource.addIntervals(mdlt.getBusyIntervals(context, new Interval(offStart, endTime)), SchedulingInterval.BUSY_TIME);
        modalities.add(resource);
        }
      else if (dpt != null)
        {
        EntityFindSet ss = dpt.getModalities(context);
        for (int i = 1; i <= ss.getSize(); i++)
          {
          PtsModality mdlt = (PtsModality)ss.getEntityAt(context, i);
          Resource resource = new Resource(context, mdlt.getName(), mdlt);
          resource.addIntervals(mdlt.getBusyIntervals(context, new Interval(offStart, endTime)), SchedulingInterval.BUSY_TIME);
          modalities.add(resource);
          }
        }
      
      // Doctors follow the same rule: the chosen one, or each doctor related to the department.
      // Doctors get both busy intervals and free intervals that match the exam's category and
      // subcategory, while modalities get busy intervals only.
      if (getDoctor(context) != null)
        {
        PtsDoctor doc = getDoctor(context);
        Resource resource = new Resource(context, doc.getFullName(), doc);
        resource.addIntervals(doc.getBusyIntervals(context, new Interval(offStart, endTime)), SchedulingInterval.BUSY_TIME);
        resource.addIntervals(doc.getAvailableIntervals(context, new Interval(offStart, endTime), category, subCategory), SchedulingInterval.FREE_TIME);
        doctors.add(resource);
        }
      else if (dpt != null)
        {
        EntityFindSet ss = dpt.getDoctors(context).getEntities(context, 10);
        for (int i = 1; i <= ss.getSize(); i++)
          {
          PtsDptDoctorRel dd = (PtsDptDoctorRel)ss.getEntityAt(context, i);
          PtsDoctor doc = dd.getDoctor(context);
          Resource resource = new Resource(context, doc.getFullName(), doc);
          resource.addIntervals(doc.getBusyIntervals(context, new Interval(offStart, endTime)), SchedulingInterval.BUSY_TIME);
          resource.addIntervals(doc.getAvailableIntervals(context, new Interval(offStart, endTime), category, subCategory), SchedulingInterval.FREE_TIME);
          doctors.add(resource);
          }
        }
      
      // calculate common availabilities between all modalities 
      // and all doctors
      
      ArrayList<PtsScheduledExaminationSuggestion> suggestions = new ArrayList<PtsScheduledExaminationSuggestion>();
      
      ArrayList<Resource> tmp = new ArrayList<Resource>();

      // With no modalities each doctor is scheduled alone, and with no doctors each modality is
      // scheduled alone. Otherwise every modality is tried with every doctor, so 2 modalities and
      // 3 doctors give 6 calls. With both lists empty no suggestions are made.
      if (modalities.size() == 0)
        {
        if (doctors.size() != 0)
          {
          for (Resource r : doctors)
            {
            ArrayList<PtsScheduledExaminationSuggestion> s = 
              calcCommonAvailiabilities(context,
                  null,r,
                  new Interval(offStart, endTime),
                  duration);
            suggestions.addAll(s);
            }   
          }
        }
      else if (doctors.size() == 0)
        {
        if (modalities.size() != 0)
          {
          for (Resource r : modalities)
            {
            ArrayList<PtsScheduledExaminationSuggestion> s = 
              calcCommonAvailiabilities(context,
                  r,null,
                  new Interval(offStart, endTime),
                  duration);
            suggestions.addAll(s);
            }   
          }
        }
      else
        for (Resource m : modalities)
          for (Resource d : doctors)
            {
            ArrayList<PtsScheduledExaminationSuggestion> s = 
              calcCommonAvailiabilities(context, m, d,
                  new Interval(offStart, endTime),
                  duration);
            suggestions.addAll(s);
            }      
      // now is taken once, so every slot that is running now gets the same new start.
      DateTime now = new DateTime();
      for (Iterator<PtsScheduledExaminationSuggestion> it = suggestions.iterator(); it.hasNext(); )
        {
        PtsScheduledExaminationSuggestion s = it.next();
        Interval interval = s.getInterval();

        // Slots wholly in the past are removed. A slot that contains now has its start moved to
        // DateTimeTools.getNextTimeThreshold(now, 5).
        if (interval.isBeforeNow())
          {
          it.remove();
          continue;
          }
        else if (interval.containsNow())
          {
          DateTime now_ = DateTimeTools.getNextTimeThreshold(now,5);
          s.setStartTime(now_.toDate());
          // After the move, a slot is kept only if its remaining whole minutes cover the exam. For
          // example, a new start of 10:15 with an end of 10:30 leaves 15 minutes, so a 20-minute
          // exam drops it. A zero exam duration skips this check.
          if (exam.getDuration(context) != 0 && s.getInterval().toDurationMillis() / (60*1000) < exam.getDuration(context))
            it.remove();
          }
        }
      
      // Sorted by start, then end, through PtsScheduledExaminationSuggestion.compareTo, which
      // interleaves slots from all resource pairs.
      Collections.sort(suggestions);
      
      Entity[] e = new Entity[suggestions.size()];
      int ei = 0;
      for (PtsScheduledExaminationSuggestion s : suggestions)
        e[ei++] = s;
      return new ImmutableEntityCollection("pts.events.suggestions", 
          PtsScheduledExaminationSuggestion.class, e);
      }
    catch (Exception ex)
      {
      // Any failure is logged and yields an empty collection with the same name and type instead
      // of an exception.
      context.logException(ex);
      return new ImmutableEntityCollection("pts.events.suggestions", 
          PtsScheduledExaminationSuggestion.class, new Entity[0]);
      }
    }
  
  /**
   * Builds one ScheduleManager over the window for a modality/doctor pair, either of which may be
   * null. Each interval that getCommonAvailability returns for the exam duration becomes a
   * suggestion carrying both entities.
   */
  private ArrayList<PtsScheduledExaminationSuggestion> calcCommonAvailiabilities(
      NoahContext context,
      Resource modalityResource,Resource doctorResource, Interval interval,Duration duration) 
  throws NoahException
    {
    ArrayList<PtsScheduledExaminationSuggestion> suggestions = new ArrayList<PtsScheduledExaminationSuggestion>();
    ScheduleManager manager = new ScheduleManager(interval);
    try
      {
      manager.addResource(modalityResource);
      manager.addResource(doctorResource);
      }
    catch (CannotHandleMoreResourcesException ex)
      {
      // A refused resource is only logged, and availability is then computed from whatever
      // resources were added before the exception.
      context.logException(ex);
      }
    ArrayList<Interval> availabilities = manager.getCommonAvailability(duration);
    for (Interval i : availabilities)
      {
      // The entities are resolved for each interval; a missing resource gives a null modality or
      // doctor.
      PtsModality modality = modalityResource != null ?
          (PtsModality)modalityResource.getEntity(context) : null;
      PtsDoctor doctor = doctorResource != null ?
          (PtsDoctor)doctorResource.getEntity(context) : null;
      PtsScheduledExaminationSuggestion s =
        new PtsScheduledExaminationSuggestion(context, 
            i.getStart().toDate(), i.getEnd().toDate(), 
            modality, doctor);
      suggestions.add(s);
      }
    return suggestions;
    }
  
  /**
   * Moves the window forward by its own length, so the old end becomes the new start. For example,
   * Monday 08:00 to Wednesday 08:00 becomes Wednesday 08:00 to Friday 08:00. With no end date the
   * span is zero, and both dates become the start.
   */
  public void setNextTimeSpan()
    {
    DateTime s = new DateTime(getStartDate());
    DateTime e = new DateTime(getEndDate() != null ? getEndDate() : getStartDate());
    Interval v = new Interval(s, e);
    setStartDate(e.toDate());
    setEndDate(e.plus(v.toDuration()).toDate());
    }
  
  /**
   * Moves the window back by its length but never before the current time; the end is recomputed
   * from the new start, so the length is kept. For example, Thursday 00:00 to Saturday 00:00 with
   * now at Wednesday noon gives Wednesday noon to Friday noon, because Tuesday 00:00 is clamped to
   * now.
   */
  public void setPreviousTimeSpan()
    {
    DateTime s = new DateTime(getStartDate());
    DateTime e = new DateTime(getEndDate() != null ? getEndDate() : getStartDate());
    Interval v = new Interval(s, e);
    DateTime start = s.minus(v.toDuration());
    DateTime now = new DateTime();
    if (start.isBefore(now))
      start = now;
    setStartDate(start.toDate());
    setEndDate(start.plus(v.toDuration()).toDate());
    }

  public Date getStartDate()
    {
    return startDate;
    }

  public void setStartDate(Date startDate)
    {
    this.startDate = startDate;
    }

  public Date getEndDate()
    {
    return endDate;
    }

  public void setEndDate(Date endDate)
    {
    this.endDate = endDate;
    }

  public PtsModality getModality(NoahContext context) throws NoahException
    {
    return modalityRef == null ? null : modalityRef.get(context);
    }

  public void setModality(NoahContext context, PtsModality modality) throws NoahException
    {
    modalityRef.set(context, modality);
    }

  public PtsDoctor getDoctor(NoahContext context) throws NoahException
    {
    return doctorRef == null ? null : doctorRef.get(context);
    }

  public void setDoctor(NoahContext context, PtsDoctor doctor) throws NoahException
    {
    doctorRef.set(context, doctor);
    }    

  }
