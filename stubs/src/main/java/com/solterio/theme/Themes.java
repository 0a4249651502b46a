// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.theme;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The themes by context. A theme file (.tme) is in java.util.Properties form: keys such as
 * "Layout/grid" or "Feel/Selection/boundary" with text values; the readers parse numbers, colours
 * (#rrggbb) and flags themselves.
 */
public final class Themes {
	private static final Map<String, Theme> THEMES = new ConcurrentHashMap<>();

	private Themes() { }

	/** The theme of the context, made empty when there is none yet. */
	public static Theme getTheme(String context) {
		return THEMES.computeIfAbsent(context, c -> new Theme() {
			private final Map<String, Object> values = new ConcurrentHashMap<>();

			public Object getValue(String key) { return values.get(key); }

			public void putValue(String key, Object value) {
				if (value == null)
					values.remove(key);
				else
					values.put(key, value);
			}
		});
	}

	/** Reads a theme file into the context's theme; replace first clears what the theme held. */
	public static void loadTheme(InputStream in, String context, boolean replace, boolean unusedNotify) throws IOException {
		Properties p = new Properties();
		p.load(in);
		if (replace)
			THEMES.remove(context);
		Theme t = getTheme(context);
		for (String k : p.stringPropertyNames())
			t.putValue(k, p.getProperty(k).trim());
	}
}
