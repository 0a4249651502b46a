/*
 * Rebuilds the examination statistics as a stepped server process that can also run daily on a
 * schedule. registerProcess registers a single instance, sets its default parameters and, when a
 * start-up hour is set, adds a daily schedule. When the process runs, initialize first clears four
 * reporting collections and loads the matching examinations into the shared set. The framework
 * then calls nextStep repeatedly, and each call updates the statistics of up to 100 exams.
 * initialize must run before nextStep, because nextStep reads the set, the totals and the step
 * counter that initialize fills.
 */
package com.elvovia.medical.apps.pacs.server.process;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.services.process.DailyProcessSchedule;
import com.elvovia.noah.server.services.process.ProcessService;
import com.elvovia.noah.server.services.process.ServerProcess;
import com.elvovia.noah.server.services.process.ServerProcessParameters;

public class GenerateStatisticsProcess extends ServerProcess {
    /**
     * Size of set, which is fixed when initialize runs; nextStep's last step ends at this index.
     */
    int totalExams;
    final int examsPerStep = 100;
    /**
     * Number of nextStep calls the work needs; zero when no exam matches.
     */
    int totalSteps;
    int currentStep;
    /**
     * Found examinations, shared from initialize to every nextStep call and read by 1-based index.
     */
    EntityFindSet set;

    /**
     * Registers the process as a singleton, stores a default Parameters object for it and, if
     * configured, schedules it to run once a day at the start-up hour and minute.
     */
    public static void registerProcess(NoahContext uic) throws NoahException {
        ServerProcess process = new GenerateStatisticsProcess(uic);

        ProcessService scheduler = uic.getNode().getProcessService();
        scheduler.registerSingletonProcess(uic, process);

        String name = process.getName();
        // The schedule is named "Auto-" followed by the process name, so an existing schedule for
        // the same process is cancelled and replaced rather than duplicated.
        String scheduleName = "Auto-" + name;

        if (scheduler.processScheduleExists(uic, scheduleName))
            scheduler.cancelProcessSchedule(uic, scheduleName);

        Parameters parameters = new Parameters(uic);

        scheduler.setDefaultProcessParams(uic, name, parameters);

        if (scheduler.processScheduleExists(uic, scheduleName))
            scheduler.cancelProcessSchedule(uic, scheduleName);

        int hour = PTSInitializer.getStartUpConfiguration(uic).getAutoStatisticsHour();
        int minute = PTSInitializer.getStartUpConfiguration(uic).getAutoStatisticsMinutes();

        // A negative configured hour leaves the process without a daily schedule, so it only runs
        // when started in some other way.
        if (hour >= 0) {
            DailyProcessSchedule schedule = new DailyProcessSchedule(uic, scheduleName, "", hour, minute);
            schedule.setProcessName(name);
            scheduler.scheduleProcess(uic, schedule);
        }

    }

    public GenerateStatisticsProcess(NoahContext uic) throws NoahException {
        super(uic, "Statistics", "Examinations' Statistics");
    }

    static public class Parameters extends ServerProcessParameters {
        private static final long serialVersionUID = -669824627055440655L;

        public Parameters(NoahContext uic) throws NoahException {
            super(uic);
        }
    }

    /**
     * Clears the previous results, then finds the examinations to process and splits them into
     * steps of examsPerStep.
     */
    @Override
    protected void initialize(NoahContext uic, ServerProcessParameters parameters) throws NoahException {
        // Each reporting collection has entities removed with a freshly created constraint set
        // that has no expressions added, all in one entity session.
        new EntitySession(uic) {
            @Override
            protected void process() throws NoahException {
                EntityBase base = EntitiesSetup.getPtsBase(ctx);
                EntityCollection coll = base.
                        getEntityCollection(ctx, "pts.reporting.StatisticalReporting");
                EntityFindConstraints con = coll.createConstraints(ctx);
                coll.removeEntities(ctx, con);
                coll = base.getEntityCollection(ctx, "pts.reporting.BillingReporting");
                con = coll.createConstraints(ctx);
                coll.removeEntities(ctx, con);
                coll = base.getEntityCollection(ctx, "pts.reporting.InsuranceReporting");
                con = coll.createConstraints(ctx);
                coll.removeEntities(ctx, con);
                coll = base.getEntityCollection(ctx, "pts.reporting.CategoryReporting");
                con = coll.createConstraints(ctx);
                coll.removeEntities(ctx, con);
            }
        }.execute();

        EntityCollection coll = EntitiesSetup.getPtsBase(uic).
                getEntityCollection(uic, "pts.patients.Examinations");

        EntityFindConstraints con = coll.createConstraints(uic);
        // Only exams whose state code equals "210" and whose exam date is not null are selected.
        con.andExpression(con.eq(uic, "state.code", "210"));
        con.andExpression(con.neq(uic, "examDate", null));

        set = coll.
                findEntities(uic, con, 200);

        totalExams = set.getSize();
        totalSteps = 0;
        // Worked examples: 0 exams gives 0 steps, 50 gives 1 and 250 gives 250 / 100 + 1 = 3.
        // Because the +1 is always added, an exact multiple such as 200 also gives 3, and its last
        // step covers an empty range.
        if (totalExams > 0) {
            if (totalExams < examsPerStep) {
                totalSteps = 1;
            } else
                totalSteps = totalExams / examsPerStep + 1;
        }

        currentStep = 0;
    }

    /**
     * Advances one step, updates the statistics of that step's exams in a fresh entity session,
     * then reports progress. It returns false once the last step is done.
     */
    @Override
    protected boolean nextStep(NoahContext uic) throws NoahException {
        currentStep++;

        new EntitySession(uic) {
            @Override
            protected void process() throws NoahException {
                int step = currentStep;
                int totalSteps2 = totalSteps;
                int examsPerStep2 = examsPerStep;
                if (totalSteps2 > 0) {
                    // With 250 exams in 3 steps, step 1 covers 1..100, step 2 covers 101..200, and
                    // step 3 covers 201..250 because the last step ends at totalExams.
                    int i0 = (step - 1) * examsPerStep2 + 1;
                    // the last step runs up to the last exam
                    int i1 = step == totalSteps2
                            ?
                            totalExams
                            : (step * examsPerStep2);
                    setMessage("Calculating exams " + i0 + " to " + i1 + " of " + totalExams);
                    for (int i = i0; i <= i1; i++) {
                        PtsImagingExamination exam = (PtsImagingExamination) set.getEntityAt(ctx, i);
                        exam.updateStatistics(ctx);
                    }
                }
            }
        }.execute();

        // Integer percentage. For example, step 2 of 3 gives 2 * 100 / 3 = 66. With no steps the
        // result is 100 at once, so the message becomes "Done." and the method returns false.
        int progress = totalSteps > 0
                ? (currentStep * 100 / totalSteps) : 100;
        setProgress(progress);

        if (progress == 100) {
            setMessage("Done.");
        }
        return currentStep < totalSteps;
    }

    @Override
    protected void finalize(NoahContext uic) throws NoahException {


    }
}
