/*
 * Finds files under a root whose names fully match a regular expression, then lists them, searches
 * or replaces their content, or rewrites their line delimiters. Every operation walks the tree the
 * same way: listFiles uses accept as its filter, directories are entered only in recursive mode,
 * and each matching file goes to a ContentSearcher, ContentReplacer or LineDelimiterReplacer built
 * once per call. Results accumulate in one list shared across the recursion.
 */
package com.elvovia.noah.common.search;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FileSearcher implements FileFilter {

	File root;
	Pattern filePattern;
	boolean recursive;

	public FileSearcher(String root, String pattern, boolean recursive) {
		this.root = new File(root);
		if(!this.root.isDirectory()) {
			throw new IllegalArgumentException("specified root is not a directory");
		}
		// The whole name must match, not just part of it: ".*\\.java" accepts "A.java" while
		// "\\.java" does not.
		this.filePattern = Pattern.compile(pattern);
		this.recursive = recursive;
	}

	public ArrayList<File> getFileList() {
		ArrayList<File> list = new ArrayList<File>();
		generateFileList(root, list);
		return list;
	}

	protected void generateFileList(File root, ArrayList<File> list) {
		File files[] = root.listFiles(this);
		// listFiles yields null when a path cannot be listed, and such directories are treated as
		// empty.
		int length = files != null ? files.length : 0;
		for(int x = 0; x < length; x++) {
			if(recursive && files[x].isDirectory()) {
				generateFileList(files[x], list);			
			} else if(!files[x].isDirectory()) {
				list.add(files[x]);			
			}
		}
	}


	public ArrayList<Occurance> getOccurances(String contentRegEx) throws IOException {
		ArrayList<Occurance> list = new ArrayList<Occurance>();
		ContentSearcher searcher = new ContentSearcher(contentRegEx);
     
		generateOccurances(root, list, searcher);
		
		return list;
	}
	
	protected void generateOccurances(File root, ArrayList<Occurance> list, ContentSearcher searcher) throws IOException {
		File files[] = root.listFiles(this);
		int length = files != null ? files.length : 0;
		for(int x = 0; x < length; x++) {
			if(recursive && files[x].isDirectory()) {
				generateOccurances(files[x], list, searcher);			
			} else if(!files[x].isDirectory()) {
				searcher.findOccurances(files[x], list);
			}
		}
	}

	/**
	 * Collects one Occurance per changed line across all visited files.
	 */
	public ArrayList<Occurance> replaceOccurances(String contentRegEx, String replacement, String system) throws IOException {
		ArrayList<Occurance> list = new ArrayList<Occurance>();
		ContentReplacer replacer = new ContentReplacer(contentRegEx, replacement, system);
     
		replaceOccurances(root, list, replacer);
		
		return list;
	}

	protected void replaceOccurances(File root, ArrayList<Occurance> occurances, ContentReplacer replacer) throws IOException {
		File files[] = root.listFiles(this);
		int length = files != null ? files.length : 0;
		for(int x = 0; x < length; x++) {
			if(recursive && files[x].isDirectory()) {
				replaceOccurances(files[x], occurances, replacer);
			} else if(!files[x].isDirectory()) {
				replacer.replaceOccurances(files[x], occurances); 
			}
		}
	}

	public void changeLineDelimiter(String system) throws IOException {
		LineDelimiterReplacer replacer = new LineDelimiterReplacer(system);
     
		changeLineDelimiter(root, replacer);
	}

	protected void changeLineDelimiter(File root, LineDelimiterReplacer replacer) throws IOException {
		File files[] = root.listFiles(this);
		int length = files != null ? files.length : 0;
		for(int x = 0; x < length; x++) {
			if(recursive && files[x].isDirectory()) {
				changeLineDelimiter(files[x], replacer);
			} else if(!files[x].isDirectory()) {
				replacer.replaceLineDelimiters(files[x]); 
			}
		}
	}
	
	/**
	 * In recursive mode directories pass so traversal can descend into them; otherwise they are
	 * rejected. Files pass only if their name matches.
	 */
	public boolean accept(File path) {
		if(recursive && path.isDirectory()) {
			return true;			
		} else if(!path.isDirectory()) {
			return filePattern.matcher(path.getName()).matches();	
		}
		return false;
	}
}
