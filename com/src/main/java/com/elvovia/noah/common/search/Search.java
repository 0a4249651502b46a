/*
 * Command-line entry point that dispatches to search, replace or lines on a file tree, always
 * walking it recursively. Each command echoes its arguments and treats an empty file pattern as
 * ".*". Search and replace also print each matching line. Errors inside the work are printed as
 * stack traces instead of ending the program with an error.
 */
package com.elvovia.noah.common.search;

import java.util.ArrayList;

public class Search {

	public static void main(String[] args) {
		System.out.println("File Search");
		System.out.println();
		// Every command needs at least four arguments, so this lower bound is checked first; each
		// branch then checks its exact count, which is six for replace.
		if(args.length < 4) {
			printUsage();
			return;
		}
		String command = args[0];
		if(command.equals("search")) {
			if(args.length != 4) {
				printUsage();
				return;
			}
			search(args[1], args[2], args[3]);
			return;
		}
		if(command.equals("lines")) {
			if(args.length != 4) {
				printUsage();
				return;
			}
			lines(args[1], args[2], args[3]);
			return;
		}
		if(command.equals("replace")) {
			if(args.length != 6) {
				printUsage();
				return;
			}
			replace(args[1], args[2], args[3], args[4], args[5]);
			return;
		}
		printUsage();
	}

	protected static void lines(String root, String filePattern, String system) {
		System.out.println(">> lines");
		System.out.println("root           : " + root);
		System.out.println("file pattern   : " + filePattern);
		System.out.println("system         : " + system);
		System.out.println();
		if(filePattern.equals("")) {
			filePattern = ".*";
		}
		FileSearcher searcher = new FileSearcher(root, filePattern, true);
		try {
			searcher.changeLineDelimiter(system);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Files are rewritten in place. System must be exactly "unix" to get "\n" terminators; any
	 * other value gives "\r\n".
	 */
	protected static void replace(String root, String filePattern, String contentPattern, String replacement, String system) {
		System.out.println(">> replace");
		System.out.println("root           : " + root);
		System.out.println("file pattern   : " + filePattern);
		System.out.println("content pattern: " + contentPattern);
		System.out.println("replacement    : " + replacement);
		System.out.println("system         : " + system);
		System.out.println();
		if(filePattern.equals("")) {
			filePattern = ".*";
		}
		FileSearcher searcher = new FileSearcher(root, filePattern, true);
		try {
			ArrayList<Occurance> occurances  = searcher.replaceOccurances(contentPattern, replacement, system);
			int size = occurances.size();
			// The count is of changed lines, not of matches: a line with three matches is one
			// Occurance.
			System.out.println(size + " lines found:");
			for(int x = 0; x < size; x++) {
				System.out.println(occurances.get(x));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Read-only counterpart of replace. FileSearcher throws IllegalArgumentException before the
	 * try when root is not a directory, so that error escapes main.
	 */
	protected static void search(String root, String filePattern, String contentPattern) {
		System.out.println(">> search");
		System.out.println("root           : " + root);
		System.out.println("file pattern   : " + filePattern);
		System.out.println("content pattern: " + contentPattern);
		System.out.println();
		if(filePattern.equals("")) {
			filePattern = ".*";
		}
		FileSearcher searcher = new FileSearcher(root, filePattern, true);
		try {
			ArrayList<Occurance> occurances  = searcher.getOccurances(contentPattern);
			int size = occurances.size();
			System.out.println(size + " lines found:");
			for(int x = 0; x < size; x++) {
				System.out.println(occurances.get(x));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected static void printUsage() {
		System.out.println("usage:");
		System.out.println("    lines \"<root>\" \"<file-pattern>\" (unix|windows)");
		System.out.println("    search \"<root>\" \"<file-pattern>\" \"<search-pattern>\"");
		System.out.println("    replace \"<root>\" \"<file-pattern>\" \"<search-pattern>\" \"<replacement>\" (unix|windows)");
		System.out.println();
	}

}
