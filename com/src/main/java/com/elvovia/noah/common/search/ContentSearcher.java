/*
 * Scans a file line by line for a regular expression and appends one Occurance per matching line,
 * listing every match start in that line.
 */
package com.elvovia.noah.common.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentSearcher {

	Pattern contentPattern;
	
	public ContentSearcher(String contentRegEx) {
		contentPattern = Pattern.compile(contentRegEx);
	}
	
	public void findOccurances(File file, ArrayList<Occurance> occurances) throws IOException {
		Matcher lMatcher;
		FileInputStream fis = new FileInputStream(file);
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(fis));
		try {
		String line;
		ArrayList<Integer> list = new ArrayList<Integer>();
		while((line = lnr.readLine()) != null) {
			lMatcher = contentPattern.matcher(line);
			// The scratch list is reused for each line; Occurance copies it, so clearing it leaves
			// earlier entries unchanged.
			list.clear();
			while(lMatcher.find()) {
				list.add(new Integer(lMatcher.start()));
			}
			if(list.size() > 0) {
				// getLineNumber is one-based here: after the first readLine it returns 1.
				occurances.add(new Occurance(file, lnr.getLineNumber(), list));
			}
		}
		} finally {
			lnr.close();
			fis.close();
		}
	}
	
}
