// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.dates;

import java.awt.FontMetrics;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats from the longest to the shortest, separated by '|'; the first whose text fits is
 * used. A leading number cuts the text to that many characters ("1E" gives the weekday's first
 * letter).
 */
public class DateFormatList {
	private final List<SimpleDateFormat> formats = new ArrayList<>();
	private final List<Integer> cuts = new ArrayList<>();

	public DateFormatList(String patterns, Locale locale) {
		for (String p : patterns.split("\\|")) {
			int i = 0;
			while (i < p.length() && Character.isDigit(p.charAt(i)))
				i++;
			cuts.add(i > 0 ? Integer.valueOf(p.substring(0, i)) : null);
			formats.add(new SimpleDateFormat(p.substring(i), locale != null ? locale : Locale.getDefault()));
		}
	}

	/** The text of the first format that fits width (the last one if none does); fm may be null. */
	public String format(Date d, TimeZone tz, FontMetrics fm, int width) {
		String s = null;
		for (int i = 0; i < formats.size(); i++) {
			SimpleDateFormat f = formats.get(i);
			f.setTimeZone(tz);
			s = f.format(d);
			if (cuts.get(i) != null && s.length() > cuts.get(i))
				s = s.substring(0, cuts.get(i));
			if (fm == null || fm.stringWidth(s) <= width)
				break;
		}
		return s;
	}
}
