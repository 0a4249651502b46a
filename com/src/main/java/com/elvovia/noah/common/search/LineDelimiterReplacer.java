package com.elvovia.noah.common.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Rewrites a file in place with every line ended by the delimiter of the given system: "unix"
 * gives LF, any other value CRLF.
 */
public class LineDelimiterReplacer {

	String delimiter;

	public LineDelimiterReplacer(String system) {
		delimiter = system.equals("unix") ? "\n" : "\r\n";
	}

	public void replaceLineDelimiters(File file) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(new FileInputStream(file)));
		try {
			String line;
			while((line = lnr.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			lnr.close();
		}
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
		try {
			for(String l : lines) {
				writer.write(l);
				writer.write(delimiter);
			}
		} finally {
			writer.close();
		}
	}
}
