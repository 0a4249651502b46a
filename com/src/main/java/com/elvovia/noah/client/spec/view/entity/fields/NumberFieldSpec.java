/*
 * Converts a numeric field value to and from text with a java.text.NumberFormat set by setFormat
 * or by one of the preset setters. A null value is shown as the dictionary null label, and blank
 * text parses to null.
 */
package com.elvovia.noah.client.spec.view.entity.fields;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.StringDictionary;

public class NumberFieldSpec extends EntityFieldSpec {
	private static final long serialVersionUID = -8300543973919558281L;

	protected java.text.NumberFormat format;
	boolean allowCopyWhenNotEditable;

	public NumberFieldSpec(String bindingName, Class typeClass, String label) { 
		super(bindingName, typeClass, label);
	}

	public java.text.NumberFormat getFormat(){
		return format;
	}

	public void setFormat(java.text.NumberFormat format) {
		// Clones the given format so the spec keeps its own copy; a null argument throws
		// NullPointerException.
		this.format = (java.text.NumberFormat)format.clone();
	}

	public int getType() {
		return 1;
	}

	/**
	 * The preset instances use the default locale, so the currency symbol and separators follow
	 * it.
	 */
	public void setCurrencyFormat() {
		this.format = java.text.NumberFormat.getCurrencyInstance();
	}

	public void setIntegerFormat() {
		this.format = java.text.NumberFormat.getIntegerInstance();
	}

	public void setPercentFormat() {
		this.format = java.text.NumberFormat.getPercentInstance();
	}

	public String format(Object value) {
		StringDictionary bundle = StringDictionary.getInstance();
		if(value == null) {
			return bundle.getString("Label.null");
		} else { 
			return format.format(value);
		}
	}

	public Object parse(String s) {
		if(s == null || s.trim().length() == 0) {
			return null;
		} else {
			try {
				// NumberFormat.parse reads from the start and may stop early, so 12abc gives 12,
				// and with setPercentFormat the text 50% gives 0.5. Failures, including a format
				// that was never set, return null.
				return format.parse(s);
			} catch(Exception ex) {
				return null;
			}
		}
	}

	/**
	 * Only stored and returned here; format and parse do not read it.
	 */
	public boolean allowCopyWhenNotEditable() {
		return allowCopyWhenNotEditable;
	}

	public void setAllowCopyWhenNotEditable(boolean b) {
		allowCopyWhenNotEditable = b;
	}
}
