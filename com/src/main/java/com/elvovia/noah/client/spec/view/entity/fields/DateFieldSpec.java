/*
 * Formats and parses a date field value through a DateFormat chosen with the setters; the format
 * stays null until one of them is called.
 */
package com.elvovia.noah.client.spec.view.entity.fields;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.StringDictionary;

import java.text.DateFormat;

public class DateFieldSpec extends EntityFieldSpec {
	private static final long serialVersionUID = 831239705174901711L;

	DateFormat format;

	public DateFieldSpec(String bindingName, Class typeClass, String label) {
		super(bindingName, typeClass, label);
	}

	public DateFormat getFormat(){
		return format;
	}

	public void setFormat(DateFormat format) {
		// Stores a clone, so later changes to the caller's object do not reach this spec; a null
		// argument throws NullPointerException.
		this.format = (DateFormat)format.clone();
	}

	public void setTimeFormat() {
		this.format = DateFormat.getTimeInstance();
	}

	public void setDateTimeFormat() {
		this.format = DateFormat.getDateTimeInstance();
	}

	public int getType() {
		return 4;
	}

	public String format(Object value) {
		StringDictionary bundle = StringDictionary.getInstance();
		if(value == null) {
			return bundle.getString("Label.null");
		} else { 
			// With no format set, a non-null value throws NullPointerException here.
			return format.format(value);
		}
	}

	public Object parse(String s) {
		if(s == null || s.trim().length() == 0) {
			return null;
		} else {
			// Any parse failure, including a missing format, gives null instead of an exception.
			try {
				return format.parse(s);
			} catch(Exception ex) {
				return null;
			}
		}
	}
}
