package com.elvovia.noah.common.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an INI file: "[section]" lines, then "key = value" lines; lines starting with ';' or '#'
 * are comments. Section and key names are matched ignoring case.
 */
public class IniEditor
{
	private final HashMap<String, HashMap<String, String>> sections = new HashMap<String, HashMap<String, String>>();

	public IniEditor()
	{
	}

	public void load(String file) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			HashMap<String, String> section = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					String name = line.substring(1, line.length() - 1).trim().toLowerCase();
					section = sections.get(name);
					if (section == null) {
						section = new HashMap<String, String>();
						sections.put(name, section);
					}
				}
				else if (section != null && line.length() > 0 && !line.startsWith(";") && !line.startsWith("#")) {
					int eq = line.indexOf('=');
					if (eq > 0)
						section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
				}
			}
		}
		finally {
			reader.close();
		}
	}

	/**
	 * The value of a key, or null when the section or the key is absent.
	 */
	public String get(String section, String key)
	{
		HashMap<String, String> s = sections.get(section.toLowerCase());
		return s == null ? null : s.get(key.toLowerCase());
	}

	public boolean hasSection(String section)
	{
		return sections.containsKey(section.toLowerCase());
	}
}
