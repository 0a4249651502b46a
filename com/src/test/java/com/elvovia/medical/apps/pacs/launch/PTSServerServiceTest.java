package com.elvovia.medical.apps.pacs.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvovia.medical.apps.pacs.ProgramStart;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The server as a service starts, and its stop call shuts it down and ends its JVM. */
public class PTSServerServiceTest {

	/** In the service's JVM, the wrapper's part: main on a thread of its own, stop on a request (a line on standard input). */
	public static void main(final String[] args) throws Exception {
		new Thread(() -> PTSServerService.main(args)).start();
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		PTSServerService.stop();
	}

	@Test
	public void startsThenStopsOnItsStopCall() throws Exception {
		ProgramStart p = new ProgramStart();
		try {
			p.start(PTSServerServiceTest.class.getName());
			ProgramStart.waitFor(() -> p.get("/update?node=version"));
			p.process.getOutputStream().write('\n');
			p.process.getOutputStream().flush();
			p.process.waitFor(60, TimeUnit.SECONDS);
			assertEquals(0, p.process.exitValue());
			assertNull(p.get("/update?node=version"));
		} finally {
			p.close();
		}
	}
}
