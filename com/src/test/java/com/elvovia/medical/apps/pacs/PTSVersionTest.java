/*
 * Runs PTSVersion.main once per option with System.out swapped for a buffer, then compares the
 * printed text. The original stream comes back in a finally block, so a throwing main leaves later
 * output intact.
 */
package com.elvovia.medical.apps.pacs;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The command-line tool PTSVersion prints the version in the form asked for. */
public class PTSVersionTest {

	private static String run(String arg) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			PTSVersion.main(new String[] { arg });
		} finally {
			System.setOut(out);
		}
		// trim drops the line end that println adds.
		return buf.toString().trim();
	}

	@Test
	public void printsEachForm() {
		assertEquals("2.1", run("-display"));
		assertEquals("2.1._REVISION_NUMBER_", run("-number"));
		assertEquals("21", run("-suffix"));
	}
}
