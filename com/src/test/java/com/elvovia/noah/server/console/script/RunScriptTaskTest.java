/*
 * Starts a server through NoahServerJobsTest, runs two scripts as server tasks through a context,
 * and checks the printed text returned by one and the exception message of the one that throws.
 */
package com.elvovia.noah.server.console.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.NoahApplicationServer;
import com.elvovia.noah.server.NoahServerJobsTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's Scripts tab runs a RunScriptTask on the server and shows what the script printed.
 */
public class RunScriptTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void printedOutputComesBack() throws Exception {
		NoahApplicationServer server = NoahServerJobsTest.startServer(folder.getRoot());
		try {
			NoahContext ctx = NoahServerJobsTest.context(server);
			// print newline ends the output with CRLF, as the expected string shows.
			assertEquals("hello 3\r\n", ctx.executeServerTask(new RunScriptTask("print 'hello ' + (1 + 2); print newline")));
			try {
				ctx.executeServerTask(new RunScriptTask("println 'before'; throw new IllegalStateException('boom')"));
				fail();
			} catch (NoahException e) {
				// The message must start with the text printed before the throw and also carry the
				// exception's own message.
				assertTrue(e.getMessage(), e.getMessage().startsWith("before"));
				assertTrue(e.getMessage(), e.getMessage().contains("boom"));
			}
			ctx.close();
		} finally {
			// In finally, so the server stops even when an assertion fails.
			server.shutDown();
		}
	}
}
