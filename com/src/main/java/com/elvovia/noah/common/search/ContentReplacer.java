/*
 * Rewrites a file with every match of a regular expression replaced, and records one Occurance per
 * changed line. Lines are buffered in memory, and the whole file is rewritten only if some match
 * was found.
 */
package com.elvovia.noah.common.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentReplacer {

	Pattern contentPattern;
	String replacement;
	/**
	 * Exactly "unix" selects "\n" terminators; any other value selects "\r\n".
	 */
	String system;
	
	public ContentReplacer(String contentRegEx, String replacement, String system) {
		contentPattern = Pattern.compile(contentRegEx);
		this.replacement = replacement;
		this.system = system;
	}

	/**
	 * The list may already hold entries from other files, so growth rather than emptiness signals
	 * matches here: size 5 before and 7 after means two lines changed.
	 */
	public void replaceOccurances(File file, ArrayList<Occurance> occurances) throws IOException {
		int before = occurances.size();
		ArrayList<String> lines = generateReplacedLines(file, occurances);
		if(occurances.size() > before) {
			writeReplacedLines(file, lines);
		}
	}
	
	/**
	 * Returns all lines without their terminators. Line numbers are one-based counts from
	 * LineNumberReader, and columns are zero-based match starts.
	 */
	protected ArrayList<String> generateReplacedLines(File file, ArrayList<Occurance> occurances) throws IOException {
		ArrayList<String> replaced = new ArrayList<String>();
		Matcher lMatcher;
		FileInputStream fis = new FileInputStream(file);
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(fis));
		String line;
		ArrayList<Integer> list = new ArrayList<Integer>();
		try {
		while((line = lnr.readLine()) != null) {
			lMatcher = contentPattern.matcher(line);
			list.clear();
			while(lMatcher.find()) {
				list.add(new Integer(lMatcher.start()));
			}
			if(list.size() > 0) {
				occurances.add(new Occurance(file, lnr.getLineNumber(), list));
				lMatcher.reset();
				replaced.add(lMatcher.replaceAll(replacement));
			} else {
				replaced.add(line);
			}
		}
		} finally {
			lnr.close();
			fis.close();
		}
		return replaced;
	}
	
	/**
	 * Rewrites the file in the platform default charset and terminates every line, including the
	 * last.
	 */
	protected void writeReplacedLines(File file, ArrayList<String> lines) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter writer = new OutputStreamWriter(fos);
		int size = lines.size();
		try {
		for(int x = 0; x < size; x++) {
			writer.write(lines.get(x));
			if(system.equals("unix")) {
				writer.write('\n');
			} else {
				writer.write("\r\n");
			}
		}
		writer.flush();
		} finally {
			writer.close();
			fos.flush();
			fos.close();
		}
	}
}
