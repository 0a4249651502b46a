// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util;

/** A value with a display name; toString gives the name (used in combo boxes). */
public class NameValuePair {
	private final String name;
	private final Object value;

	public NameValuePair(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public Object getValue() { return value; }
	@Override
	public String toString() { return name; }
}
