/*
 * Models a doctor as a natural person with a title, an expertise and a diagnosing flag, and
 * answers questions about the doctor by querying other collections of the shared PTS entity base.
 * The examination collection feeds the two pending counters, the cached exam view and the removal
 * check. The department relation collection feeds getDepartments and is purged after the doctor is
 * removed. getBusyIntervals and getAvailableIntervals turn stored examinations and cron-based
 * events into Joda intervals inside a requested window. The pending counters stay zero until their
 * setters run, because the getters only return stored values.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.schedule.PtsEvent;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.quartz.CronExpression;

public class PtsDoctor extends PtsPerson 
{
	static final long serialVersionUID = -6179562969013965156L;

	/**
	 * Specialisation of the doctor
	 */
	EntityRef<PtsDoctorExpertise> expertiseRef = new EntityRef<PtsDoctorExpertise>();
	
	/**
	 * Starts true for every new doctor, because the constructor sets it.
	 */
	boolean isDiagnosing;
	
	/**
	 * Number of exams that are waiting for diagnosis
	 */
	int pendingDiagnosisExams;
	
	/**
	 * Number of exams that are waiting for verification
	 */
	int pendingVerificationExams;
	
	/**
	 * Doctor rank
	 */
	EntityRef<PtsDoctorTitle> titleRef;
	
	/**
	 * List of exams which belong to this doctor
	 */
	transient EntityCollection exams;
	
	public PtsDoctor(NoahContext ctx, EntityCollection coll)
			throws NoahException {
		super(ctx, coll);
		// titleRef is created here, while expertiseRef is created at its declaration; both start
		// empty.
		titleRef = new EntityRef<PtsDoctorTitle>();
		// doctor is always natural
		setNatural(ctx, true);
		isDiagnosing = true;
	}
	
	/**
	 * Reads the doctor-department relation rows that point at this doctor and returns their
	 * departments in result order; with no rows the array is empty, never null.
	 */
	public PtsDepartment[] getDepartments(NoahContext ctx) throws NoahException
	{
		EntityCollection coll = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.personnel.DptDoctorRel");
		EntityFindConstraints constr =coll.createConstraints(ctx);
		constr.setExpression(constr.eq(ctx, "doctor", this));
		EntityFindSet set = coll.findEntities(ctx, constr, 0);
		PtsDepartment[] departments = new PtsDepartment[set.getSize()];
		// The find set is indexed from 1, so entry i goes to array slot i-1; three rows fill slots
		// 0 to 2.
		for(int i=1;i<=set.getSize();i++)
		{
			PtsDptDoctorRel rel = (PtsDptDoctorRel)set.getEntityAt(ctx, i);
			departments[i-1] = rel.getDepartment(ctx);
		}
		
		return departments;
	}
	
	/**
	 * Counts exams in state code 150 where this doctor is either the diagnosing or the first
	 * diagnosing doctor, and stores the count for getPendingDiagnosisExams, which must be read
	 * after this call.
	 */
	public void setPendingDiagnosisExams(NoahContext ctx) throws NoahException
	{
		EntityCollection examColl = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
		EntityFindConstraints constr = examColl.createConstraints(ctx);
		constr.setExpression( constr.or( 
				constr.eq(ctx, "diagnosingDoctor", this),
				constr.eq(ctx, "firstDiagnosingDoctor", this) ));
		constr.andExpression( constr.in(ctx, "state.code", new Object[] {"150"}) );
		
		pendingDiagnosisExams = examColl.findEntities(ctx, constr, 0).getSize();
	}
	
	/**
	 * Counts exams in state code 190 where this doctor is the diagnosing doctor only, and stores
	 * the count for getPendingVerificationExams.
	 */
	public void setPendingVerificationExams(NoahContext ctx) throws NoahException
	{
		EntityCollection examColl = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
		EntityFindConstraints constr = examColl.createConstraints(ctx);
		constr.setExpression(constr.eq(ctx, "diagnosingDoctor", this));
		constr.andExpression( constr.in(ctx, "state.code", new Object[] {"190"}) );
		
		pendingVerificationExams = examColl.findEntities(ctx, constr, 0).getSize();
	}
	
	public EntityCollection getExams(NoahContext ctx) throws NoahException
	{
		// The view is built once per instance; the field is transient, so after deserialization it
		// is null again and gets rebuilt here.
		if(exams == null)
		{
			EntityCollection examColl = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
			EntityFindConstraints constr = examColl.createConstraints(ctx);
			// Selects exams in state 150 where this doctor is the first diagnosing doctor, plus
			// exams in states 150, 180 or 190 where this doctor is the diagnosing doctor.
			constr.setExpression(constr.or(
									constr.and(constr.eq(ctx, "firstDiagnosingDoctor", this), constr.eq(ctx, "state.code", "150")),
									constr.and(constr.eq(ctx, "diagnosingDoctor", this), constr.in(ctx, "state.code", new Object[] {"150", "180", "190" }))
									));
			exams = createView(ctx, "pts.patients.Examinations", examColl, constr);
		}
		
		return exams;	
	}
	
	public String getType() {
		return StringDictionary.getInstance().getString("Entity.pts.personnel.Doctor");
	}
	
	/**
	 * Collects busy periods inside the window: first the exams the doctor must attend, then each
	 * occurrence of the doctor's unavailable events. Intervals are appended in that order without
	 * sorting or merging, so they can overlap. A null window gives null.
	 */
	public ArrayList<Interval> getBusyIntervals(NoahContext ctx, Interval interval) throws NoahException
	{
		if(interval==null)
			return null;
		ArrayList<Interval> intervals = new ArrayList<Interval>();
		Date startDate = interval.getStart().toDate();
		Date endDate = interval.getEnd().toDate();
		String uuid = null;
		
		EntityBase eb = EntitiesSetup.getPtsBase(ctx);
		
		// read diagnosing entries from Examinations table
		EntityCollection examColl = eb.getEntityCollection(ctx, "pts.patients.Examinations");
		EntityFindConstraints constr = examColl.createConstraints(ctx);
		// An exam counts only if this doctor is diagnosing, the presence flag is set, the exam is
		// in workflow state 120 and its date lies between the window's start and end.
		constr.setExpression(constr.eq(ctx, "diagnosingDoctor", new EntityRef<PtsDoctor>(ctx, this)));
		constr.andExpression(constr.eq(ctx, "diagDocPresence", true));
		constr.andExpression( constr.eq(ctx, "state", WorkflowService.getInstance().getStateMachine().getState(ctx, "120")));
		constr.andExpression( constr.between("date", startDate, endDate));
		EntityFindSet set = examColl.findEntities(ctx, constr, 100);
		for(int i=1;i<=set.getSize();i++)
		{
			PtsExamination exam = (PtsExamination)set.getEntityAt(ctx, i);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(exam.getDate(ctx));
			GregorianCalendar calHour = new GregorianCalendar();
			calHour.setTime(exam.getTime(ctx));
			// The day comes from the exam date and the hour and minute from the exam time, with
			// seconds dropped. Calendar months start at 0 and Joda months at 1, hence the +1. An
			// exam dated 5 March at 14:37 starts at 14:37:00 on 5 March.
			DateTime start = new DateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), calHour.get(Calendar.HOUR_OF_DAY), calHour.get(Calendar.MINUTE), 0, 0);
			// The duration is taken as minutes: 30 becomes 30*60*1000 = 1,800,000 ms.
			Duration duration = new Duration(exam.getDuration(ctx)*60*1000);
			Interval examinationInterval = new Interval(start, duration);
			
			intervals.add(examinationInterval);
		}
		
		// read unavailable periods from the Events table
		EntityCollection eventsColl = eb.getEntityCollection(ctx, "pts.basic.Events");
		EntityFindConstraints constr1 = eventsColl.createConstraints(ctx);
		constr1.setExpression(constr1.eq(ctx, "entity", new EntityRef<PtsDoctor>(ctx, this)));
		constr1.andExpression( constr1.eq(ctx, "available", false));
		
		EntityFindSet set1 = eventsColl.findEntities(ctx, constr1, 10);
		Date nextDate;
		try
		{
			for(int i=1;i<=set1.getSize();i++)
			{
				PtsEvent ev = (PtsEvent)set1.getEntityAt(ctx, i);
				CronExpression cronExp = new CronExpression(ev.getCronExpression());
				// Quartz returns the first fire time strictly after startDate. The loop then steps
				// forward until the schedule ends (null) or a fire time reaches endDate. A daily
				// 09:00 cron over Monday 00:00 to Wednesday 00:00 yields starts on Monday 09:00
				// and Tuesday 09:00.
				nextDate = cronExp.getNextValidTimeAfter(startDate);
				while(nextDate != null)
				{
					if(!nextDate.before(endDate))
						break;
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(nextDate);
					DateTime start = new DateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0, 0);
					// Each occurrence lasts the event's own duration, starting at its minute with
					// seconds cleared.
					Interval unavailableInterval = new Interval(start, ev.getEventDuration());
					intervals.add(unavailableInterval);
					nextDate = cronExp.getNextValidTimeAfter(nextDate);
				}
			}
		}
		catch(ParseException e)
		{
			ctx.logException(e);
			return null;
		}
		
		
		return intervals;
	}
	
	public PtsDoctorExpertise getExpertise(NoahContext ctx) throws NoahException {
		return this.expertiseRef.get(ctx);
	}

	public void setExpertise(NoahContext ctx, PtsDoctorExpertise expertise) throws NoahException {
		this.expertiseRef.set(ctx, expertise);
	}

	public boolean isDiagnosing() {
		return isDiagnosing;
	}

	public void setDiagnosing(boolean isDiagnosing) {
		this.isDiagnosing = isDiagnosing;
	}

	public PtsDoctorTitle getTitle(NoahContext ctx) throws NoahException {
		return this.titleRef.get(ctx);
	}

	public void setTitle(NoahContext ctx, PtsDoctorTitle title) throws NoahException {
		this.titleRef.set(ctx, title);
	}

	public void onInsert(NoahContext ctx) throws NoahException 
	{
		validateRequiredFields(ctx);
	}

	public void onUpdate(NoahContext ctx) throws NoahException 
	{
		validateRequiredFields(ctx);
	}
	
	private void validateRequiredFields(NoahContext ctx) throws NoahException
	{
	}

	/**
	 * Refuses removal while any exam names this doctor as requesting, diagnosing or first
	 * diagnosing doctor, and reports PTS0013 through the context.
	 */
	@Override
	public void onBeforeRemove(NoahContext ctx) throws NoahException {
		EntityCollection examColl = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
		EntityFindConstraints constr = examColl.createConstraints(ctx);
		constr.setExpression( constr.or( 
				constr.eq(ctx, "requestingDoctor", this),
				constr.or
				(
						constr.eq(ctx, "diagnosingDoctor", this),
						constr.eq(ctx, "firstDiagnosingDoctor", this)
				)
		));
		
		// Only the existence of a match matters, so the size is compared with zero.
		if(examColl.findEntities(ctx, constr, 1).getSize() > 0)
			ctx.handleException("PTS0013");
	}

	/**
	 * Runs after removal and deletes every department relation row that pointed at this doctor, so
	 * no relation keeps referring to it.
	 */
	@Override
	public void onAfterRemove(NoahContext ctx) throws NoahException {
		// remove the department relations
		EntityCollection eb = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.personnel.DptDoctorRel");
		EntityFindConstraints constrs = eb.createConstraints(ctx);
		
		constrs.setExpression(constrs.eq(ctx, "doctor",  this));
		
		eb.removeEntities(ctx, constrs);
	}

	public int getPendingDiagnosisExams() {
		return pendingDiagnosisExams;
	}

	public int getPendingVerificationExams() {
		return pendingVerificationExams;
	}
	
	/**
	 * Expands the doctor's events flagged available into intervals within the window, using the
	 * same cron stepping as getBusyIntervals. It returns null for a null window or an unparsable
	 * cron expression. Examinations are not read here.
	 */
	public ArrayList<Interval> getAvailableIntervals(NoahContext ctx, Interval interval, PtsExamCategory category, PtsExamSubCategory subCategory) throws NoahException
	{
		if(interval==null)
			return null;
		ArrayList<Interval> intervals = new ArrayList<Interval>();
		Date startDate = interval.getStart().toDate();
		Date endDate = interval.getEnd().toDate();
		String uuid = null;
		
		EntityCollection eventsColl = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.basic.Events");
		EntityFindConstraints constr = eventsColl.createConstraints(ctx);
		EntityFindConstraints constr1 = eventsColl.createConstraints(ctx);
		
		constr1.setExpression(constr1.eq(ctx, "entity", this));
		constr1.andExpression( constr1.eq(ctx, "available", true));
		
		EntityFindSet set1 = eventsColl.findEntities(ctx, constr1, 10);
		Date nextDate;
		try
		{
			for(int i=1;i<=set1.getSize();i++)
			{
				PtsEvent ev = (PtsEvent)set1.getEntityAt(ctx, i);
				CronExpression cronExp = new CronExpression(ev.getCronExpression());
				nextDate = cronExp.getNextValidTimeAfter(startDate);
				while(nextDate != null)
				{
					if(!nextDate.before(endDate))
						break;
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(nextDate);
					DateTime start = new DateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0, 0);
					Interval availableInterval = new Interval(start, ev.getEventDuration());
					intervals.add(availableInterval);
					nextDate = cronExp.getNextValidTimeAfter(nextDate);
				}
			}
		}
		catch(ParseException e)
		{
			ctx.logException(e);
			return null;
		}
		
		return intervals;
	}
	
}
