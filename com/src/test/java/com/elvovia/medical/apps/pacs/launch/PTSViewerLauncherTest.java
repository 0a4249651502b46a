package com.elvovia.medical.apps.pacs.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.ProgramStart;

import java.io.File;

import org.junit.Test;

/**
 * The viewer, started by PTSViewerLauncher.main in a copy of com/home (run under Xvfb),
 * opens its frame logged in as @viewer; with -runfromcd its database is a copy in the
 * temporary folder.
 */
public class PTSViewerLauncherTest {

	public static void main(String[] args) throws Exception {
		PTSViewerLauncher.main(args);
		ProgramStart.reportFrame();
		System.exit(0);
	}

	static void opensItsFrame(String data, String... args) throws Exception {
		ProgramStart p = new ProgramStart();
		try {
			p.start(PTSViewerLauncherTest.class.getName(), args);
			assertEquals("@viewer", p.await("USER "));
			assertTrue(new File(p.dir, data).isFile());
		} finally {
			p.close();
		}
	}

	@Test
	public void opensItsFrameLoggedIn() throws Exception {
		opensItsFrame("nodes/viewer/data/elvovia.mv.db");
	}

	@Test
	public void opensItsFrameFromCd() throws Exception {
		opensItsFrame("tmp/elvovia.viewer/nodes/viewer/data/elvovia.mv.db", "-runfromcd");
	}
}
