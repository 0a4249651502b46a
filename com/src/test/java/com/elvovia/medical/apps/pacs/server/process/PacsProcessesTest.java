/*
 * Drives two of the PACS server's processes in the shared test server and checks their effect on
 * stored data. Each test opens a service context before and closes it after; helpers store a
 * modality, a patient and exams through it. waitFor polls a condition every 100 ms until it
 * returns non-null, with no limit of its own, so the test timeout is what stops a wait that never
 * ends.
 */
package com.elvovia.medical.apps.pacs.server.process;

import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.TestServer;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsStatisticalReporting;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.services.process.DailyProcessSchedule;
import com.elvovia.noah.server.services.process.ProcessService;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The PACS's own server processes: the retention purge and the daily statistics. */
public class PacsProcessesTest {

	/**
	 * The server's process service and a service context, renewed for each test.
	 */
	ProcessService processes;
	NoahContext ctx;

	@Before
	public void open() throws Exception {
		processes = TestServer.get().getProcessService();
		ctx = TestServer.serviceContext();
	}

	@After
	public void close() throws Exception {
		ctx.close();
	}

	@Test(timeout = 60000)
	public void retentionPurgeRunsAtStartAndRemovesOldExams() throws Exception {
		// the start ran it to its end
		waitFor(() -> AbstractEntity.findEntity(ctx, processes.getProcessHistory(ctx).get(ctx), "name", "Imaging"));
		// The modality keeps exams 2 work days; one exam is 30 days old, the other made now.
		PtsModality modality = modality("RETAIN", 2);
		PtsPatient patient = patient("RETAIN");
		// 30L*24*3600*1000 is 2,592,000,000 ms, more than an int can hold, so the first factor is
		// a long.
		exam(patient, modality, new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000), WorkflowService.PERFORMED);
		long recent = exam(patient, modality, new Date(), WorkflowService.PERFORMED);

		// as its daily schedule starts it again
		processes.startProcess(ctx, "Imaging");
		// A Boolean false would end waitFor as well, so the condition gives null until exactly one
		// exam remains.
		waitFor(() -> patient.getExaminations(ctx).getEntities(ctx, 10).getSize() == 1 ? true : null);
		// The one left must be the recent exam, at position 1.
		assertEquals(recent, patient.getExaminations(ctx).getEntities(ctx, 10).getUIDAt(ctx, 1));
	}

	@Test(timeout = 60000)
	public void dailyStatisticsRunOnceEnabledAndResumeAfterPause() throws Exception {
		// enabled in server.cfg, the start scheduled it daily at that time
		DailyProcessSchedule schedule = (DailyProcessSchedule) AbstractEntity.findEntity(ctx,
				processes.getScheduledProcesses(ctx).get(ctx), "name", "Auto-Statistics");
		// The schedule must use the hour set in the startup configuration.
		assertEquals(PTSInitializer.getStartUpConfiguration(ctx).getAutoStatisticsHour(), schedule.getHour());
		// A new modality with its own 101 CLOSED exams gives data that only this test counts.
		PtsModality modality = modality("STATS", 0);
		PtsPatient patient = patient("STATS");
		for (int i = 0; i < 101; i++)
			exam(patient, modality, new Date(), WorkflowService.CLOSED);

		// as the schedule's timer starts it; paused during its first step of 100 exams
		processes.startProcess(ctx, schedule.getProcessName(ctx), schedule.getProcessParameters());
		processes.pauseProcess(ctx, "Statistics");
		// The status must reach 2 and still be 2 half a second later; only after resume does the
		// wait for status 6 begin.
		waitFor(() -> processes.getSingletonProcessInfo(ctx, "Statistics").getStatus() == 2 ? true : null);
		Thread.sleep(500);
		assertEquals(2, processes.getSingletonProcessInfo(ctx, "Statistics").getStatus());
		processes.resumeProcess(ctx, "Statistics");
		waitFor(() -> processes.getSingletonProcessInfo(ctx, "Statistics").getStatus() == 6 ? true : null);

		EntityCollection rows = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.reporting.StatisticalReporting");
		// Rows are matched on this test's modality only, and the counters of all matching rows are
		// summed to total the 101 exams.
		EntityFindConstraints byModality = rows.createConstraints(ctx);
		byModality.setExpression(byModality.eq(ctx, "modality", modality));
		EntityFindSet found = rows.findEntities(ctx, byModality, 10);
		int counted = 0;
		for (int i = 1; i <= found.getSize(); i++)
			counted += ((PtsStatisticalReporting) found.getEntityAt(ctx, i)).getCounter();
		assertEquals(101, counted);
	}

	/**
	 * Stores an active CT modality with the given retention and returns the copy read back by its
	 * new UID.
	 */
	PtsModality modality(String name, int retentionWorkDays) throws Exception {
		EntityCollection modalities = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.Modalities");
		PtsModality m = new PtsModality(ctx, modalities);
		m.setName(name);
		m.setManufacturer("Test");
		m.setModel("Test");
		m.setActive(true);
		m.setRetentionWorkDays(retentionWorkDays);
		m.setType(ctx, PtsModalityType.getType(ctx, PtsModalityType.CT));
		return (PtsModality) modalities.getEntity(ctx, modalities.putEntity(ctx, m));
	}

	PtsPatient patient(String name) throws Exception {
		EntityCollection patients = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Patients");
		PtsPatient patient = new PtsPatient(ctx, patients);
		patient.setLastName(ctx, name);
		return (PtsPatient) patients.getEntity(ctx, patients.putEntity(ctx, patient));
	}

	/**
	 * Stores an exam of the patient on the modality at the given date and workflow state, and
	 * returns its UID.
	 */
	long exam(PtsPatient patient, PtsModality modality, Date date, String state) throws Exception {
		EntityCollection exams = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
		PtsImagingExamination exam = new PtsImagingExamination(ctx, exams, patient);
		exam.setModality(ctx, modality);
		exam.setStartDate(ctx, date);
		exam.setState(ctx, WorkflowService.getInstance().getStateMachine().getState(ctx, state), false);
		return exams.putEntity(ctx, exam);
	}

	/**
	 * Any non-null result ends the wait; the condition is checked before the first sleep.
	 */
	static void waitFor(Callable<Object> condition) throws Exception {
		while (condition.call() == null)
			Thread.sleep(100);
	}
}
