/*
 * Collects subdirectories under a root, optionally descending into them and keeping only those
 * whose name fully matches a regular expression. accept narrows each listing to directories, and
 * generateDirectoryList applies the name pattern itself, so recursion can pass through directories
 * that do not match.
 */
package com.elvovia.noah.common.search;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class DirectorySearcher implements FileFilter {

	File root;
	Pattern dirPattern;
	boolean recursive;

	public DirectorySearcher(String root, String dirPattern, boolean recursive) {
		this(new File(root), dirPattern, recursive);
	}
	
	public DirectorySearcher(File root, String dirPattern, boolean recursive) {
		this.root = root;
		if(this.root == null || !this.root.isDirectory()) {
			throw new IllegalArgumentException("specified root is not a directory");
		}
		// A null pattern keeps every directory.
		this.dirPattern = dirPattern != null ? Pattern.compile(dirPattern) : null ;
		this.recursive = recursive;
	}

	public ArrayList<File> getDirectoryList() {
		ArrayList<File> list = new ArrayList<File>();
		generateDirectoryList(root, list);
		return list;
	}

	protected void generateDirectoryList(File directory, ArrayList<File> list) {
		// In recursive mode every subdirectory is listed, so the pattern check below decides what
		// is kept. With pattern "s.*", "test" is skipped but still entered, so a nested "test/src"
		// can be found.
		File files[] = directory.listFiles(this);

		int length = files.length;
		for(int x = 0; x < length; x++) {
			if(dirPattern != null) {
				if(dirPattern.matcher(files[x].getName()).matches()) {
					list.add(files[x]);			
				}			
			} else {
				list.add(files[x]);			
			}
			if(recursive) {
				generateDirectoryList(files[x], list);
			}
		}
	}

	protected void replaceOccurances(File root, ArrayList<Occurance> occurances, ContentReplacer replacer) throws IOException {
		File files[] = root.listFiles(this);
		int length = files.length;
		for(int x = 0; x < length; x++) {
			if(recursive && files[x].isDirectory()) {
				replaceOccurances(files[x], occurances, replacer);
			} else if(!files[x].isDirectory()) {
				replacer.replaceOccurances(files[x], occurances); 
			}
		}
	}
	
	/**
	 * Files are always rejected; directories are filtered by name only when not recursive.
	 */
	public boolean accept(File path) {
		if(path.isDirectory()) {
			if(recursive) {
				return true;			
			} else if(dirPattern != null) {
				return dirPattern.matcher(path.getName()).matches();	
			}
			return true;
		}
		return false;
	}
}
