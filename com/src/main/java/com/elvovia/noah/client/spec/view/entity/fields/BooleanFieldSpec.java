/*
 * Converts a Boolean field value to and from the localized null, true and false labels held in
 * StringDictionary.
 */
package com.elvovia.noah.client.spec.view.entity.fields;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.StringDictionary;

public class BooleanFieldSpec extends EntityFieldSpec {
	private static final long serialVersionUID = 6716290321782967428L;

	public BooleanFieldSpec(String bindingName, Class typeClass, String label) { 
		super(bindingName, typeClass, label);
	}

	public int getType() {
		return 3;
	}

	public String format(Object value) {
		StringDictionary bundle = StringDictionary.getInstance();
		if(value == null) {
			return bundle.getString("Label.null");
		} else {
			// Any non-null value must be a Boolean, or the cast fails with ClassCastException.
			return bundle.getString(((Boolean)value).booleanValue() ? "Label.boolean.true" : "Label.boolean.false");
		}
	}

	public Object parse(String s) {
		if(s == null || s.trim().length() == 0) {
			return null;
		} else { 
			StringDictionary bundle = StringDictionary.getInstance();
			// Matching is exact and case-sensitive against the dictionary texts; text that matches
			// none of them yields null, the same result as the null label.
			if(s.equals(bundle.getString("Label.null"))) {
				return null;
			} else if(s.equals(bundle.getString("Label.boolean.true"))) {
				return true;
			} else if(s.equals(bundle.getString("Label.boolean.false"))) {
				return false;
			} else {
				return null;
			}
		}
	}
}
