// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.theme;

/** Named settings of a calendar look, read by the theme date areas of its context. */
public interface Theme {
	Object getValue(String key);

	void putValue(String key, Object value);
}
