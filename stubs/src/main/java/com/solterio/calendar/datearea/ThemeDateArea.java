// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.datearea;

import com.solterio.theme.Theme;
import com.solterio.theme.Themes;
import com.solterio.util.dates.Boundaries;
import com.solterio.util.dates.DateRange;

import java.awt.Color;
import java.awt.Font;

/**
 * A date area whose look comes from the theme of a context. Theme keys (all optional):
 * Layout/grid ("time" for day columns with the time of day, else day cells), Layout/rowMinutes,
 * Layout/hourHeight, Layout/rowHeight (0 fills the height), Layout/columnWidth (the narrowest day
 * column), Layout/activities (false shows none),
 * Range/type and Range/count (the first visible range, from today), Feel/Selection/boundary (the
 * date-boundary type a mouse selection snaps to), Label/format, Label/firstFormat, Label/font and
 * the colours (#rrggbb, or #aarrggbb) Color/background, Color/gridEven, Color/gridOdd,
 * Color/divider, Color/selection, Color/outside, Color/now, Color/labelNowBackground, Color/label.
 */
public class ThemeDateArea extends DefaultDateArea {
	private static final long serialVersionUID = 1L;
	private String themeContext;

	public ThemeDateArea(String themeContext) {
		this.themeContext = themeContext;
		Theme t = Themes.getTheme(themeContext);
		visibleRange = new DateRange(System.currentTimeMillis(), integer(t, "Range/type", Boundaries.DAY), integer(t, "Range/count", 1), null, null).getImmutable();
		applyTheme();
	}

	public String getThemeContext() { return themeContext; }

	public void setThemeContext(String context) {
		themeContext = context;
		applyTheme();
	}

	static int integer(Theme t, String key, int def) {
		Object v = t.getValue(key);
		return v instanceof Number ? ((Number) v).intValue() : v != null ? Integer.parseInt(v.toString().trim()) : def;
	}

	private static void color(DefaultDateArea a, Theme t, String key, String look) {
		Object v = t.getValue("Color/" + key);
		if (v != null)
			a.setLook(look, v instanceof Color ? v : new Color((int) Long.parseLong(v.toString().substring(1), 16), v.toString().length() > 7));
	}

	private void applyTheme() {
		Theme t = Themes.getTheme(themeContext);
		showActivities = !"false".equals(String.valueOf(t.getValue("Layout/activities")));
		hourHeight = integer(t, "Layout/hourHeight", 60);
		rowHeight = integer(t, "Layout/rowHeight", 0);
		minColumnWidth = integer(t, "Layout/columnWidth", 40);
		String[][] looks = { { "background", "background" }, { "gridEven", "gridEven" }, { "gridOdd", "gridOdd" }, { "divider", "divider" },
				{ "selection", "selection" }, { "outside", "outside" }, { "now", "now" }, { "labelNowBackground", "labelNowBackground" }, { "label", "labelForeground" } };
		for (String[] l : looks)
			color(this, t, l[0], l[1]);
		if (t.getValue("Label/format") != null)
			labelDateFormat = t.getValue("Label/format").toString();
		if (t.getValue("Label/firstFormat") != null)
			labelFirstDateFormat = t.getValue("Label/firstFormat").toString();
		if (t.getValue("Label/font") != null)
			labelFont = Font.decode(t.getValue("Label/font").toString());
		gridChanged();
	}

	@Override
	public boolean isTimeGrid() { return themeContext != null && "time".equals(Themes.getTheme(themeContext).getValue("Layout/grid")); }

	/** The explicit time rows when set (minute or hour cells), else the theme's Layout/rowMinutes. */
	@Override
	int getRowMinutes() {
		return cellType == Boundaries.MINUTE || cellType == Boundaries.HOUR ? super.getRowMinutes() : integer(Themes.getTheme(themeContext), "Layout/rowMinutes", 30);
	}

	@Override
	protected Integer getSelectionBoundaryType() {
		Object v = Themes.getTheme(themeContext).getValue("Feel/Selection/boundary");
		return v != null ? Integer.valueOf(integer(Themes.getTheme(themeContext), "Feel/Selection/boundary", 0)) : super.getSelectionBoundaryType();
	}
}
