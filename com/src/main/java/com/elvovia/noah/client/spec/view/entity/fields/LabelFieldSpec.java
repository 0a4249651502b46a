/*
 * A StringFieldSpec whose text converter is set to null at construction; formatting and parsing
 * are inherited.
 */
package com.elvovia.noah.client.spec.view.entity.fields;

public class LabelFieldSpec extends StringFieldSpec {
	private static final long serialVersionUID = -7102324805186339223L;

	public LabelFieldSpec(String bindingName, Class typeClass, String label) { 
		super(bindingName, typeClass, label);
		setTextConverter(null);
	}
}
