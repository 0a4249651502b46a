package com.elvovia.noah.client.spec.view.entity.fields;

/**
 * A string field whose value is never shown. Its own class, because form elements are chosen by
 * the exact spec class.
 */
public class PasswordFieldSpec extends StringFieldSpec {
	private static final long serialVersionUID = 4127798386062218307L;

	public PasswordFieldSpec(String bindingName, Class typeClass, String label) {
		super(bindingName, typeClass, label);
	}

	/**
	 * Any value other than null shows as a fixed mask.
	 */
	public String format(Object value) {
		return value == null ? super.format(null) : "********";
	}
}
