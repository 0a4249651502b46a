// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.datearea;

import com.solterio.beans.DateHeaderBean;
import com.solterio.calendar.header.CellDecorationRow;
import com.solterio.theme.Theme;
import com.solterio.theme.Themes;
import com.solterio.util.dates.DateFormatList;
import com.solterio.util.gfx.geometry.numbers.AtFixed;
import com.solterio.util.gfx.geometry.numbers.AtFraction;
import com.solterio.util.gfx.geometry.numbers.AtStart;

import java.awt.Font;
import java.awt.Paint;

/**
 * A container of a ThemeDateArea, whose headers come from the theme too: Header/North and
 * Header/West are "type|format|shorter format..." (a date-boundary type and date formats),
 * Header/North/size and Header/West/size their depth, Header/font their font. The header along the
 * days also gets a row of the area's row names when it has several rows.
 */
public class ThemeDateAreaContainer extends DateAreaContainer {
	private static final long serialVersionUID = 1L;

	public ThemeDateAreaContainer(String themeContext) {
		super(new ThemeDateArea(themeContext));
		applyHeaders();
	}

	public void setThemeContext(String context) {
		((ThemeDateArea) area).setThemeContext(context);
		applyHeaders();
	}

	private void applyHeaders() {
		Theme t = Themes.getTheme(((ThemeDateArea) area).getThemeContext());
		Font f = t.getValue("Header/font") != null ? Font.decode(t.getValue("Header/font").toString()) : new Font("SansSerif", Font.PLAIN, 11);
		boolean time = area.isTimeGrid();
		setHeaders(header(t, "North", f, time, time), header(t, "West", f, !time, time));
	}

	private static DateHeaderBean header(Theme t, String side, Font f, boolean rowNames, boolean time) {
		Object spec = t.getValue("Header/" + side);
		if (spec == null)
			return null;
		String s = spec.toString();
		int bar = s.indexOf('|');
		float size = ThemeDateArea.integer(t, "Header/" + side + "/size", 20);
		// labels along the days are centred in their cells, those of the times stand at the top
		CellDecorationRow dates = new CellDecorationRow(Integer.parseInt(s.substring(0, bar).trim()), new DateFormatList(s.substring(bar + 1), null), new AtFixed(size),
				null, null, null, null, new Font[] { f }, null, new AtFraction(0.5f), time && side.equals("West") ? new AtStart(1) : new AtFraction(0.5f));
		DateHeaderBean h = new DateHeaderBean();
		h.setHeaderRows(rowNames ? new CellDecorationRow[] { dates, new CellDecorationRow(0, null, new AtFixed(18), null, new Paint[] { new java.awt.Color(246, 246, 246) },
				null, null, new Font[] { f }, null, new AtFraction(0.5f), new AtFraction(0.5f)) } : new CellDecorationRow[] { dates });
		return h;
	}
}
