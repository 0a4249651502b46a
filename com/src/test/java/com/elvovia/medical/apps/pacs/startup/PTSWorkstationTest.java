package com.elvovia.medical.apps.pacs.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.ProgramStart;

import java.io.File;

import org.junit.Test;

/**
 * The workstation, started by PTSWorkstation.main -test in a copy of com/home (run under
 * Xvfb), starts its in-process server and opens its frame logged in as @workstation.
 */
public class PTSWorkstationTest {

	public static void main(String[] args) throws Exception {
		PTSWorkstation.main(args);
		ProgramStart.reportFrame();
		System.exit(0);
	}

	@Test
	public void opensItsFrameLoggedIn() throws Exception {
		ProgramStart p = new ProgramStart();
		try {
			p.start(PTSWorkstationTest.class.getName(), "-test");
			assertEquals("@workstation", p.await("USER "));
			// the workstation edition leaves out the warehouse and security sections
			assertEquals("pts.patients pts.reports pts.personnel pts.equipment pts.parameters", p.await("SECTIONS "));
			assertEquals("shown", p.await("SWITCHBAR "));
			// -test puts its home, with the database of its server, under the working folder
			assertTrue(new File(p.dir, "nodes/workstation/data/elvovia.mv.db").isFile());
		} finally {
			p.close();
		}
	}
}
