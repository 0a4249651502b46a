// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.beans;

import com.solterio.calendar.datearea.DateAreaContainer;
import com.solterio.calendar.datearea.DefaultDateArea;
import com.solterio.calendar.grid.GridLineException;
import com.solterio.calendar.layout.ActivityLayout;
import com.solterio.util.dates.DateChangeListener;
import com.solterio.util.dates.DateRangeI;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.numbers.AtRefNumber;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A date area as a bean: the area in a scroll pane with its date headers, and setters for its look.
 * The replacement has one behaviour where the setters without a body choose between several:
 * categories are always followed, there is no design-time help, time runs down in a time grid
 * and days wrap at the day, the selection shows in one paint, and text is anti-aliased.
 */
public class DateAreaBean extends JComponent {
	private static final long serialVersionUID = 1L;
	private final DefaultDateArea area = new DefaultDateArea();
	private final DateAreaContainer container = new DateAreaContainer(area);
	private final Map<String, JComponent> headers = new HashMap<>();
	private DateHeaderBean north, west;

	public DateAreaBean() {
		setLayout(new BorderLayout());
		add(container, BorderLayout.CENTER);
	}

	public DefaultDateArea getDateArea() { return area; }
	public void addDateChangeListener(DateChangeListener l) { area.addDateChangeListener(l, false); }
	public void scrollToShowRange(DateRangeI range, float fx, float fy) { container.scrollToShowRange(range, fx, fy); }
	public void setActivityLayouts(ActivityLayout[] layouts) { area.setActivityLayouts(layouts); }
	public void setActivityPaintContext(String context) { area.setActivityPaintContext(context); }

	public void setNorthDateHeader(DateHeaderBean h) {
		north = h;
		container.setHeaders(north, west);
	}

	public void setWestDateHeader(DateHeaderBean h) {
		west = h;
		container.setHeaders(north, west);
	}

	public void setEastDateHeader(DateHeaderBean h) {
		h.setDateArea(area, false);
		setHeader(h, BorderLayout.EAST, 0);
	}

	/** Puts an extra header at a side (a "...Fill" constraint counts as its side); null removes it. */
	public void setHeader(JComponent header, String constraint, int unusedLayer) {
		String side = constraint.endsWith("Fill") ? constraint.substring(0, constraint.length() - 4) : constraint;
		JComponent old = headers.remove(side);
		if (old != null)
			remove(old);
		if (header != null) {
			headers.put(side, header);
			add(header, side);
		}
		revalidate();
		repaint();
	}

	public void setPrimaryDimensionCellType(int type) { area.setPrimaryDimensionCellType(type); }
	public void setPrimaryDimensionCellTypeCount(int count) { area.setPrimaryDimensionCellTypeCount(count); }

	/** The size of a time row; the hour height follows from it. */
	public void setPrimaryDimensionLayout(GridDimensionLayoutBean layout) {
		if (layout.getRowSize() > 0)
			area.setLook("hourHeight", 60f * layout.getRowSize() / area.getDateGrid().getRowMinutes());
	}

	/** The height of a line of day cells. */
	public void setSecondaryDimensionLayout(GridDimensionLayoutBean layout) {
		if (!area.isTimeGrid())
			area.setLook("rowHeight", layout.getRowSize());
	}

	public void setSelectionBoundaryType(int type) { area.setSelectionBoundaryType(type); }
	public void setSelectionPaint(Paint p) { area.setLook("selection", p); }
	public void setSelectionMousePressedPaint(Paint p) { area.setLook("selection", p); }
	public void setDividerPaint(Paint p) { area.setLook("divider", p); }
	public void setHorizontalGridLineExceptions(GridLineException[] e) { area.setLook("hLineExceptions", e); }
	public void setVerticalGridLineExceptions(GridLineException[] e) { area.setLook("vLineExceptions", e); }
	public void setHorizontalGridLinePaintEven(Paint p) { area.setLook("gridEven", p); }
	public void setHorizontalGridLinePaintOdd(Paint p) { area.setLook("gridOdd", p); }
	public void setVerticalGridLinePaintEven(Paint p) { area.setLook("divider", p); }
	public void setVerticalGridLinePaintOdd(Paint p) { area.setLook("gridEven", p); }
	public void setLabelAlignX(AtRefNumber x) { area.setLook("labelAlignX", x); }
	public void setLabelAlignY(AtRefNumber y) { area.setLook("labelAlignY", y); }
	public void setLabelDateFormat(String f) { area.setLook("labelFormat", f); }
	public void setLabelFirstDateFormat(String f) { area.setLook("labelFirstFormat", f); }
	public void setLabelFont(Font f) { area.setLook("labelFont", f); }
	public void setLabelForeground(Paint p) { area.setLook("labelForeground", p); }
	public void setLabelNowBackground(Paint p) { area.setLook("labelNowBackground", p); }
	public void setLabelNowForeground(Paint p) { area.setLook("labelNowForeground", p); }
	public void setLabelPlaceRect(AbsRect r) { area.setLook("labelPlace", r); }

	public void setCategoryAutoRevalidate(boolean b) { }

	public void setDesignTimeHelp(boolean b) { }

	public void setPrimaryDimension(int dimension) { }

	public void setWrapBoundary(Integer type) { }

	public void setSelectionMouseOverPaint(Paint p) { }

	public void setSelectionType(int type) { }

	public void setLabelAntiAlias(int mode) { }
}
