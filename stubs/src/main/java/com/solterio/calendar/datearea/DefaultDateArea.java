// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.datearea;

import com.solterio.ashape.interaction.MouseKeyInteractor;
import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.RootAShape;
import com.solterio.ashape.shapes.TextAShape;
import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.calendar.activity.Activity;
import com.solterio.calendar.activity.ActivityDepository;
import com.solterio.calendar.activity.ActivityInteractor;
import com.solterio.calendar.activity.renderer.AShapeRenderer;
import com.solterio.calendar.activity.renderer.ActivityViewRenderer;
import com.solterio.calendar.activity.view.ActivityView;
import com.solterio.calendar.category.CategoryDepository;
import com.solterio.calendar.grid.GridLineException;
import com.solterio.calendar.layout.ActivityLayout;
import com.solterio.calendar.layout.TimeBoundsLayout;
import com.solterio.util.dates.Boundaries;
import com.solterio.util.dates.DateChangeEvent;
import com.solterio.util.dates.DateFormatList;
import com.solterio.util.dates.ImmutableDateRange;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.numbers.AtEnd;
import com.solterio.util.gfx.geometry.numbers.AtFixed;
import com.solterio.util.gfx.geometry.numbers.AtFraction;
import com.solterio.util.gfx.geometry.numbers.AtRefNumber;
import com.solterio.util.gfx.geometry.numbers.AtStart;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The date area: paints the grid (a time grid of day columns, or day cells by week), the
 * selection and the activity views, and lets the user select dates and move and resize
 * activities. Moving or resizing sets the activity's range (snapped to the time rows), which
 * reports BASE_DATE_RANGE; the command of the dragging press, or "resizeStartPressed" /
 * "resizeEndPressed", is fired when the drag ends. The area subscribes the depository to its
 * grid's range whenever that changes.
 */
public class DefaultDateArea extends DateArea implements Scrollable {
	private static final long serialVersionUID = 1L;
	private static final ActivityLayout TIME_LAYOUT = new TimeBoundsLayout(new AtFixed(2), new AtStart(1), new AtEnd(-3), new AtStart(0), new AtEnd(0), 0,
			new AtFixed(14), new AtFixed(14), null, null, null);
	private static final ActivityLayout CELL_LAYOUT = new TimeBoundsLayout(new AtFixed(1), new AtStart(2), new AtEnd(-2), new AtStart(16), new AtEnd(-1), 0,
			new AtFixed(14), new AtFixed(14), new AtFixed(14), null, null);
	private static final int NONE = 0, MOVE = 1, RESIZE_START = 2, RESIZE_END = 3, SELECT = 4;

	// the look, set by the beans and the themes
	protected int cellType = Boundaries.DAY, cellCount = 1, rowHeight, minColumnWidth = 40;
	protected float hourHeight = 60;
	protected boolean showActivities = true;
	protected Integer selectionBoundaryType;
	protected Paint background = Color.WHITE, gridPaintEven = new Color(210, 210, 210), gridPaintOdd = new Color(232, 232, 232),
			dividerPaint = new Color(160, 160, 160), selectionPaint = new Color(90, 140, 230, 60), outsidePaint = new Color(238, 238, 238),
			alternatePaint = new Color(247, 247, 240), nowPaint = new Color(255, 248, 220), labelNowBackground = new Color(255, 225, 150),
			labelForeground = Color.DARK_GRAY, labelNowForeground;
	protected Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
	protected String labelDateFormat = "d", labelFirstDateFormat = "d MMM";
	protected AtRefNumber labelAlignX = new AtFraction(1), labelAlignY = new AtStart(0);
	protected AbsRect labelPlace = new AbsRect(new AtStart(2), new AtStart(1), new AtEnd(-3), new AtStart(14));
	protected GridLineException[] horizontalLineExceptions, verticalLineExceptions;
	protected ActivityLayout[] activityLayouts;
	protected Object activityPaintContext;
	protected final ActivityViewRenderer renderer = new AShapeRenderer();
	final List<JComponent> headers = new ArrayList<>();

	private Grid grid;
	private List<ActivityView> views;
	private ActivityView hoverView;
	private Set<AShape> hovered = Collections.emptySet();
	private int gesture;
	private Activity gActivity;
	private ImmutableDateRange gRange;
	private Point gPress;
	private int gPressDay;
	private long gAnchor;
	private MouseKeyInteractor gInteractor;
	private int selectionCount = 1;
	private final PropertyChangeListener changes;

	public DefaultDateArea() {
		setOpaque(true);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		WeakReference<DefaultDateArea> me = new WeakReference<>(this);
		// changes of activities, of the depository's activities and of categories rebuild the views;
		// the listeners hold the area weakly
		changes = e -> {
			DefaultDateArea a = me.get();
			if (a != null && !e.getPropertyName().startsWith("subscription_"))
				a.recreateActivityViews();
		};
		AbstractActivity.addStaticPropertyChangeListener(changes, true);
		ActivityDepository.getInstance().addPropertyChangeListener(new Weak(changes));
		CategoryDepository.addPropertyChangeListener(new Weak(changes));
	}

	@Override
	public void addNotify() {
		super.addNotify();
		subscribe();
	}

	/** Passes events on while the listener lives. */
	private static final class Weak implements PropertyChangeListener {
		private final WeakReference<PropertyChangeListener> ref;

		Weak(PropertyChangeListener l) { ref = new WeakReference<>(l); }

		public void propertyChange(java.beans.PropertyChangeEvent e) {
			PropertyChangeListener l = ref.get();
			if (l != null)
				l.propertyChange(e);
		}
	}

	// ----- settings

	public boolean isTimeGrid() { return cellType == Boundaries.HOUR || cellType == Boundaries.MINUTE; }

	/** The type of the time rows of the grid: 46 minutes or 45 hours make a time grid, other types day cells. */
	public void setPrimaryDimensionCellType(int type) {
		cellType = type;
		gridChanged();
	}

	/** How many units of the cell type one time row spans. */
	public void setPrimaryDimensionCellTypeCount(int count) {
		cellCount = Math.max(1, count);
		gridChanged();
	}

	int getRowMinutes() { return cellCount * (cellType == Boundaries.HOUR ? 60 : 1); }
	protected Integer getSelectionBoundaryType() { return selectionBoundaryType; }
	public void setSelectionBoundaryType(int type) { selectionBoundaryType = type; }

	public void setActivityLayouts(ActivityLayout[] layouts) {
		activityLayouts = layouts;
		recreateActivityViews();
	}

	public void setActivityPaintContext(Object context) {
		activityPaintContext = context;
		recreateActivityViews();
	}

	/** Adds a header that shows this area's grid; it is revalidated and repainted with the grid. */
	public void addHeader(JComponent header) { headers.add(header); }
	public ActivityViewRenderer getActivityViewRenderer() { return renderer; }

	/** Sets a look value by name (the bean and theme setters); repaints. */
	public void setLook(String name, Object value) {
		switch (name) {
		case "background": background = (Paint) value; break;
		case "gridEven": gridPaintEven = (Paint) value; break;
		case "gridOdd": gridPaintOdd = (Paint) value; break;
		case "divider": dividerPaint = (Paint) value; break;
		case "selection": selectionPaint = (Paint) value; break;
		case "outside": outsidePaint = (Paint) value; break;
		case "now": nowPaint = (Paint) value; break;
		case "labelNowBackground": labelNowBackground = (Paint) value; break;
		case "labelNowForeground": labelNowForeground = (Paint) value; break;
		case "labelForeground": labelForeground = (Paint) value; break;
		case "labelFont": labelFont = (Font) value; break;
		case "labelFormat": labelDateFormat = (String) value; break;
		case "labelFirstFormat": labelFirstDateFormat = (String) value; break;
		case "labelAlignX": labelAlignX = (AtRefNumber) value; break;
		case "labelAlignY": labelAlignY = (AtRefNumber) value; break;
		case "labelPlace": labelPlace = (AbsRect) value; break;
		case "hLineExceptions": horizontalLineExceptions = (GridLineException[]) value; break;
		case "vLineExceptions": verticalLineExceptions = (GridLineException[]) value; break;
		case "hourHeight": hourHeight = ((Number) value).floatValue(); gridChanged(); break;
		case "rowHeight": rowHeight = ((Number) value).intValue(); gridChanged(); break;
		case "showActivities": showActivities = (Boolean) value; recreateActivityViews(); break;
		default: throw new IllegalArgumentException(name);
		}
		repaint();
	}

	// ----- grid, views and subscription

	@Override
	public DateGrid getDateGrid() {
		if (grid == null || grid.w != getWidth() || (!grid.time && rowHeight <= 0 && grid.h != getHeight())) {
			grid = new Grid(this, getWidth(), getHeight());
			views = null;
		}
		return grid;
	}

	/** A grid of this area at another size (for printing). */
	public DateGrid getDateGrid(int width, int height) { return new Grid(this, width, height); }

	@Override
	protected void gridChanged() {
		grid = null;
		views = null;
		subscribe();
		revalidate();
		repaint();
		for (JComponent h : headers) {
			h.revalidate();
			h.repaint();
		}
	}

	@Override
	public void recreateActivityViews() {
		views = null;
		repaint();
	}

	/** Asks the depository for the activities of the grid's range. */
	protected void subscribe() {
		if (showActivities)
			ActivityDepository.getInstance().subscribe(this, new Grid(this, 0, 0).getDateRange());
	}

	private List<ActivityView> views() {
		Grid g = (Grid) getDateGrid();
		if (views == null)
			views = buildViews(g);
		return views;
	}

	/** The views of the activities the filters accept, laid out on the grid. */
	public List<ActivityView> buildViews(DateGrid dg) {
		Grid g = (Grid) dg;
		List<ActivityView> out = new ArrayList<>();
		RootAShape shape = renderer.getShape(activityPaintContext);
		if (!showActivities || shape == null)
			return out;
		ImmutableDateRange range = g.getDateRange();
		List<Activity> acts = new ArrayList<>();
		for (Activity a : ActivityDepository.getInstance().getActivities()) {
			ImmutableDateRange r = a.getBaseDateRange();
			if (r != null && r.overlaps(range.getStartMillis(), range.getEndMillis()) && (activityViewFilter == null || activityViewFilter.accept(a)))
				acts.add(a);
		}
		ActivityLayout layout = activityLayouts != null && activityLayouts.length > 0 ? activityLayouts[0] : g.time ? TIME_LAYOUT : CELL_LAYOUT;
		for (int row = 0; row < g.rows; row++)
			for (int day = 0; day < g.n; day++) {
				long ds = g.days[day], de = g.days[day + 1];
				List<ActivityView> cell = new ArrayList<>();
				for (Activity a : acts) {
					ImmutableDateRange r = a.getBaseDateRange();
					if (r.overlaps(ds, de) && (rowFilters == null || rowFilters.length == 0 || rowFilters[row].accept(a)))
						cell.add(new ActivityView(a, day, row, Math.max(ds, r.getStartMillis()), Math.min(de, r.getEndMillis()), r.getStartMillis() < ds,
								r.getEndMillis() > de));
				}
				if (cell.isEmpty())
					continue;
				layout.layout(g, day, row, cell);
				for (ActivityView v : cell) {
					v.interactor = new ActivityInteractor(v, shape, v.bounds, renderer.createContext(v, null), interactionListeners);
					out.add(v);
				}
			}
		return out;
	}

	private ActivityView viewAt(Point p) {
		List<ActivityView> vs = views();
		for (int i = vs.size() - 1; i >= 0; i--)
			if (!vs.get(i).bounds.isEmpty() && vs.get(i).bounds.contains(p))
				return vs.get(i);
		return null;
	}

	/** The view's resize side under p (0 start, 1 end) or -1; only in a time grid, at uncut ends. */
	private int resizeSide(ActivityView v, Point p) {
		int[] box = renderer.getShape(activityPaintContext).resizeBoxes;
		Rectangle b = v.bounds;
		if (!getDateGrid().isTimeGrid() || b.height < 3 * Math.max(box[0], box[1]))
			return -1;
		if (box[0] > 0 && !v.cutStart && p.y < b.y + box[0])
			return 0;
		if (box[1] > 0 && !v.cutEnd && p.y >= b.y + b.height - box[1])
			return 1;
		return -1;
	}

	// ----- painting

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		paintArea(g2, getDateGrid(), views());
		g2.dispose();
	}

	/** Paints the grid, the selection and the views. */
	public void paintArea(Graphics2D g, DateGrid dg, List<ActivityView> vs) {
		Grid gr = (Grid) dg;
		g.setPaint(background);
		g.fillRect(0, 0, gr.w, gr.h);
		long now = System.currentTimeMillis();
		ImmutableDateRange vis = getVisibleDateRange();
		boolean alternate = vis.getEndMillis() - vis.getStartMillis() > 40L * 24 * 3600 * 1000;
		for (int d = 0; d < gr.n; d++) {
			Rectangle r = gr.getDayRect(d);
			boolean today = now >= gr.days[d] && now < gr.days[d + 1];
			Paint bg = !vis.overlaps(gr.days[d], gr.days[d + 1]) ? outsidePaint
					: alternate && Boundaries.calendar(gr.days[d], gr.tz, gr.locale).get(java.util.Calendar.MONTH) % 2 == 1 ? alternatePaint : today && gr.time ? nowPaint : null;
			if (bg != null) {
				g.setPaint(bg);
				g.fill(r);
			}
			if (!gr.time && labelDateFormat != null) {
				java.awt.geom.Rectangle2D lr = labelPlace.place(r, 0, 0);
				boolean first = d == 0 || Boundaries.calendar(gr.days[d], gr.tz, gr.locale).get(java.util.Calendar.DAY_OF_MONTH) == 1;
				if (today && labelNowBackground != null) {
					g.setPaint(labelNowBackground);
					g.fill(lr);
				}
				String text = new DateFormatList(first && labelFirstDateFormat != null ? labelFirstDateFormat : labelDateFormat, gr.locale).format(new Date(gr.days[d]), gr.tz, null, 0);
				TextAShape.paintText(g, text, lr, labelFont, today && labelNowForeground != null ? labelNowForeground : labelForeground, labelAlignX, labelAlignY, false, true);
			}
		}
		paintLines(g, gr);
		if (selection != null)
			for (int d = 0; d < gr.n; d++)
				if (selection.overlaps(gr.days[d], gr.days[d + 1]) && selection.getEndMillis() > selection.getStartMillis()) {
					Rectangle r = gr.getDayRect(d);
					if (gr.time) {
						int y1 = gr.getTimePos(d, selection.getStartMillis()), y2 = gr.getTimePos(d, selection.getEndMillis());
						r = new Rectangle(r.x, y1, r.width, y2 - y1);
					}
					g.setPaint(selectionPaint);
					g.fill(r);
				}
		for (ActivityView v : vs)
			if (!v.bounds.isEmpty())
				renderer.paint(g, v, activityPaintContext, v == hoverView ? hovered : null);
	}

	private void paintLines(Graphics2D g, Grid gr) {
		if (gr.time) {
			int step = gr.rowMinutes;
			while (step * gr.ppm < 8 && step < 60)
				step = step < 15 ? 15 : step < 30 ? 30 : 60;
			int count = 24 * 60 / step;
			for (int i = 1; i < count; i++) {
				int y = Math.round(i * step * gr.ppm);
				line(g, horizontalLineExceptions, i, count, i * step % 60 == 0 ? gridPaintEven : gridPaintOdd, 0, y, gr.w, true);
			}
			for (int d = 0; d < gr.n; d++) {
				Rectangle r = gr.getDayRect(d);
				for (int row = 1; row < gr.rows; row++)
					line(g, null, row, gr.rows, gridPaintEven, gr.getCellRect(d, row).x, 0, gr.h, false);
				if (d > 0)
					line(g, verticalLineExceptions, d, gr.n, dividerPaint, r.x, 0, gr.h, false);
			}
		} else {
			for (int i = 1; i < gr.lines; i++)
				line(g, horizontalLineExceptions, i, gr.lines, gridPaintOdd, 0, gr.lineY[i], gr.w, true);
			for (int i = 1; i < 7; i++)
				line(g, verticalLineExceptions, i, 7, gridPaintEven, gr.colX[i], 0, gr.h, false);
			for (int d = 0; d < gr.n && gr.rows > 1; d++)
				for (int row = 1; row < gr.rows; row++) {
					Rectangle c = gr.getCellRect(d, row);
					line(g, null, row, gr.rows, dividerPaint, c.x, c.y, c.width, true);
				}
		}
	}

	/** Draws line i of count at pos, across length from start, unless a line exception hides or repaints it. */
	private static void line(Graphics2D g, GridLineException[] ex, int i, int count, Paint p, int start, int pos, int length, boolean horizontal) {
		int a = start, b = start + length;
		GridLineException e = GridLineException.find(ex, i, count);
		if (e != null) {
			if (e.getThickness() <= 0)
				return;
			p = e.getPaint() != null ? e.getPaint() : p;
			a = start + Math.round(e.getStart(length));
			b = start + Math.round(e.getEnd(length));
		}
		if (p == null)
			return;
		g.setPaint(p);
		if (horizontal)
			g.drawLine(a, pos, b - 1, pos);
		else
			g.drawLine(pos, a, pos, b - 1);
	}

	// ----- mouse

	@Override
	protected void processMouseEvent(MouseEvent e) {
		handle(e);
		super.processMouseEvent(e);
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		if (!handle(e))
			super.processMouseMotionEvent(e);
	}

	/** Handles the event; true when the component's own listeners should not get it. */
	private boolean handle(MouseEvent e) {
		Grid gr = (Grid) getDateGrid();
		Point p = e.getPoint();
		switch (e.getID()) {
		case MouseEvent.MOUSE_MOVED: {
			ActivityView v = viewAt(p);
			hover(v, p);
			return v != null && v.interactor.isBlocked(p, e.getID());
		}
		case MouseEvent.MOUSE_EXITED:
			hover(null, p);
			return false;
		case MouseEvent.MOUSE_PRESSED: {
			ActivityView v = viewAt(p);
			gesture = NONE;
			if (v != null) {
				gInteractor = v.interactor;
				gActivity = v.getModel();
				gRange = gActivity.getBaseDateRange();
				gPress = p;
				gPressDay = gr.getDayAt(p);
				int side = resizeSide(v, p);
				if (side >= 0 && SwingUtilities.isLeftMouseButton(e))
					gesture = side == 0 ? RESIZE_START : RESIZE_END;
				else {
					v.interactor.processEvent(e);
					gesture = v.interactor.isDragArmed() ? MOVE : NONE;
				}
			} else if (gr.getDayAt(p) >= 0 && SwingUtilities.isLeftMouseButton(e)) {
				gesture = SELECT;
				gAnchor = unitStart(gr, p);
				select(gr, p);
			}
			return false;
		}
		case MouseEvent.MOUSE_DRAGGED:
			if (gesture == SELECT)
				select(gr, p);
			else if (gesture != NONE)
				drag(gr, p);
			return false;
		case MouseEvent.MOUSE_RELEASED: {
			int g = gesture;
			gesture = NONE;
			if (g == MOVE)
				gInteractor.processEvent(e);
			else if (g == RESIZE_START || g == RESIZE_END)
				gInteractor.fire(g == RESIZE_END ? "resizeEndPressed" : "resizeStartPressed", e);
			else if (g == SELECT && selection != null) {
				selectionSet();
				fireDateChange(DateChangeEvent.SELECTION_PRESSED, selection);
			} else {
				ActivityView v = viewAt(p);
				if (v != null)
					v.interactor.processEvent(e);
			}
			return false;
		}
		case MouseEvent.MOUSE_CLICKED: {
			ActivityView v = viewAt(p);
			if (v != null)
				v.interactor.processEvent(e);
			return false;
		}
		default:
			return false;
		}
	}

	private void hover(ActivityView v, Point p) {
		Set<AShape> h = new HashSet<>();
		Cursor c = null;
		if (v != null) {
			for (AShape s = v.interactor.hit(p); s != null; s = s.getParent())
				if (s.hoverTracked)
					h.add(s);
			int side = resizeSide(v, p);
			c = side == 0 ? Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR) : side == 1 ? Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR) : v.interactor.getCursor(p);
		}
		setCursor(c);
		if (v != hoverView || !h.equals(hovered)) {
			if (hoverView != null)
				repaint(hoverView.bounds);
			hoverView = v;
			hovered = h;
			if (v != null)
				repaint(v.bounds);
		}
	}

	private void drag(Grid gr, Point p) {
		long s = gRange.getStartMillis(), e = gRange.getEndMillis(), ns = s, ne = e;
		int day = gr.getDayAt(gr.clamp(p));
		if (gesture == MOVE) {
			int dd = day - gPressDay;
			long dm = gr.time ? Math.round((p.y - gPress.y) / gr.ppm / gr.rowMinutes) * (long) gr.rowMinutes : 0;
			ns = Boundaries.add(s, Boundaries.DAY, dd, gr.tz, gr.locale) + dm * 60000L;
			ne = ns + (e - s);
		} else {
			long t = gr.getNearestTime(p), min = gr.rowMinutes * 60000L;
			if (gesture == RESIZE_END)
				ne = Math.max(s + min, t);
			else
				ns = Math.min(e - min, t);
		}
		gActivity.setBaseDateRange(new ImmutableDateRange(ns, ne, false, gr.tz, gr.locale));
	}

	/** The start of the selection unit under p: the boundary type of the selection, else the grid's row or day. */
	private long unitStart(Grid gr, Point p) {
		long t = gr.getTimeAt(gr.clamp(p));
		Integer b = getSelectionBoundaryType();
		return b != null ? Boundaries.roundDown(t, b, gr.tz, gr.locale) : t;
	}

	private long unitEnd(Grid gr, long start, int count) {
		Integer b = getSelectionBoundaryType();
		if (b != null)
			return Boundaries.add(start, b, count, gr.tz, gr.locale);
		return gr.time ? start + count * gr.rowMinutes * 60000L : Boundaries.add(start, Boundaries.DAY, count, gr.tz, gr.locale);
	}

	/** A click selects a selection's size from the unit under the mouse; a drag selects the units it covers. */
	private void select(Grid gr, Point p) {
		long t = unitStart(gr, p);
		long s = Math.min(gAnchor, t), e = t == gAnchor ? unitEnd(gr, gAnchor, selectionCount) : unitEnd(gr, Math.max(gAnchor, t), 1);
		selection = new ImmutableDateRange(s, e, false, gr.tz, gr.locale);
		repaint();
	}

	@Override
	protected void selectionSet() {
		selectionCount = 1;
		if (selection != null) {
			Grid gr = (Grid) getDateGrid();
			while (selectionCount < 1000 && unitEnd(gr, selection.getStartMillis(), selectionCount) < selection.getEndMillis())
				selectionCount++;
		}
	}

	// ----- tooltips and scrolling

	@Override
	public String getToolTipText(MouseEvent e) {
		if (toolTipProvider == null)
			return null;
		JToolTip tip = createToolTip();
		return toolTipProvider.configureToolTip(tip, e, viewAt(e.getPoint())) != 0 ? tip.getTipText() : null;
	}

	@Override
	public Point getToolTipLocation(MouseEvent e) {
		return toolTipProvider != null ? new Point(e.getX(), e.getY() + toolTipProvider.getPostitionAdjustY()) : null;
	}

	/** Where the start of the range is in this area. */
	public Rectangle getRangeRect(long start, long end) {
		Grid gr = (Grid) getDateGrid();
		int d = 0;
		while (d < gr.n - 1 && gr.days[d + 1] <= start)
			d++;
		Rectangle r = gr.getDayRect(d);
		if (gr.time) {
			int y1 = gr.getTimePos(d, start), y2 = gr.getTimePos(d, end);
			return new Rectangle(r.x, y1, r.width, Math.max(1, y2 - y1));
		}
		return r;
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		// as wide as a week whatever the range, so the area keeps its place in split panes
		Grid gr = new Grid(this, 0, 0);
		return new Dimension(7 * minColumnWidth, gr.time ? gr.h : gr.lines * (rowHeight > 0 ? rowHeight : 60));
	}

	public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

	public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
		return isTimeGrid() ? Math.max(1, Math.round(hourHeight / 4)) : rowHeight > 0 ? rowHeight : 20;
	}

	public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? Math.max(1, visible.height - getScrollableUnitIncrement(visible, orientation, direction)) : visible.width;
	}

	public boolean getScrollableTracksViewportWidth() { return true; }
	public boolean getScrollableTracksViewportHeight() { return !isTimeGrid() && rowHeight <= 0; }
}
