/*
 * Deletes examinations older than each imaging modality's retention period, then removes patients
 * who have no examinations left. registerProcess registers a single instance with the process
 * service, replaces its daily schedule using the startup configuration and starts it at once. A
 * run calls initialize, which loads the qualifying modalities into activeModalities. It then calls
 * nextStep repeatedly, one modality per call, with currentStep shared as the 1-based position of
 * the modality being handled.
 */
package com.elvovia.medical.apps.pacs.server.process;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.services.process.DailyProcessSchedule;
import com.elvovia.noah.server.services.process.ProcessService;
import com.elvovia.noah.server.services.process.ServerProcess;
import com.elvovia.noah.server.services.process.ServerProcessParameters;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EnforceRetentionPeriodProcess extends ServerProcess {

    /**
     * Carries no settings beyond the base parameters; an instance is registered as the process
     * defaults.
     */
    public static class Parameters extends ServerProcessParameters {
	
	private static final long serialVersionUID = -669824627055440655L;

	public Parameters(NoahContext ctx) throws NoahException {
	    super(ctx);
	}
   }
    
    ArrayList<PtsModality> activeModalities;
    /**
     * Reset to 0 by initialize and raised by one at the start of each nextStep.
     */
    int currentStep;

    public static void registerProcess(NoahContext ctx) throws NoahException {
	EnforceRetentionPeriodProcess proc = new EnforceRetentionPeriodProcess(ctx);
	ProcessService psrv = ctx.getNode().getProcessService();
	psrv.registerSingletonProcess(ctx, proc);
	
	String procName = proc.getName();
	String schedName = "Auto-" + procName;

// Remove old schedule and create a new one fresh
	if (psrv.processScheduleExists(ctx, schedName))
	    psrv.cancelProcessSchedule(ctx, schedName);
	
	Parameters defaultParams = new Parameters(ctx);
	psrv.setDefaultProcessParams(ctx, procName, defaultParams);

	if (psrv.processScheduleExists(ctx, schedName))
	    psrv.cancelProcessSchedule(ctx, schedName);
	    
	// Both values come from the startup configuration; a negative hour leaves the process without
	// a daily schedule, but it is still started once below.
	int retentionHour = PTSInitializer.getStartUpConfiguration(ctx).getAutoRetentionPeriodHour();
	int retentionMinutes = PTSInitializer.getStartUpConfiguration(ctx).getAutoRetentionPeriodMinutes();
	    
	if (retentionHour >= 0) {	    
	    DailyProcessSchedule sched = new DailyProcessSchedule(ctx, schedName, "", retentionHour, retentionMinutes);
	    sched.setProcessName(procName);
	    psrv.scheduleProcess(ctx, sched);
	}
	psrv.startProcess(ctx, procName);
    }
	
    public EnforceRetentionPeriodProcess(NoahContext ctx) throws NoahException {
	super(ctx, "Imaging", "Retention Period Enforcer");
    }

    protected void initialize(NoahContext ctx, ServerProcessParameters oParams)
            throws NoahException {
	
	EntityCollection modalities = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.Modalities");
	
	EntityFindConstraints findCriteria = modalities.createConstraints(ctx);
	// Only modalities that are not user workstations, are active and keep exams for a positive
	// number of work days are cleaned.
	findCriteria.andExpression(findCriteria.eq(ctx, "userWorkstation", Boolean.FALSE));
	findCriteria.andExpression(findCriteria.eq(ctx, "active", Boolean.TRUE));
	findCriteria.andExpression(findCriteria.gt("retentionWorkDays", new Integer(0)));
	EntityFindSet activeModalities = modalities.findEntities(ctx, findCriteria, 10);

	int totalSteps = activeModalities.getSize();
	this.activeModalities = new ArrayList<>(totalSteps);
	// The find set is indexed from 1, so its entries are copied in order into a 0-based list.
	for (int i = 1; i <= totalSteps; i++)
	    this.activeModalities.add((PtsModality) activeModalities.getEntityAt(ctx, i));

	currentStep = 0;
    }

    protected boolean nextStep(final NoahContext ctx) throws NoahException {
	currentStep++;
	
	final int totalSteps = this.activeModalities.size();
	// With no qualifying modality the run ends at once, with no progress, message or patient
	// cleanup.
	if (totalSteps == 0)
	    return false;
	
	EntitySession mysession = new EntitySession(ctx) {

	    protected void process() throws NoahException {
		
		if (totalSteps > 0) {
		    // currentStep has already been incremented, so step 1 handles list index 0.
		    PtsModality modality = activeModalities.get(currentStep - 1);
		    
		    setMessage("Clearing old exams for modality " + modality.getName() + " (" + currentStep + "/" + totalSteps + ")");
		        
		    int retentionPeriod = modality.getRetentionWorkDays();

		    if (retentionPeriod > 0) {
			Calendar limitDate = new GregorianCalendar();
			// Counts back retentionPeriod days and takes an extra day whenever it starts from a
			// Sunday, so Sundays are not counted; from a Tuesday with 3 days it goes Tuesday to
			// Monday, Monday to Sunday, then Sunday to Saturday to Friday, keeping the current
			// time of day.
			for (int i = 0; i < retentionPeriod; i++) {
			    if (limitDate.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY)
				limitDate.add(GregorianCalendar.DATE, -1);
			    limitDate.add(GregorianCalendar.DATE, -1);
			}

			Date stopDate = limitDate.getTime();
			
			EntityCollection myexams = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
			EntityFindConstraints findCriteria = myexams.createConstraints(ctx);
			findCriteria.setProgressReporter(new ProcessProgressReporter());
			findCriteria.andExpression(findCriteria.eq(ctx, "modality", modality));
			// Exams of this modality dated at or before the cutoff instant are removed, with
			// progress reported to the process.
			findCriteria.andExpression(findCriteria.lte("date", stopDate));
			myexams.removeEntities(ctx, findCriteria);
		    }
		}
	    }
	};
	
	mysession.execute();
	
	int step;
	if (totalSteps > 0)
	    step = currentStep * 100/ totalSteps;
	else
	    step = 100;
	setProgress(step);
	
	if (step == 100) {
//	    Send a task to the server to delete patients w/o exams
	    deleteDanglingPatients(ctx);
	    setMessage("Done.");
	}
	
	// Returns false after the last modality, which ends the run.
	return currentStep != totalSteps;
    }
    
    protected void deleteDanglingPatients(final NoahContext ctx) throws NoahException {
	// The delete runs as a server task through the context, issuing plain SQL on the context's
	// connection.
	ctx.executeServerTask(
		new ApplicationServerTask() {

		    private static final long serialVersionUID = -3793700268371687932L;

		    public Object execute(final NoahContext ctx) throws NoahException {
			try (Statement sql = ctx.getConnection().createStatement()) {
			    
			    // Removes each patient whose jfxuid is no examination's patientRef, including
			    // patients whose exams were just removed.
			    String exp = "delete from elvovia.evo_patients where not (jfxuid in (select patientRef from elvovia.evo_examinations))";
			    sql.executeUpdate(exp);
			}
			catch (Exception ex) {
			    // Errors go to the context's handler instead of propagating, and the try statement
			    // closes the Statement in either case.
			    ctx.handleException(ex);
			}
			return null;
		    }

		    public int getExecutionTimeoutSecs() {
			return 0;
		    }
		}
	    );
    }

    protected void finalize(NoahContext ctx) throws NoahException {
    }
}
