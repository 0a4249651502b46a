/*
 * Builds a Swing schedule panel. The left column stacks a category tree, a year spinner and a
 * small overview calendar. The centre holds a main date area that is rebuilt from scratch whenever
 * the daily, weekly or monthly layout is chosen. A press or set selection in the overview goes
 * through setCurrentDateRange, which refreshes the view's activity source and moves the main area;
 * refresh then rebuilds the activity views, the tree and the per-category row filters. Clicks on
 * tree checks or labels rebuild the row filters, while a shared filter hides activities whose
 * categories are unchecked. initComponents must run before any layout setter because the setters
 * use overviewDateArea, and a layout setter must run before configureComponents because it uses
 * mainDateArea.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.medical.apps.pacs.entities.schedule.CategoriesManager;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.noah.common.tools.FontManager;
import com.solterio.ashape.interaction.InteractionEvent;
import com.solterio.ashape.interaction.InteractionListener;
import com.solterio.ashape.interaction.MouseInteractionEvent;
import com.solterio.ashape.interaction.MouseInteractionListener;
import com.solterio.ashape.interaction.MouseKeyInteractor;
import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.DrawAShape;
import com.solterio.ashape.shapes.FillAShape;
import com.solterio.beans.ActivityAShapeBean;
import com.solterio.beans.CategoryTreeBean;
import com.solterio.beans.DateAreaBean;
import com.solterio.beans.DateGroupConnectorBean;
import com.solterio.beans.DateHeaderBean;
import com.solterio.beans.DateSpinnerBean;
import com.solterio.beans.GridDimensionLayoutBean;
import com.solterio.beans.PaintPanelBean;
import com.solterio.calendar.activity.ActivityInteractor;
import com.solterio.calendar.activity.view.ActivityView;
import com.solterio.calendar.category.Categorizable;
import com.solterio.calendar.category.Category;
import com.solterio.calendar.category.CategoryDepository;
import com.solterio.calendar.category.CategoryFilter;
import com.solterio.calendar.datearea.DateArea;
import com.solterio.calendar.datearea.DefaultDateArea;
import com.solterio.calendar.decorators.GridLineDecorator;
import com.solterio.calendar.decorators.SubRowHeaderDecorator;
import com.solterio.calendar.grid.GridLineException;
import com.solterio.calendar.grid.GridLineRepetition;
import com.solterio.calendar.grid.OffsetException;
import com.solterio.calendar.header.CellDecorationRow;
import com.solterio.calendar.header.DefaultSubRowLevel;
import com.solterio.calendar.header.SubRowGridHeader;
import com.solterio.calendar.layout.ActivityLayout;
import com.solterio.calendar.layout.TimeBoundsLayout;
import com.solterio.util.MigUtil;
import com.solterio.util.dates.Boundaries;
import com.solterio.util.dates.BoundaryRounder;
import com.solterio.util.dates.DateChangeEvent;
import com.solterio.util.dates.DateChangeListener;
import com.solterio.util.dates.DateFormatList;
import com.solterio.util.dates.DateRange;
import com.solterio.util.dates.ImmutableDateRange;
import com.solterio.util.filter.Filter;
import com.solterio.util.gfx.RoundRectangle;
import com.solterio.util.gfx.ShapeGradientPaint;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.SizeSpec;
import com.solterio.util.gfx.geometry.numbers.AtEnd;
import com.solterio.util.gfx.geometry.numbers.AtFixed;
import com.solterio.util.gfx.geometry.numbers.AtFraction;
import com.solterio.util.gfx.geometry.numbers.AtStart;
import com.solterio.util.repetition.DefaultRepetition;
import com.solterio.util.states.ToolTipProvider;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JSchedule2 extends JPanel {
	private static final long serialVersionUID = 8261249880259139120L;
	/**
	 * Owning view, which may be null, and every use below checks it first. When it is set, its
	 * info source must be a ScheduledActivityBase and its view container must supply a client
	 * frame for wait mode.
	 */
	JScheduleView view;

	/**
	 * The steps run in a fixed order. initComponents creates overviewDateArea and the tree, and
	 * setWeeklyDateArea then builds the first main area; its settings call returns early because
	 * no tooltip provider exists yet. configureComponents finally installs the provider and filter
	 * on that area. The queued runnable runs on the event thread after the constructor returns and
	 * selects, in the overview, a range built from the current time with the week boundary and a
	 * count of 1.
	 */
	public JSchedule2(JScheduleView view) {
		this.view = view;
		initComponents();
		setBorder(new EmptyBorder(10, 10, 10, 10));
		setOpaque(true);
		setBackground(new Color(245, 239, 230));
		setSize(1000, 800);		
		setWeeklyDateArea();

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				overviewDateArea.getDateArea().setSelectedRange(new DateRange(
						System.currentTimeMillis(), Boundaries.WEEK, 1, null,
						null));
				overviewDateArea.scrollToShowRange(new DateRange(), 0f, 0.3f);
			}
		});

		this.configureComponents(CategoryDepository.getRoot().getId());
	}
	
	/**
	 * Each call adds one more checkbox sub-shape to activityAShape, so a second call stacks
	 * another one on top. The wheel setting goes only to the mainDateArea that exists at the time
	 * of the call; the tooltip provider and filter are also applied to later main date areas.
	 */
	public void configureComponents(Object rootCategoryId) {
		// Adding the checkbox A-SHape as a sub-shape to the border rectangle activity A-SHape.
		activityAShape.addSubShape(createCatAShape());

		// Setting the root category of the calendars tree.
		calendarsTree.setRootCategoryId(rootCategoryId);

		// Returns 0, declining a tip, for anything other than a mouse move over an activity view,
		// and 1 otherwise. A summary over 100 characters gets an opening table of width 300 so the
		// HTML tip wraps: a 150-character summary becomes "<html><table width=300>" plus the text,
		// while a 40-character one becomes just "<html>" plus the text. A null summary leaves the
		// tip text unchanged but still returns 1.
		mainToolTipProvider = new ToolTipProvider() {
			public int configureToolTip(JToolTip toolTip, MouseEvent mouseEvent,
					Object target) {
				if (mouseEvent.getID() != MouseEvent.MOUSE_MOVED || !(target instanceof ActivityView))
					return 0;

				toolTip.setForeground(Color.DARK_GRAY);
				String summary = ((ActivityView) target).getModel()
						.getSummary();
				if (summary != null)
					toolTip.setTipText("<html>"
							+ (summary.length() > 100 ? "<table width=300>"
									: "") + summary);

				return 1;
			}

			public int getPostitionAdjustY() {
				return 23;
			}
		};
		// Must follow the assignment above, since applyMainDateAreaSettings does nothing while the
		// provider is still null.
		applyMainDateAreaSettings();

		// Setting the default date / time format.
		ActivityInteractor.setDefaultDateTimeFormat(new SimpleDateFormat("HH:mm"));
		
		mainDateArea.getDateArea().addMouseWheelListener(
				new MouseWheelListener() {
					public void mouseWheelMoved(MouseWheelEvent e) {
					}
				});
	}

	/**
	 * Activity-view filter. It accepts any value that is not Categorizable or that has null
	 * category IDs. It rejects a categorizable value as soon as one of its IDs resolves to a
	 * category whose checkbox property is not true. IDs unknown to the depository are skipped, so
	 * an empty array or all-unknown IDs pass. Example: IDs [A, B], with A checked and B unchecked,
	 * return false when B is reached.
	 */
	static class CatCheckedFilter implements Filter {

		private static final long serialVersionUID = 688477093213095587L;

		public boolean accept(Object value) {
			if (!(value instanceof Categorizable))
				return true;
			Object[] chks = ((Categorizable) value).getCategoryIDs();
			if (chks == null)
				return true;

			for (int i = 0; i < chks.length; i++) {
				Category cc = CategoryDepository.getCategory(chks[i]);
				if (cc != null
						&& !MigUtil.isTrue(cc
								.getProperty(CategoryTreeBean.CHECK_SELECTED_KEY)))
					return false;
			}
			return true;
		}

		public String getName() {
			return "CatCheckedFilter";
		}
	}

	/**
	 * Builds the checkbox drawn on each activity: a light gray rounded fill whose edges sit at
	 * start offsets 3 and 11 on both axes, with a gray outline of stroke width 1. The activity
	 * title place begins at start offset 12, just past this box.
	 */
	private static AShape createCatAShape() {
		AbsRect place = new AbsRect(new AtStart(3), new AtStart(3),
				new AtStart(11), new AtStart(11));
		FillAShape border = new FillAShape("ctChkBb_l", new RoundRectangle(0,
				0, 1, 1, 6, 6), place, Color.LIGHT_GRAY, 3);
		DrawAShape outline = new DrawAShape("ctChkOl_l", null, AbsRect.FILL,
				Color.GRAY, new BasicStroke(1.0f), 3);
		// The outline was created with a null shape, so this attribute makes it use the rounded
		// rectangle of its parent fill.
		outline.setAttribute(AShape.A_SHAPE, AShape.A_INHERIT);
		border.addSubShape(outline);
		return border;
	}

	/**
	 * The early return covers the constructor's first setWeeklyDateArea call, which runs before
	 * configureComponents creates the provider. Each call makes a new CatCheckedFilter, one for
	 * each main area it is applied to.
	 */
	private void applyMainDateAreaSettings() {
		if (mainToolTipProvider == null)
			return;
		mainDateArea.getDateArea().setToolTipProvider(mainToolTipProvider);
		mainDateArea.getDateArea().setActivityViewFilter(new CatCheckedFilter());
	}

	/**
	 * Reuses the weekly grid and only narrows the overview selection to single days. The order
	 * matters: setWeeklyDateArea ends by setting the WEEK boundary, so running it after this line
	 * would undo the DAY setting.
	 */
	public void setDailyDateArea() {		
		setWeeklyDateArea();
		overviewDateArea.setSelectionBoundaryType(Boundaries.DAY);
	}

	/**
	 * Each call builds a brand-new DateAreaBean and assigns it to mainDateArea. The mouse wheel
	 * listener from configureComponents was attached to the previous bean and is not carried
	 * over; the tooltip provider and activity view filter are reapplied once configureComponents
	 * has run. It also reads overviewDateArea, so
	 * initComponents must have run first.
	 */
	public void setWeeklyDateArea() {		
				
		// West header labelling the time rows: one decoration row shows the hour as "HH" in
		// 12-point text, the other a literal "00" in 10-point text.
		DateHeaderBean boundDateHeader31 = new DateHeaderBean();
		
		CellDecorationRow cellDecorationRow42 = new CellDecorationRow(Boundaries.HOUR,new DateFormatList("HH",null),new AtFixed(19.0f),new AbsRect(new AtStart(0.0f),new AtStart(0.0f),new AtEnd(0.0f),new AtEnd(0.0f),null,null,null),null,new Paint[]{new Color(102,102,102)},new DefaultRepetition(0,1,new AtStart(0.0f),new AtStart(48.0f)),new Font[]{FontManager.create("Tahoma",Font.PLAIN,12)},new Integer[]{null},new AtEnd(0.0f),new AtStart(6.0f));
		CellDecorationRow cellDecorationRow43 = new CellDecorationRow(Boundaries.HOUR,new DateFormatList("'00'",null),new AtFixed(20.0f),new AbsRect(new AtStart(0.0f),new AtStart(0.0f),new AtEnd(0.0f),new AtEnd(0.0f),null,null,null),null,new Paint[]{new Color(102,102,102)},new DefaultRepetition(0,1,new AtStart(0.0f),new AtStart(48.0f)),new Font[]{FontManager.create("Tahoma",Font.PLAIN,10)},new Integer[]{null},new AtStart(2.0f),new AtStart(2.0f));
		boundDateHeader31.setHeaderRows(new CellDecorationRow[]{cellDecorationRow42,cellDecorationRow43});
		
		boundDateHeader31.setBackgroundPaint(new ShapeGradientPaint(new Color(255,255,255),new Color(234,234,234),0.0f,1.0f,0.5f,false));
		boundDateHeader31.setExpandToCorner(3);
		
		GridLineRepetition gridLineRepetitionException11 = new GridLineRepetition(0x7fffffff,0x7fffffff,new AtEnd(-1.0f),null,0,new Color(0,0,0),null,null);
		GridLineRepetition gridLineRepetitionException12 = new GridLineRepetition(0,0x7fffffff,new AtStart(0.0f),new AtStart(0.0f),0,new Color(0,0,0),null,null);
		GridLineRepetition gridLineRepetitionException13 = new GridLineRepetition(1,2,null,null,0,new Color(0,0,0),new AtStart(4.0f),new AtEnd(-4.0f));
		GridLineRepetition gridLineRepetitionException14 = new GridLineRepetition(0,1,null,null,1,new Color(204,204,204),new AtStart(4.0f),new AtEnd(-4.0f));
		boundDateHeader31.setGridLineExceptions(new GridLineException[]{new OffsetException(gridLineRepetitionException11),new OffsetException(gridLineRepetitionException12),new OffsetException(gridLineRepetitionException13),new OffsetException(gridLineRepetitionException14)});
		boundDateHeader31.setRowGap(0);

		
		// North header with two rows: the month name with a two-digit year, where the doubled
		// quote prints a literal apostrophe, and the weekday name with the day of the month.
		DateHeaderBean boundDateHeader30 = new DateHeaderBean();
		CellDecorationRow cellDecorationRow38 = new CellDecorationRow(Boundaries.MONTH,new DateFormatList("MMMM ''yy",null),new AtFixed(24.0f),new AbsRect(new AtStart(0.0f),new AtStart(0.0f),new AtEnd(0.0f),new AtEnd(0.0f),null,null,null),new Paint[]{new ShapeGradientPaint(new Color(229,229,229),new Color(247,247,247),90.0f,1.0f,0.5f,false)},new Paint[]{new Color(0,0,0)},null,new Font[]{FontManager.create("Tahoma",Font.BOLD,13)},new Integer[]{null},new AtFraction(0.5f),new AtFraction(0.5f));
		CellDecorationRow cellDecorationRow39 = new CellDecorationRow(Boundaries.DAY,new DateFormatList("EEEE dd",null),new AtFixed(18.0f),new AbsRect(new AtStart(0.0f),new AtStart(0.0f),new AtEnd(0.0f),new AtEnd(0.0f),null,null,null),new Paint[]{new ShapeGradientPaint(new Color(213,213,113),new Color(239,240,205),90.0f,1.0f,0.5f,false)},new Paint[]{new Color(102,102,102)},new DefaultRepetition(0,1,null,null),new Font[]{FontManager.create("Tahoma",Font.PLAIN,11)},new Integer[]{null},new AtFraction(0.5f),new AtFraction(0.5f));
		boundDateHeader30.setHeaderRows(new CellDecorationRow[]{cellDecorationRow38,cellDecorationRow39});
		boundDateHeader30.setBackgroundPaint(new Color(204,204,204));
		
		GridDimensionLayoutBean gridDimensionLayout3 = new GridDimensionLayoutBean();
		gridDimensionLayout3.setRowSizeNormal(new SizeSpec(new AtFixed(20.0f),null,null));
		GridDimensionLayoutBean gridDimensionLayout4 = new GridDimensionLayoutBean();
		gridDimensionLayout4.setRowSizeNormal(new SizeSpec(new AtFixed(100.0f),null,null));
		
		// Removing the old bean keeps the main area as the only CENTER child. Without it,
		// BorderLayout would lay out only the newest CENTER component while the old one stayed in
		// the container.
		if (mainDateArea != null)
			remove(mainDateArea);
		// Nothing is copied from the previous bean, so the row filters and visible range set on it
		// are not carried over until recreateFilterRows or setCurrentDateRange runs again.
		mainDateArea = new DateAreaBean();
		mainDateArea.setCategoryAutoRevalidate(true);
		mainDateArea.setNorthDateHeader(boundDateHeader30);
		mainDateArea.setPrimaryDimension(1);
		// The cell type and the count together make 30-minute cells, so with the wrap at each day
		// boundary one day holds 24 × 2 = 48 cells.
		mainDateArea.setPrimaryDimensionCellType(Boundaries.MINUTE);
		mainDateArea.setPrimaryDimensionCellTypeCount(30);
		mainDateArea.setPrimaryDimensionLayout(gridDimensionLayout3);	
		mainDateArea.setSecondaryDimensionLayout(gridDimensionLayout4);
		mainDateArea.setWestDateHeader(boundDateHeader31);
		mainDateArea.setWrapBoundary(new Integer(Boundaries.DAY));
		mainDateArea.setDesignTimeHelp(false);
		
		GridLineRepetition gridLineRepetitionException21 = new GridLineRepetition(0,0x7fffffff,null,null,1,new Color(192,192,192),null,null);
		GridLineRepetition gridLineRepetitionException22 = new GridLineRepetition(0x7fffffff,0x7fffffff,null,null,1,new Color(200,200,200),null,null);
		GridLineRepetition gridLineRepetitionException23 = new GridLineRepetition(0,2,null,new AtStart(0.0f),1,new Color(244,244,244),new AtStart(4.0f),new AtEnd(-4.0f));
		GridLineRepetition gridLineRepetitionException24 = new GridLineRepetition(0,1,null,new AtStart(0.0f),0,new Color(0,0,0),new AtStart(4.0f),new AtEnd(-4.0f));
		GridLineRepetition gridLineRepetitionException25 = new GridLineRepetition(0,2,new AtStart(48.0f),null,1,new Color(244,244,244),new AtStart(4.0f),new AtEnd(-4.0f));
		GridLineRepetition gridLineRepetitionException26 = new GridLineRepetition(0,1,new AtStart(48.0f),null,0,new Color(0,0,0),new AtStart(4.0f),new AtEnd(-4.0f));
		GridLineRepetition gridLineRepetitionException27 = new GridLineRepetition(0,2,null,null,1,new Color(224,224,224),new AtStart(4.0f),new AtEnd(-4.0f));
		GridLineRepetition gridLineRepetitionException28 = new GridLineRepetition(1,2,null,null,1,new Color(237,237,237),new AtStart(4.0f),new AtEnd(-4.0f));
		mainDateArea.setHorizontalGridLineExceptions(new GridLineException[]{new OffsetException(gridLineRepetitionException21),new OffsetException(gridLineRepetitionException22),new OffsetException(gridLineRepetitionException23),new OffsetException(gridLineRepetitionException24),new OffsetException(gridLineRepetitionException25),new OffsetException(gridLineRepetitionException26),new OffsetException(gridLineRepetitionException27),new OffsetException(gridLineRepetitionException28)});
		mainDateArea.setHorizontalGridLinePaintEven(new Color(224,224,224));
		mainDateArea.setHorizontalGridLinePaintOdd(new Color(237,237,237));
		GridLineRepetition gridLineRepetitionException29 = new GridLineRepetition(0,0x7fffffff,null,null,1,new Color(204,204,204),null,null);
		GridLineRepetition gridLineRepetitionException30 = new GridLineRepetition(0x7fffffff,0x7fffffff,null,null,1,new Color(204,204,204),null,null);
		mainDateArea.setVerticalGridLineExceptions(new GridLineException[]{new OffsetException(gridLineRepetitionException29),new OffsetException(gridLineRepetitionException30)});
		mainDateArea.setVerticalGridLinePaintEven(new Color(224,224,224));
		mainDateArea.setVerticalGridLinePaintOdd(new Color(224,224,224));
		applyMainDateAreaSettings();

		add(mainDateArea, BorderLayout.CENTER);
		overviewDateArea.setSelectionBoundaryType(Boundaries.WEEK);
	}

	/**
	 * Month layout: one weekday header row, rows 80 high, and a date label in each cell. Unlike
	 * the weekly layout, it registers the bean's date-change listener, so
	 * mainDateAreaDateRangeChanged runs only in this layout. It also adds its wheel listener to
	 * the bean itself rather than to the inner date area.
	 */
	public void setMonthlyDateArea() {
		
		DateHeaderBean boundDateHeader27 = new DateHeaderBean();
		CellDecorationRow cellDecorationRow36 = new CellDecorationRow(Boundaries.DAY,new DateFormatList("EEEE",null),new AtFixed(17.0f),new AbsRect(new AtStart(0.0f),new AtStart(0.0f),new AtEnd(0.0f),new AtEnd(0.0f),null,null,null),null,new Paint[]{new Color(255,255,255)},new DefaultRepetition(0,1,null,null),new Font[]{FontManager.create("Tahoma",Font.BOLD,12)},new Integer[]{null},new AtFraction(0.5f),new AtFraction(0.5f));
		boundDateHeader27.setHeaderRows(new CellDecorationRow[]{cellDecorationRow36});
		boundDateHeader27.setBackgroundPaint(new ShapeGradientPaint(new Color(175,129,64),new Color(212,182,139),90.0f,1.0f,0.5f,false));
		boundDateHeader27.setTextAntiAlias(5);
		
		GridDimensionLayoutBean gridDimensionLayout5 = new GridDimensionLayoutBean();
		gridDimensionLayout5.setRowSizeNormal(new SizeSpec(new AtFixed(80.0f),null,null));
		
		if (mainDateArea != null)
			remove(mainDateArea);
		mainDateArea = new DateAreaBean();
		// Activities are placed by a TimeBoundsLayout whose bounds pass through a BoundaryRounder
		// on the day boundary.
		mainDateArea.setActivityLayouts(new ActivityLayout[]{new TimeBoundsLayout(new AtFixed(1.0f),new AtStart(2.0f),new AtEnd(-2.0f),new AtStart(14.0f),new AtEnd(-1.0f),1,new AtFixed(14.0f),new AtFixed(14.0f),new AtFixed(14.0f),new String[]{"TimeBounds"},new BoundaryRounder(Boundaries.DAY,true,true,false,null,null,new Integer(0)))});
		mainDateArea.setBorder(BorderFactory.createLineBorder(new Color(143,106,52)));
		mainDateArea.setNorthDateHeader(boundDateHeader27);
		mainDateArea.setSecondaryDimensionLayout(gridDimensionLayout5);
		mainDateArea.setDesignTimeHelp(false);
		mainDateArea.setDividerPaint(new Color(171,127,70));
		mainDateArea.setHorizontalGridLinePaintEven(new Color(227,208,180));
		mainDateArea.setHorizontalGridLinePaintOdd(new Color(227,208,180));
		mainDateArea.setLabelAlignX(new AtFraction(1.0f));
		mainDateArea.setLabelAlignY(new AtStart(0.0f));
		mainDateArea.setLabelAntiAlias(5);
		// Cell labels show the plain day number, such as "2", while the first-date format adds the
		// full month name, such as "March 1".
		mainDateArea.setLabelDateFormat("d");
		mainDateArea.setLabelFirstDateFormat("MMMM d");
		mainDateArea.setLabelFont(FontManager.create("Arial",Font.PLAIN,10));
		mainDateArea.setLabelForeground(new Color(143,106,52));
		mainDateArea.setLabelPlaceRect(new AbsRect(new AtStart(0.0f),new AtStart(0.0f),new AtEnd(-1.0f),new AtStart(15.0f),null,null,null));
		mainDateArea.setSelectionMousePressedPaint(new Color(251,248,244));
		mainDateArea.setSelectionType(1);
		mainDateArea.setVerticalGridLinePaintEven(new Color(227,208,180));
		mainDateArea.setVerticalGridLinePaintOdd(new Color(227,208,180));
		mainDateArea.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				mainDateAreaMouseWheelMoved(e);
			}
		});
		mainDateArea.addDateChangeListener(new DateChangeListener() {
			public void dateRangeChanged(DateChangeEvent e) {
				mainDateAreaDateRangeChanged(e);
			}
		});
		applyMainDateAreaSettings();

		add(mainDateArea, BorderLayout.CENTER);
		overviewDateArea.setSelectionBoundaryType(Boundaries.MONTH);		
	}

	/**
	 * Builds one grid row for each category under the depository root whose tree label is
	 * selected. Rows use the label-selected key here, while CatCheckedFilter uses the checkbox key
	 * to hide activities, so the two tree states act independently. Example: three selected
	 * categories give three CategoryFilter rows plus a category header, one gives a single row and
	 * no header, and none clears the row filters.
	 */
	public void recreateFilterRows() {
		Collection<Category> cats = CategoryDepository.getRoot()
				.getChildrenDeep();

		DateArea da = mainDateArea.getDateArea();

		// Removing all unselected categories from the list.
		Iterator iter = cats.iterator();
		while (iter.hasNext())
			if (!MigUtil.isTrue(((Category) iter.next()).getProperty(calendarsTree.getLabelSelectedKey())))
				iter.remove();

		mainDateArea.setHeader(null, "NorthFill", 4);

		if (cats.size() == 0)
			da.setRowFilters(null);
		else {
			// The rows follow the iteration order of the filtered collection.
			CategoryFilter[] rowFilters = new CategoryFilter[cats.size()];
			int i = 0;
			for (Category cat : cats)
				rowFilters[i++] = new CategoryFilter(cat, true, true);
			da.setRowFilters(rowFilters);

			// Adding a decorated header showing where tha activities in each
			// category belong.
			if (cats.size() > 1)
				createCategoryHeader();
		}
		mainDateArea.revalidate();
	}

	/**
	 * Adds a north header that names each category row; it is used only when there are two or more
	 * rows. The indent variable sets both the header indent and the sub-row text offset, so the
	 * two stay aligned if it changes.
	 */
	private void createCategoryHeader() {
		DefaultDateArea da = mainDateArea.getDateArea();

		int indent = 15;
		SubRowGridHeader header = new SubRowGridHeader(da,
				1, new Color(220, 220, 220), indent, 1,1);

		header.setBackgroundPaint(new ShapeGradientPaint(new Color(230, 230,
				230), new Color(250, 250, 250), 90, 1, 0.5f, false));

		DefaultSubRowLevel subRow = new DefaultSubRowLevel("$gridRowName$",
				new AtFixed(indent), AbsRect.FILL, null, Color.DARK_GRAY, null,
				999, FontManager.create("sansserif",
						Font.PLAIN, 11), null, AtFraction.CENTER,
				AtFraction.CENTER, 1, 0);
		subRow.setTextAntiAlias(9);

		header.addDecorator(new SubRowHeaderDecorator(header, subRow, 100, true));
		header.addDecorator(new GridLineDecorator(header, 110));

		mainDateArea.setHeader(header, BorderLayout.NORTH, 4);
	}

	/**
	 * Creates every component except mainDateArea and assembles the left column from top to
	 * bottom: header label, category tree, spacer, year spinner, spacer, overview date area. The
	 * constructor calls this first because the layout setters use overviewDateArea, which is
	 * created here.
	 */
	private void initComponents() {
		overviewEastHeader = new DateHeaderBean();
		overviewNorthHeader = new DateHeaderBean();
		overviewVerticalLayout = new GridDimensionLayoutBean();
		activityAShape = new ActivityAShapeBean();
		yearConnector = new DateGroupConnectorBean();
		westPanel = new JPanel();
		categorysHeaderPanel = new PaintPanelBean();
		calendarsLabel = new JLabel();
		calendarsTree = new CategoryTreeBean();
		spacer1 = new JPanel();
		dateSpinnerBean1 = new DateSpinnerBean();
		spacer2 = new JPanel();
		overviewDateArea = new DateAreaBean();

		// ---- overviewEastHeader ----
		CellDecorationRow cellDecorationRow49 = new CellDecorationRow(
				Boundaries.MONTH, new DateFormatList("MMM", null), new AtFixed(
						14f), new AbsRect(new AtStart(0f), new AtStart(0f), new AtEnd(0f), new AtEnd(0f), null,
						null, null), new Paint[] { new ShapeGradientPaint(new Color(212, 182, 139),
						new Color(225, 204, 174), 90f, 1f, 0.5f, false) },
				new Paint[] { new Color(255, 255, 255) }, new DefaultRepetition(0, 1, null,
						null), new Font[] { FontManager.create("Tahoma", Font.PLAIN, 11) },
				new Integer[] { null }, new AtFraction(0.5f), new AtFraction(0.5f));
		overviewEastHeader.setHeaderRows(new CellDecorationRow[] { cellDecorationRow49 });
		overviewEastHeader.setBackgroundPaint(new Color(255, 255, 255));
		overviewEastHeader.setLabelRotation(2);
		overviewEastHeader.setTextAntiAlias(5);

		// ---- overviewNorthHeader ----
		CellDecorationRow cellDecorationRow50 = new CellDecorationRow(
				Boundaries.DAY, new DateFormatList("1E", null), new AtFixed(17f),
				new AbsRect(new AtStart(0f), new AtStart(0f), new AtEnd(0f), new AtEnd(0f), null, null,
						null), null, new Paint[] { new Color(255, 255, 255) }, new DefaultRepetition(
						0, 1, null, null), new Font[] { FontManager.create("Tahoma", Font.BOLD,
						12) }, new Integer[] { null }, new AtFraction(0.5f), new AtFraction(0.5f));
		overviewNorthHeader.setHeaderRows(new CellDecorationRow[] { cellDecorationRow50 });
		overviewNorthHeader.setBackgroundPaint(new ShapeGradientPaint(new Color(175, 129, 64),
				new Color(212, 182, 139), 90f, 1f, 0.5f, false));
		overviewNorthHeader.setExpandToCorner(2);
		overviewNorthHeader.setTextAntiAlias(5);

		// ---- overviewVerticalLayout ----
		overviewVerticalLayout.setRowSizeNormal(new SizeSpec(new AtFixed(18f), null, null));

		// ---- activityAShape ----
		activityAShape.setBackground(new Color(247, 242, 234));
		activityAShape.setCornerRadius(4.0);
		activityAShape.setDraggable(false);
		activityAShape.setMouseOverCursor(new Cursor(Cursor.HAND_CURSOR));
		activityAShape.setOutlinePaint(new Color(216, 188, 149));
		activityAShape.setResizeHandles(-1);
		// Empty body text leaves the title template as the only text drawn on an activity.
		activityAShape.setTextTemplate("");
		activityAShape.setTitleAlignX(new AtStart(2.0f));
		activityAShape.setTitleAlignY(new AtStart(-2.0f));
		activityAShape.setTitleFont(FontManager.create("Tahoma", Font.PLAIN, 11));
		activityAShape.setTitleForeground(new Color(143, 106, 52));
		// The title starts at x offset 12, clear of the checkbox sub-shape added in
		// configureComponents, whose place ends at offset 11.
		activityAShape.setTitlePlaceRect(new AbsRect(new AtStart(12.0f), new AtStart(1.0f), new AtEnd(
				-2.0f), new AtStart(14.0f), null, null, null));
		activityAShape.setTitleTemplate("$startTime$ $summary$");
		activityAShape.addMouseInteractionListener(new MouseInteractionListener() {
			public void mouseInteracted(MouseInteractionEvent e) {
				activityAShapeMouseInteracted(e);
			}
		});

		// ---- yearConnector ----
		yearConnector.setBoundaryType(Boundaries.YEAR);
		// Ties the connector to the overview at YEAR granularity; the spinner below receives this
		// connector, so stepping the year acts on overviewDateArea.
		yearConnector.setConnectedDateArea(overviewDateArea);
		yearConnector.setExpandCount(1);

		// ======== this ========
		setBackground(new Color(245, 239, 230));
		// Horizontal gap of 10 between the left column and the main area, with no vertical gap.
		setLayout(new BorderLayout(10, 0));

		// ======== westPanel ========
		{
			westPanel.setMinimumSize(new Dimension(160, 26));
			westPanel.setOpaque(false);
			westPanel.setPreferredSize(new Dimension(160, 100));
			westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));

			// ======== categorysHeaderPanel ========
			{
				categorysHeaderPanel.setBackgroundPaint(new ShapeGradientPaint(new Color(175,
						129, 64), new Color(212, 182, 139), 90f, 1f, 0.5f, false));
				categorysHeaderPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1,
						new Color(143, 106, 52)));
				categorysHeaderPanel.setMinimumSize(new Dimension(12, 18));
				categorysHeaderPanel.setPreferredSize(new Dimension(12, 18));
				categorysHeaderPanel.setLayout(new BorderLayout());

				// ---- calendarsLabel ----
				calendarsLabel.setFont(FontManager.create("Tahoma", Font.BOLD, 12));
				calendarsLabel.setForeground(Color.white);
				calendarsLabel.setHorizontalAlignment(SwingConstants.CENTER);
				calendarsLabel.setText("Calendars");
				categorysHeaderPanel.add(calendarsLabel, BorderLayout.CENTER);
			}
			westPanel.add(categorysHeaderPanel);

			// ---- calendarsTree ----
			calendarsTree.setCategoryAutoRevalidate(true);
			calendarsTree.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(143,106,52)),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			calendarsTree.setForeground(new Color(112, 84, 40));
			calendarsTree.setRootVisible(false);
			calendarsTree.setBackgroundPaint(new Color(255, 255, 255));
			calendarsTree.setFolderRowHeight(21);
			calendarsTree.setFont(FontManager.create("Tahoma", Font.BOLD, 11));
			calendarsTree.setLeafCheckPlaceRect(new AbsRect(new AtStart(1f), new AtStart(3f), new AtEnd(-1f),
					new AtEnd(-3f), null, null, null));
			calendarsTree.setLeafRowHeight(21);
			calendarsTree.setMinimumSize(new Dimension(54, 240));
			calendarsTree.addInteractionListener(new InteractionListener() {
				public void interactionOccured(InteractionEvent e) {
					calendarsTreeInteractionOccured(e);
				}
			});
			calendarsTree.setRootVisible(false);
			calendarsTree.setShowsRootHandles(true);
			calendarsTree.setLeafMouseOverUnderline(new Integer(1));
			calendarsTree.setLeafSelectedFont(calendarsTree.getFont().deriveFont(Font.BOLD));
			calendarsTree.setFolderFont(calendarsTree.getFont().deriveFont(Font.BOLD));
			// Folders have neither a selectable label nor a visible check, so in the tree only
			// leaves offer a label to select and a check to click.
			calendarsTree.setFolderLabelSelectable(false);
			calendarsTree.setLeafLabelSelectable(true);
			calendarsTree.setFolderCheckVisible(false);
			calendarsTree.setFolderCheckWidth(0);
			calendarsTree.setFolderIconTextGap(0);
		}
		westPanel.add(calendarsTree);

		// ---- spacer1 ----
		spacer1.setMinimumSize(new Dimension(10, 7));
		spacer1.setOpaque(false);
		spacer1.setPreferredSize(new Dimension(10, 7));
		westPanel.add(spacer1);

		// ---- dateSpinnerBean1 ----
		dateSpinnerBean1.setBorder(BorderFactory.createLineBorder(new Color(143,106,52)));
		dateSpinnerBean1.setAlignment(SwingConstants.TRAILING);
		dateSpinnerBean1.setArrowColor(Color.white);
		dateSpinnerBean1.setArrowSize(7);
		dateSpinnerBean1.setBackgroundPaint(new ShapeGradientPaint(new Color(175, 129, 64),
				new Color(212, 182, 139), 90f, 1f, 0.5f, false));
		dateSpinnerBean1.setButtonPlacement(2);
		// Steps by calendar year and shows the literal word "Year" before the four-digit year.
		dateSpinnerBean1.setCalendarField(Calendar.YEAR);
		dateSpinnerBean1.setDateFormatString("'Year 'yyyy");
		dateSpinnerBean1.setDateGroupConnector(yearConnector);
		dateSpinnerBean1.setEditorBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		dateSpinnerBean1.setEditorOpaque(false);
		dateSpinnerBean1.setFont(FontManager.create("Tahoma", Font.BOLD, 12));
		dateSpinnerBean1.setPressOffset(new Point(0, 0));
		westPanel.add(dateSpinnerBean1);

		// ---- spacer2 ----
		spacer2.setMinimumSize(new Dimension(10, 7));
		spacer2.setOpaque(false);
		spacer2.setPreferredSize(new Dimension(10, 7));
		westPanel.add(spacer2);

		// ---- overviewDateArea ----
		overviewDateArea.setActivityPaintContext("foo");
		overviewDateArea.setBorder(BorderFactory.createLineBorder(new Color(143,106,52)));
		overviewDateArea.setEastDateHeader(overviewEastHeader);
		overviewDateArea.setNorthDateHeader(overviewNorthHeader);
		overviewDateArea.setSecondaryDimensionLayout(overviewVerticalLayout);
		overviewDateArea.setDesignTimeHelp(false);
		overviewDateArea.setDividerPaint(new Color(213, 184, 142));
		overviewDateArea.setHorizontalGridLinePaintEven(new Color(239, 228, 212));
		overviewDateArea.setHorizontalGridLinePaintOdd(new Color(239, 228, 212));
		overviewDateArea.setLabelAntiAlias(5);
		overviewDateArea.setLabelDateFormat("d");
		overviewDateArea.setLabelFont(FontManager.create("Arial", Font.PLAIN, 10));
		overviewDateArea.setLabelForeground(new Color(187, 141, 87));
		overviewDateArea.setLabelNowBackground(new Color(226, 207, 179));
		overviewDateArea.setLabelNowForeground(Color.white);
		overviewDateArea.setLabelPlaceRect(new AbsRect(new AtStart(0f), new AtStart(0f), new AtEnd(0f),
				new AtEnd(0f), null, null, null));
		overviewDateArea.setSelectionMouseOverPaint(new Color(250, 246, 241));
		overviewDateArea.setSelectionMousePressedPaint(new Color(243, 235, 224));
		overviewDateArea.setSelectionPaint(new Color(244, 236, 225));
		overviewDateArea.setSelectionType(1);
		overviewDateArea.setVerticalGridLinePaintEven(new Color(239, 228, 212));
		overviewDateArea.setVerticalGridLinePaintOdd(new Color(239, 228, 212));
		// Overview selections drive the main area through overviewDateAreaDateRangeChanged.
		overviewDateArea.addDateChangeListener(new DateChangeListener() {
			public void dateRangeChanged(DateChangeEvent e) {
				overviewDateAreaDateRangeChanged(e);
			}
		});
		westPanel.add(overviewDateArea);
		// BEFORE_LINE_BEGINS is BorderLayout's synonym for LINE_START, the left side in a
		// left-to-right orientation.
		add(westPanel, BorderLayout.BEFORE_LINE_BEGINS);
	}

	private void mainDateAreaMouseWheelMoved(MouseWheelEvent e) {
	}

	/**
	 * Only a SELECTION_PRESSED event opens the dialog; other date-change types are ignored.
	 */
	private void mainDateAreaDateRangeChanged(DateChangeEvent e) {
		if (e.getType() == DateChangeEvent.SELECTION_PRESSED) {
			JOptionPane.showMessageDialog(this, "You pressed: "
					+ e.getNewRange());
		}
	}

	/**
	 * The command value must be a non-null String, because it is cast and then compared. Either a
	 * check click or a label click rebuilds the row filters and then recreates the activity views.
	 */
	private void calendarsTreeInteractionOccured(InteractionEvent e) {
		if (mainDateArea == null)
			return;
		String cmd = (String) e.getCommand().getValue();
		if (cmd.equals("checkClicked")
				|| cmd.equals("labelClicked")) {
			recreateFilterRows();
			mainDateArea.getDateArea().recreateActivityViews();
		}
	}

	/**
	 * Reacts only to clicks whose source component is the main area's inner date area; clicks from
	 * any other component are dropped. The interacted object is cast to ActivityView, so the shape
	 * must report only activity views here.
	 */
	private void activityAShapeMouseInteracted(MouseInteractionEvent e) {
		if (mainDateArea == null)
			return;
		if (e.getEventKey() == MouseKeyInteractor.MOUSE_CLICK) {
			Component c = e.getOriginalEvent().getComponent();
			if (c == mainDateArea.getDateArea()) {
				ActivityView av = (ActivityView) e.getMouseKeyInteractor()
						.getInteracted();
				JOptionPane.showMessageDialog(c, "You clicked: "
						+ av.getModel().getSummary());
			}
		}
	}

	/**
	 * Both SELECTION_PRESSED and SELECTION_SET events move the main area to the new range; all
	 * other event types are ignored.
	 */
	private void overviewDateAreaDateRangeChanged(DateChangeEvent e) {
		if (mainDateArea == null)
			return;
		if (e.getType() == DateChangeEvent.SELECTION_PRESSED
				|| e.getType() == DateChangeEvent.SELECTION_SET) {
			setCurrentDateRange(e.getNewRange());
		}
	}

	/**
	 * Maps menu names to layouts: ShowSchedule1 to daily, ShowSchedule7 to weekly and
	 * ShowSchedule31 to monthly. Any other name changes nothing, and a null name throws on the
	 * first equals. The checks are separate ifs, but the names differ, so at most one runs.
	 */
	public void setScheduleLayout(String menuName) {
		if (menuName.equals("ShowSchedule1"))
			setDailyDateArea();
		if (menuName.equals("ShowSchedule7"))
			setWeeklyDateArea();
		if (menuName.equals("ShowSchedule31"))
			setMonthlyDateArea();
	}

	/**
	 * The order matters. The view's source gets the new range first, then the main area is moved,
	 * and refresh recreates the activity views only after both. With a null view, only the main
	 * area, the tree and the row filters are updated.
	 */
	public void setCurrentDateRange(ImmutableDateRange newRange) {
		if (this.view != null) {
			ScheduledActivityBase sd = (ScheduledActivityBase) this.view
					.getInfoSource();		
			sd.refresh(newRange);
		}
		mainDateArea.getDateArea().setVisibleDateRange(newRange);
		mainDateArea.revalidate();
		refresh();
	}

	/**
	 * Reads the range from the main area's date grid, not from the overview selection, so it
	 * follows whichever main bean is current.
	 */
	public ImmutableDateRange getCurrentDateRange() {
		return mainDateArea.getDateArea().getDateGrid().getDateRange();
	}

	/**
	 * Walks only the root's direct children, each of which must be a Category for the cast. A
	 * child that is neither a department nor a modality category is marked hidden through
	 * setPropertyDeep. Any child with children is expanded along the path (root, child), whether
	 * hidden or not; deeper folders keep their state.
	 */
	protected void expandAllCategories() {
		JTree tree = calendarsTree.getTree();
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		int n = root.getChildCount();

		for (int i = 0; i < n; i++) {
			Category cat = (Category) root.getChildAt(i);

			// Hide non department or modality
			if (!CategoriesManager.isDepartmentsCategory(cat.getId())
					&& !CategoriesManager.isModalitiesCategory(cat.getId())) {
				cat.setPropertyDeep(Category.PROP_IS_HIDDEN, Boolean.TRUE,
						Boolean.TRUE);
			}

			if (cat.getChildCount() > 0) {
				tree.expandPath(new TreePath(new Object[] { root, cat }));
			}
		}
	}

	/**
	 * Wait mode is entered only when a view exists and is left in finally, so an exception during
	 * the rebuild does not leave the frame waiting. Setting the model root rebuilds the tree
	 * structure, so expandAllCategories has to follow it. recreateFilterRows comes last, after the
	 * tree holds the depository root again.
	 */
	public void refresh() {
		JTree tree = calendarsTree.getTree();
		try {
			if (this.view != null)
				this.view.getViewContainer().getClientFrame()
						.enterWaitMode(true);

			mainDateArea.getDateArea().recreateActivityViews();
			mainDateArea.validate();
			mainDateArea.repaint();

			((DefaultTreeModel) tree.getModel()).setRoot(CategoryDepository
					.getRoot());

			expandAllCategories();

			this.recreateFilterRows();


		} finally {
			if (this.view != null)
				this.view.getViewContainer().getClientFrame()
						.exitWaitMode();
		}

	}

	private DateHeaderBean overviewEastHeader;
	private DateHeaderBean overviewNorthHeader;
	private GridDimensionLayoutBean overviewVerticalLayout;
	private ActivityAShapeBean activityAShape;
	private DateGroupConnectorBean yearConnector;
	private JPanel westPanel;
	private PaintPanelBean categorysHeaderPanel;
	private JLabel calendarsLabel;
	private CategoryTreeBean calendarsTree;
	private JPanel spacer1;
	private DateSpinnerBean dateSpinnerBean1;
	private JPanel spacer2;
	/**
	 * Created once and kept across layout switches; each layout setter adjusts its selection
	 * boundary to match.
	 */
	private DateAreaBean overviewDateArea;
	/**
	 * Replaced by every layout setter; the handlers still check it for null before use.
	 */
	private DateAreaBean mainDateArea;
	/**
	 * Null until configureComponents runs; kept in a field so applyMainDateAreaSettings can
	 * install it on every new main area.
	 */
	private ToolTipProvider mainToolTipProvider;
}
