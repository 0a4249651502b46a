/*
 * Renders template attributes for StringTemplate, formatting a Date with the SimpleDateFormat
 * pattern given as the format string.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.antlr.stringtemplate.AttributeRenderer;

public class StringTemplateDateRenderer implements AttributeRenderer {
	public String toString(Object o) {
		return o.toString() ;
	}
	public String toString(Object o, String s) {
		try {
			return (new SimpleDateFormat(s)).format((Date)o);
		}
		catch (Exception e) {
			// Both a bad pattern and a value that is not a Date end here, reported as an
			// unsupported format.
			throw new IllegalArgumentException("Unsupported format: " + s);
		}
	}
}
