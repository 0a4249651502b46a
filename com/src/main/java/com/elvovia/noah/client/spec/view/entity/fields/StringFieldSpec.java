/*
 * Describes a text field with an optional mask, multi-line mode, document filter and text
 * converter. Values are shown in double quotes and parsed back by stripping those quotes. The
 * nested TextConverter interface and its upper-case implementation turn input text into a
 * normalized form one character at a time.
 */
package com.elvovia.noah.client.spec.view.entity.fields;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.StringDictionary;

import java.io.Serializable;

import javax.swing.text.DocumentFilter;

public class StringFieldSpec extends EntityFieldSpec {
	private static final long serialVersionUID = -7798206721024042358L;

	protected StringFieldMaskSpec maskSpec;
	boolean isMultiLine;
	TextConverter textConverter;
	DocumentFilter textFilter;
	boolean allowCopyWhenNotEditable;

	public StringFieldSpec(String bindingName, Class typeClass, String label) { 
		super(bindingName, typeClass, label);
		this.isMultiLine = false;
	}

	public StringFieldMaskSpec getMask(){
		return maskSpec;
	}

	public void setMask(StringFieldMaskSpec maskSpec) {
		this.maskSpec = maskSpec;
	}

	public int getType() { 
		return 2;
	}

	public String format(Object value) {
		StringDictionary bundle = StringDictionary.getInstance();
		if(value == null) {
			return bundle.getString("Label.null");
		} else { 
			// E.g. abc is shown as "abc"; parse removes these quotes again.
			return '\"' + value.toString() + '\"';
		}
	}

	/**
	 * Strips at most one quote at each end and keeps inner spaces, so a quoted a b gives a b. Text
	 * that is blank before or after stripping, such as a lone quote, gives null. The null label is
	 * not recognized here and comes back as ordinary text.
	 */
	public Object parse(String s) {
		if(s == null || s.trim().length() == 0) {
			return null;
		} else {
			if(s.startsWith("\"")) {
				s = s.substring(1);
			}
			if(s.endsWith("\"")) {
				s = s.substring(0, s.length() - 1);
			}
			if(s.trim().length() == 0) {
				return null;
			}
		}
		return s;
	}

	public boolean isMultiLine() {
		return isMultiLine;
	}

	public void setMultiLine(boolean b) {
		isMultiLine = b;
	}

	public TextConverter getTextConverter() {
		return this.textConverter;
	}

	/**
	 * Installs a new TextUpperCaseConverter on each call and replaces any converter set before;
	 * the converter is null by default.
	 */
	public void setUpperCaseConverter() {
		setTextConverter(new StringFieldSpec.TextUpperCaseConverter());
	}
	
	public void setTextConverter(TextConverter textConverter) {
		this.textConverter = textConverter;
	}

	public DocumentFilter getTextFilter() {
		return this.textFilter;
	}

	public void setTextFilter(DocumentFilter filter) {
		this.textFilter = filter;
	}

	public boolean allowCopyWhenNotEditable() {
		return allowCopyWhenNotEditable;
	}

	public void setAllowCopyWhenNotEditable(boolean b) {
		allowCopyWhenNotEditable = b;
	}

	public static class TextUpperCaseConverter implements TextConverter {
		private static final long serialVersionUID = -8443469050085337111L;

		/**
		 * Converts char by char through convertChar, so the result always has the input's length,
		 * unlike String.toUpperCase, which may lengthen text.
		 */
		public String convertText(String s) {
			if(s == null) {
				return null;
			}
			char[] chars = s.toCharArray();
			for(int i=0, n=chars.length; i<n; i++) {
				chars[i] = convertChar(chars[i]);
			}
			return new String(chars);
		}
		
		public char convertChar(char c) {
			char u = Character.toUpperCase(c);
			// After upper-casing, seven specific characters are replaced by fixed characters; all
			// other characters pass through unchanged.
			if(u == '\u0386') {
				u = '\u0391';
			} else if(u == '\u038c') {
				u = '\u039f';
			} else if(u == '\u038A') {
				u = '\u0399';
			} else if(u == '\u0388') {
				u = '\u0395';
			} else if(u == '\u0389') {
				u = '\u0397';
			} else if(u == '\u038E') {
				u = '\u03A5';
			} else if(u == '\u038F') {
				u = '\u03A9';
			}
			return u;
		}
	}
	
	/**
	 * Serializable so converters can be held in serialized field specs; OptionsFieldSpec also uses
	 * this type for its converter.
	 */
	public static interface TextConverter extends Serializable {
		public String convertText(String s);
		public char convertChar(char c);		
	}
}
