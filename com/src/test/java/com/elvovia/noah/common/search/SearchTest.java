/*
 * Writes files under a temporary folder, runs the Search command line with the replace action, a
 * file-name regex, the search text, the replacement and unix, then reads the files back to see
 * which were rewritten and how their line endings came out.
 */
package com.elvovia.noah.common.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line tool Search replaces a string in the files of a folder whose names match. */
public class SearchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File write(File file, String text) throws Exception {
		// Creates missing parent folders, so paths such as sub/b.txt can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void replacesInTheMatchingFilesOfTheTree() throws Exception {
		File a = write(new File(tmp.getRoot(), "a.txt"), "hello world\nsay hello\n");
		// CRLF endings one folder down: the assertion expects LF, so the run must reach subfolders
		// and unix must rewrite the line endings.
		File b = write(new File(tmp.getRoot(), "sub/b.txt"), "none\r\nhello again\r\n");
		// c.dat fails the .*\.txt pattern, so it must keep its hello.
		File c = write(new File(tmp.getRoot(), "c.dat"), "hello\n");
		Search.main(new String[] { "replace", tmp.getRoot().getPath(), ".*\\.txt", "hello", "bye", "unix" });
		assertEquals("bye world\nsay bye\n", read(a));
		assertEquals("none\nbye again\n", read(b));
		assertEquals("hello\n", read(c));
	}

	@Test
	public void leavesFilesWithoutAMatchUntouched() throws Exception {
		File d = new File(tmp.getRoot(), "d.txt");
		// Latin-1 bytes with CRLF and no hello: the run must leave the file byte for byte, neither
		// re-encoded nor converted to LF.
		byte[] latin1 = "caf\u00e9\r\nnothing here".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(d.toPath(), latin1);
		Search.main(new String[] { "replace", tmp.getRoot().getPath(), ".*\\.txt", "hello", "bye", "unix" });
		assertArrayEquals(latin1, Files.readAllBytes(d.toPath()));
	}
}
