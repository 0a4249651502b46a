/*
 * Checks that the server's WorkflowService loads an existing workflow.bin without rewriting it,
 * both one written by StateMachineCreator for attikon and one holding text that is not a workflow.
 * Each test points FileTools' user folder at a temporary folder and restores the old one in
 * finally.
 */
package com.elvovia.medical.apps.pacs.server.workflow.stateMachines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.common.tools.FileTools;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** StateMachineCreator writes workflow.bin into the working folder, and the server's WorkflowService reads it. */
public class StateMachineCreatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheFileTheServerReads() throws Exception {
		File old = FileTools.getUserDir();
		FileTools.setUserDir(tmp.getRoot());
		try {
			StateMachineCreator.main(new String[] { "attikon" });
			File file = new File(tmp.getRoot(), "workflow.bin");
			// A fixed modification time lets the later check tell whether init rewrote the file,
			// as a rewrite would set a new time.
			file.setLastModified(1000000000000L);
			WorkflowService service = new WorkflowService();
			service.init();
			assertNotNull(service.stateMachine);
			// a file it could not read, it would write anew with its defaults
			assertEquals(1000000000000L, file.lastModified());
		} finally {
			FileTools.setUserDir(old);
		}
	}

	@Test
	public void aFileTheServerCannotReadIsKept() throws Exception {
		File old = FileTools.getUserDir();
		FileTools.setUserDir(tmp.getRoot());
		try {
			File file = new File(tmp.getRoot(), "workflow.bin");
			Files.write(file.toPath(), "not a workflow".getBytes());
			WorkflowService service = new WorkflowService();
			service.init();
			assertNotNull(service.stateMachine);
			// init must still yield a state machine, yet leave the unreadable bytes untouched.
			assertEquals("not a workflow", new String(Files.readAllBytes(file.toPath())));
		} finally {
			FileTools.setUserDir(old);
		}
	}
}
