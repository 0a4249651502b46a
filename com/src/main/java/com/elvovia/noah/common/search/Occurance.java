/*
 * Holds where a pattern matched: the file's absolute path, a line number and the column of each
 * match start, printed for example as "/tmp/a.txt (line: 3, columns: 0,7)".
 */
package com.elvovia.noah.common.search;

import java.io.File;
import java.util.ArrayList;

public class Occurance {
	String fileName;
	int line;
	int columns[];
	
	public Occurance(File file, int line, ArrayList<Integer> list) {
		fileName = file.getAbsolutePath();
		this.line = line;
		int size = list.size();
		// Copied into an array so the caller may reuse and clear its list.
		columns = new int[size];
		for(int x = 0; x < size; x++) {
			columns[x] = list.get(x).intValue();
		}
	}

	public int[] getColumns() {
		return columns;
	}

	public int getLine() {
		return line;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		int length = columns.length;

		buffer.append(fileName);
		buffer.append(" (line: ").append(line).append(", columns: ");
		for(int x = 0; x < length; x++) {
			buffer.append(columns[x]);
			if(x < length - 1) {
				buffer.append(",");
			}
		}
		buffer.append(")");

		return buffer.toString();
	}
}
