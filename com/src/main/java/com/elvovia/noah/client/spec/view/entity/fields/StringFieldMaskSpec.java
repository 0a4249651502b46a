/*
 * Holds mask settings for a string field: the mask text, the allowed and rejected characters, and
 * the placeholder options. Nothing here checks these values against each other; they are only
 * stored and returned.
 */
package com.elvovia.noah.client.spec.view.entity.fields;

public class StringFieldMaskSpec {
	String mask;
	String validCharacters;
	String invalidCharacters;
	String placeholder;
	char placeholderChar;
	boolean containsLiteralChars;

	/**
	 * The placeholder char starts as a space and literal characters are on by default; the
	 * character sets and the placeholder string stay null until set.
	 */
	public StringFieldMaskSpec(String mask) {
		this.mask = mask;
		this.placeholderChar = ' ';
		this.containsLiteralChars = true;
	}

	public boolean containsLiteralChars() {
		return this.containsLiteralChars;
	}

	public void setContainsLiteralChars(boolean b) {
		this.containsLiteralChars = b;
	}

	public String getInvalidCharacters() {
		return this.invalidCharacters;
	}

	public void setInvalidCharacters(String chars) {
		this.invalidCharacters = chars;
	}

	public String getMask() {
		return this.mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public String getPlaceholder() {
		return this.placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public char getPlaceholderChar() {
		return this.placeholderChar;
	}

	public void setPlaceholderChar(char char1) {
		this.placeholderChar = char1;
	}

	public String getValidCharacters() {
		return this.validCharacters;
	}

	public void setValidCharacters(String chars) {
		this.validCharacters = chars;
	}
}
