package com.elvovia.medical.apps.pacs.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.medical.apps.pacs.ProgramStart;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

import java.io.File;

import org.junit.Test;

/**
 * The server, started by PTSServer.main in a copy of com/home, creates its H2 tables, answers
 * over HTTP, and keeps its data from one start to the next.
 */
public class PTSServerTest {

	/** In the server's JVM: starts it, then tells whether the patient of a former start is there and adds it. */
	public static void main(String[] args) throws Exception {
		PTSServer.main(args);
		NoahContext ctx = PTSServer.server.getSecurityService().createServiceContext(PTSServer.server.getService("Setup"));
		try {
			EntityCollection patients = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Patients");
			boolean found = AbstractEntity.findEntity(ctx, patients, "lastName", "KEPT") != null;
			if (!found) {
				PtsPatient patient = new PtsPatient(ctx, patients);
				patient.setLastName(ctx, "KEPT");
				patients.putEntity(ctx, patient);
			}
			System.out.println("FOUND " + found);
		} finally {
			ctx.close();
		}
	}

	@Test
	public void startsAnswersAndKeepsItsData() throws Exception {
		ProgramStart p = new ProgramStart();
		try {
			p.start(PTSServerTest.class.getName());
			assertEquals("false", p.await("FOUND "));
			assertTrue(new File(p.dir, "nodes/server/data/elvovia.mv.db").isFile());
			assertTrue(p.get("/update?node=version").contains("[@@@@" + PTSVersion.getVersionInfo() + "@@@@]"));
			p.stop();
			p.start(PTSServerTest.class.getName());
			assertEquals("true", p.await("FOUND "));
		} finally {
			p.close();
		}
	}
}
