/*
 * Holds a print option as a numeric code plus a display name, translating the name through the
 * string dictionary when it is a known key.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.noah.common.StringDictionary;

/**
 * Simple class for printing options 
 */
public class PtsPrintOption {
	long code;
	String name;

	public PtsPrintOption(long code, String name) {
		this.code = code;
		setName(name);
	}

	public long getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	/**
	 * A name that exists as a dictionary key is replaced by its translated text; any other string
	 * is stored as given. The constructor also goes through this method.
	 */
	public void setName(String name) {
		StringDictionary dict = StringDictionary.getInstance();
		if(dict.stringExists(name)){
			name = dict.getString(name);
		}
		
		this.name = name;
	}

	public String toString() {
		return getName();
	}
}
