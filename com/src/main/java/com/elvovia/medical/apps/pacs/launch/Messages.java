/*
 * Looks up localized launcher text in one resource bundle, which is loaded once when the class
 * initializes.
 */
package com.elvovia.medical.apps.pacs.launch;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.elvovia.medical.apps.pacs.launch.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in exclamation marks, such as !title!, instead
			// of throwing.
			return '!' + key + '!';
		}
	}

	public static String getString(String key, String[] params) {
		try {
			// The params fill placeholders such as {0}; a missing key falls back the same way.
			return MessageFormat.format(RESOURCE_BUNDLE.getString(key), (Object[]) params);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
