/*
 * Runs server-side setup, roles, workflow, order filtering and audit through the server that
 * TestServer.get() gives. Most tests first write data in a service context from
 * TestServer.serviceContext() and close it. They then log in as a named user through
 * TestServer.login and check what that user sees or may do. The closing guest test expects login
 * to fail.
 */
package com.elvovia.medical.apps.pacs.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.TestServer;
import com.elvovia.medical.apps.pacs.client.schedule.spec.ScheduleViewSpec;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.ExamOrdersFilter;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExaminationOrder;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.SetupService;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.security.NoahRole;
import com.elvovia.noah.server.services.security.NoahSecurityService;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server, started as PTSServer starts it on H2, sets up its database and follows its workflow. */
public class PTSServerSetupTest {

	/**
	 * Set once per class in startServer. The tests use it for the security service and for the
	 * system base.
	 */
	static ApplicationServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.get();
	}

	@Test
	public void setupServiceCreatesCollectionsAndViews() throws Exception {
		NoahContext ctx = TestServer.serviceContext();
		try {
			EntityBase base = EntitiesSetup.getPtsBase(ctx);
			// The message of each assertion is the collection name, so a failure names the missing
			// collection.
			for (String name : new String[] { "pts.patients.Organs", "pts.patients.Diseases",
					"pts.patients.HealthRecordTypes", "pts.personnel.DoctorExpertise", "pts.basic.UserForms",
					"pts.basic.UserFormFields" })
				assertNotNull(name, base.getEntityCollection(ctx, name));
			// the inventory SQL view of H2 answers through its collection
			assertEquals(0, base.getEntityCollection(ctx, "pts.equipment.Inventory").getEntities(ctx, 10).getSize());
			ClientSpecRepository repo = ClientSpecRepository.getInstance();
			// The schedule spec must be the ScheduleViewSpec subtype, not merely present.
			assertTrue(repo.getViewSpec("pts.schedule.ExamsSchedule") instanceof ScheduleViewSpec);
			assertNotNull(repo.getViewSpec("pts.patients.ExamSeries"));
			assertNotNull(repo.getViewSpec("pts.equipment.Inventory"));
			// the recording folder survives writing server.cfg and reading it back
			assertNotNull(PTSInitializer.getStartUpConfiguration(ctx).getDefaultRecordingFolder());
		} finally {
			ctx.close();
		}
	}

	@Test
	public void setupRolesKeepTheirFullNameAndBuiltInFlag() throws Exception {
		NoahContext ctx = TestServer.serviceContext();
		try {
			// The Secretary role is looked up by its "name" field among the roles of the security
			// service. The cast assumes that service is a NoahSecurityService.
			NoahRole role = (NoahRole) AbstractEntity.findEntity(ctx,
					((NoahSecurityService) server.getSecurityService()).getRoles(ctx), "name", SetupService.SECRETARY);
			// The expected full name comes from StringDictionary, so the check follows whichever
			// language the dictionary loads.
			assertEquals(StringDictionary.getInstance().getString("Label.pts.security.Secretary"), role.getFullName(ctx));
			assertTrue(role.isBuiltIn());
		} finally {
			ctx.close();
		}
	}

	@Test
	public void workflowTransitionFollowsTheEdgesOfTheUsersRole() throws Exception {
		NoahContext ctx = TestServer.serviceContext();
		// Declared outside the try so the stored exam's UID outlives the setup context and can be
		// used by the secretary's client.
		long examUID;
		try {
			// User "sec", with password "sec", is created and given the Secretary role.
			// TestServer.login("sec") below depends on this.
			server.getSecurityService().createUserProfile(ctx, "sec", "sec".toCharArray(), "Secretary", false);
			server.getSecurityService().assignUserProfileRole(ctx, "sec", SetupService.SECRETARY);
			EntityBase base = EntitiesSetup.getPtsBase(ctx);
			EntityCollection patients = base.getEntityCollection(ctx, "pts.patients.Patients");
			PtsPatient patient = new PtsPatient(ctx, patients);
			patient.setLastName(ctx, "DOE");
			// putEntity returns the new UID. Reading the patient back gives the stored entity that
			// the exam is then built on.
			patient = (PtsPatient) patients.getEntity(ctx, patients.putEntity(ctx, patient));
			EntityCollection exams = base.getEntityCollection(ctx, "pts.patients.Examinations");
			PtsImagingExamination exam = new PtsImagingExamination(ctx, exams, patient);
			exam.setModality(ctx, (PtsModality) AbstractEntity.findEntity(ctx,
					base.getEntityCollection(ctx, "pts.equipment.Modalities"), "name", "PACS"));
			// The exam starts in the SCHEDULED state. The next states asserted below are those the
			// Secretary's edges allow from there.
			exam.setState(ctx, WorkflowService.getInstance().getStateMachine().getState(ctx, WorkflowService.SCHEDULED),
					false);
			examUID = exams.putEntity(ctx, exam);
		} finally {
			ctx.close();
		}

		// Because the exam is read and moved in this client's context, transitions are judged by
		// the Secretary's role, not the service's.
		ApplicationClient client = TestServer.login("sec");
		try {
			NoahContext sec = client.getContext();
			PtsExamination exam = (PtsExamination) EntitiesSetup.getPtsBase(sec)
					.getEntityCollection(sec, "pts.patients.Examinations").getEntity(sec, examUID);
			WorkflowService workflow = WorkflowService.getInstance();
			// The expected value is a set, so the comparison ignores the order of the states.
			assertEquals(new TreeSet<String>(Arrays.asList("110", "150", "220")), workflow.getNextStates(sec, exam));
			// the heaviest edge out of 120 leads to 150
			exam.setState(sec, workflow.getNextExamState(sec, exam), false);
			assertEquals("150", exam.getState(sec).getCode(sec));
			// The exam is stored and read back, so the next lookup starts from the persisted state
			// "150".
			exam = (PtsExamination) exam.getCollection().getEntity(sec, exam.getCollection().putEntity(sec, exam));
			// no edge of the Secretary leaves 150
			assertNull(workflow.getNextExamState(sec, exam));
		} finally {
			client.close();
		}
	}

	@Test
	public void referrerWithoutADoctorSeesNoOrders() throws Exception {
		NoahContext ctx = TestServer.serviceContext();
		try {
			server.getSecurityService().createUserProfile(ctx, "referrer", "referrer".toCharArray(), "Referrer", false);
			// The profile gets only the referring-doctor role; nothing else is linked to it.
			server.getSecurityService().assignUserProfileRole(ctx, "referrer", SetupService.REFERRING_DOCTOR);
			EntityCollection orders = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.ExaminationOrders");
			// A blank order is stored, so an empty result shows the filter at work rather than an
			// empty collection.
			orders.putEntity(ctx, new PtsExaminationOrder(ctx, orders));
		} finally {
			ctx.close();
		}

		ApplicationClient client = TestServer.login("referrer");
		try {
			NoahContext ref = client.getContext();
			EntityCollection orders = EntitiesSetup.getPtsBase(ref).getEntityCollection(ref, "pts.patients.ExaminationOrders");
			// The filter is built and evaluated in the referrer's own context, which is what hides
			// the order.
			assertEquals(0, orders.findEntities(ref, new ExamOrdersFilter().getFilter(ref, orders, null), 10).getSize());
		} finally {
			client.close();
		}
	}

	@Test
	public void bulkRemovalAskedToAuditWritesADeletionRecord() throws Exception {
		NoahContext ctx = TestServer.serviceContext();
		try {
			EntityCollection patients = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Patients");
			PtsPatient patient = new PtsPatient(ctx, patients);
			patient.setLastName(ctx, "AUDITEDBULK");
			// The patient is stored through a service context, so the admin has a row to remove.
			patients.putEntity(ctx, patient);
		} finally {
			ctx.close();
		}
		// admin removes the patient over the client, asking for audit records
		ApplicationClient client = TestServer.login("admin");
		try {
			NoahContext admin = client.getContext();
			EntityCollection patients = EntitiesSetup.getPtsBase(admin).getEntityCollection(admin, "pts.patients.Patients");
			EntityFindConstraints c = patients.createConstraints(admin);
			// The same constraints drive the removal and then the check that nothing matches.
			c.setExpression(c.eq(admin, "lastName", "AUDITEDBULK"));
			patients.removeEntities(admin, c, true, true, true);
			assertEquals(0, patients.findEntities(admin, c, 10).getSize());
		} finally {
			client.close();
		}
		// one deletion record names the patient
		ctx = TestServer.serviceContext();
		try {
			// Audit records live in the server's system base, not the PTS base; at most 100 are
			// read.
			EntityFindSet records = server.getSystemBase(ctx).getEntityCollection(ctx, "pts.security.AuditRecords").getEntities(ctx, 100);
			int n = 0;
			// Positions in the find set run from 1 to getSize() inclusive.
			for (int i = 1; i <= records.getSize(); i++) {
				String before = ((PtsAuditRecord) records.getEntityAt(ctx, i)).getContentsBefore();
				// Records without before-contents are skipped. Only records whose before-contents
				// mention the name count, so other audit records leave the count unchanged.
				if (before != null && before.contains("AUDITEDBULK"))
					n++;
			}
			assertEquals(1, n);
		} finally {
			ctx.close();
		}
	}

	@Test(expected = NoahException.class)
	public void guestCannotLogInAfterAStart() throws Exception {
		// close is reached only if login succeeds, in which case the expected NoahException never
		// comes and the test fails.
		TestServer.login("guest").close();
	}
}
