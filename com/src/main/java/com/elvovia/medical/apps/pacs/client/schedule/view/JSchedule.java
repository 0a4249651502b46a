/*
 * Builds a Swing scheduling panel with a category tree and a year-spanning overview calendar on
 * the left and a themed main date area on the right, where examinations are drawn as shaped
 * activity views. Choosing a range in the overview calls setCurrentDateRange, which reloads the
 * info source for that range and redraws the main area and tree through refresh. Hidden flags on
 * categories are mirrored into selectedCategories and selectedModalityUIDs, and recreateFilterRows
 * turns categories flagged with PROP_FILTERED into one row filter each. Mouse commands from
 * activity shapes and tree renderer interactors all come back through interactionOccured, which
 * opens menus, tooltips or editors, or changes category flags. The themes must be loaded and the
 * view assigned before createComponents runs, since the containers and the splitters depend on
 * both.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.medical.apps.pacs.client.schedule.spec.ScheduleViewSpec;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.schedule.CategoriesManager;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FontManager;
import com.elvovia.noah.entities.Entity;
import com.solterio.ashape.AShapeComponent;
import com.solterio.ashape.AShapeUtil;
import com.solterio.ashape.interaction.InteractionEvent;
import com.solterio.ashape.interaction.InteractionListener;
import com.solterio.ashape.interaction.Interactor;
import com.solterio.ashape.interaction.MouseKeyInteractor;
import com.solterio.ashape.layout.CutEdgeAShapeLayout;
import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.ContainerAShape;
import com.solterio.ashape.shapes.DrawAShape;
import com.solterio.ashape.shapes.FillAShape;
import com.solterio.ashape.shapes.RootAShape;
import com.solterio.ashape.shapes.TextAShape;
import com.solterio.calendar.activity.Activity;
import com.solterio.calendar.activity.renderer.AShapeRenderer;
import com.solterio.calendar.activity.view.ActivityView;
import com.solterio.calendar.category.Category;
import com.solterio.calendar.category.CategoryDepository;
import com.solterio.calendar.category.CategoryFilter;
import com.solterio.calendar.datearea.DateArea;
import com.solterio.calendar.datearea.ThemeDateArea;
import com.solterio.calendar.datearea.ThemeDateAreaContainer;
import com.solterio.theme.Themes;
import com.solterio.util.MigUtil;
import com.solterio.util.PropertyKey;
import com.solterio.util.dates.Boundaries;
import com.solterio.util.dates.DateChangeEvent;
import com.solterio.util.dates.DateChangeListener;
import com.solterio.util.dates.DateRange;
import com.solterio.util.dates.ImmutableDateRange;
import com.solterio.util.dates.MutableDateRange;
import com.solterio.util.expression.LogicalExpression;
import com.solterio.util.filter.ExpressionFilter;
import com.solterio.util.gfx.RoundRectangle;
import com.solterio.util.gfx.ShapeGradientPaint;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.numbers.AtEnd;
import com.solterio.util.gfx.geometry.numbers.AtFraction;
import com.solterio.util.gfx.geometry.numbers.AtStart;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Ellipse2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JSchedule extends JPanel implements InteractionListener, PropertyChangeListener {

    private static final long serialVersionUID = -2109033812045133702L;

    /**
     * The name of the Category property holding filter row information.
     * Category.getProperty(PROP_FILTERED) will be null or false if
     * this Category should not generate an ActivityViewFilter row,
     * and true if it SHOULD generate one.
     */
    public static final String PROP_FILTERED = "filterRow";

    /**
     * Theme context names: the constructor loads a theme file under each name, and the
     * ThemeDateAreaContainers and setScheduleLayout select themes by these same strings.
     */
    public static final String OVERVIEW_CONTEXT = "mini";

    public static final String WEEKS_CONTEXT = "mainWeeks";

    public static final String DAYS_CONTEXT = "mainDays";

    /**
     * Owning view; it supplies the theme, level, context, mode spec and the ScheduledActivityBase
     * used as the info source.
     */
    JScheduleView view;

    JComponent mainSplitPane;

    JToolBar toolBar;

    JPanel mainNEPanel;

    JPanel calPanel;

    /**
     * Category tree created in createCategoryTree; refresh replaces its model root on each call.
     */
    JTree catTree;

    /**
     * Main day or week calendar; setScheduleLayout switches its theme context between DAYS_CONTEXT
     * and WEEKS_CONTEXT.
     */
    ThemeDateAreaContainer mainCalendarContainer;

    JComponent westSplitPane;

    JComponent catPanel;

    JPanel miniCalPanel;

    /**
     * Overview calendar; its selection events drive the main calendar through setCurrentDateRange.
     */
    ThemeDateAreaContainer overviewContainer;

    /**
     * Action fields start null and are created on first use, then reused and rebound to each new
     * activity or range.
     */
    AddExamAction addActivityAction;

    ViewExamAction viewActivityAction;

    EditExamAction editActivityAction;

    DeleteExamAction deleteActivityAction;

    ViewImagesAction imagesActivityAction;

    ViewDiagnosisAction diagnosisActivityAction;

    ScheduleTooltipManager tooltipManager;

    /**
     * Range to scroll the overview to on the next setVisible(true); set to "now" by the
     * constructor and cleared after one use.
     */
    private DateRange scrollToRangeNextTime;

    /**
     * Entity UIDs of the visible modality categories; getSelectedModality resolves a modality only
     * when this holds exactly one UID.
     */
    HashSet<Long> selectedModalityUIDs;

    /**
     * Ids of visible categories; when empty, expandAllCategories applies the default visibility
     * instead of restoring from it.
     */
    HashSet<String> selectedCategories;

    // =========================================== Constructor ============================================================

    public JSchedule(final JScheduleView view) {
        // The range starts at the current time with no end, so the first showing scrolls the
        // overview to today.
        super(new BorderLayout());

        this.scrollToRangeNextTime = new DateRange(System.currentTimeMillis(), null, null);

        // Theme setting
        try {
            // The three themes are loaded before createComponents, because the containers created
            // there look up their themes by these context names; an IOException is only printed
            // and construction continues.
            InputStream overThemeIS = getClass().getResourceAsStream("/com/elvovia/medical/apps/pacs/resources/calendar/OverviewTheme.tme");
            Themes.loadTheme(overThemeIS, OVERVIEW_CONTEXT, true, true);
            overThemeIS.close();
            InputStream weeksThemeIS = getClass().getResourceAsStream("/com/elvovia/medical/apps/pacs/resources/calendar/WeeksTheme.tme");
            Themes.loadTheme(weeksThemeIS, WEEKS_CONTEXT, true, true);
            weeksThemeIS.close();
            InputStream daysThemeIS = getClass().getResourceAsStream("/com/elvovia/medical/apps/pacs/resources/calendar/DaysTheme.tme");
            Themes.loadTheme(daysThemeIS, DAYS_CONTEXT, true, true);
            daysThemeIS.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The view must be set before createComponents, which reads the theme, level and mode spec
        // from it.
        this.view = view;

        final UITheme theme = view.getViewContainer().getClientFrame().getTheme();
        final int level = view.getLevel();

        tooltipManager = new ScheduleTooltipManager(theme, level);

        createComponents();
        // The sets are created after the components, and the depository listener is added after
        // them, because propertyChange writes into both sets.
        selectedModalityUIDs = new HashSet<>(10);
        selectedCategories = new HashSet<>(10);
        CategoryDepository.addPropertyChangeListener(this);
    }

    public void printSchedule() {
        final JSchedulePrinting jsp = new JSchedulePrinting();
        jsp.setPreviewContainer(mainCalendarContainer);
        jsp.pack();
        jsp.setVisible(true);
    }

    /**
     * Mirrors a category's hidden flag into the selection sets and repeats this for every
     * descendant, so hiding a parent also removes all its children. A modalities category also
     * adds or removes its entity UID, unless getCategoryEntityUID returns Long.MAX_VALUE. For
     * example, showing a modality parent whose child has UID 42 adds both ids to
     * selectedCategories and adds 42 to selectedModalityUIDs.
     */
    protected void setCategoryHidden(final String catId, final boolean isHidden) {
        if (CategoriesManager.isModalitiesCategory(catId)) {
            final long catEUID = CategoriesManager.getCategoryEntityUID(catId);
            if (catEUID != Long.MAX_VALUE) {
                if (isHidden) {
                    this.selectedModalityUIDs.remove(catEUID);
                } else {
                    this.selectedModalityUIDs.add(catEUID);
                }
            }
        } // if Category is a Modality
        if (isHidden) {
            this.selectedCategories.remove(catId);
        } else {
            this.selectedCategories.add(catId);
        }

        // The recursion relies on CategoryDepository knowing every id reached through the
        // children.
        final Category cat = CategoryDepository.getCategory(catId);
        final int count = cat.getChildCount();
        for (int i = 0; i < count; i++) {
            setCategoryHidden((String) ((Category) cat.getChildAt(i)).getId(), isHidden);
        }
    }

    /**
     * Reacts only to "hidden" changes whose source is a Category; the new value must be a Boolean,
     * because it is unboxed directly.
     */
    public void propertyChange(final PropertyChangeEvent e) {
        if (e.getSource() instanceof Category && e.getPropertyName().equals("hidden")) {
            setCategoryHidden((String) ((Category) e.getSource()).getId(),
                    ((Boolean) e.getNewValue()).booleanValue());
        }
    }

    public JScheduleView getView() {
        return this.view;
    }

    /**
     * Reads the range from the main area's date grid, not from the overview selection.
     */
    public ImmutableDateRange getCurrentDateRange() {
        return ((ThemeDateArea) mainCalendarContainer.getDateArea()).getDateGrid().getDateRange();
    }

    /**
     * The info source reloads its activities for the new range first, so that
     * recreateActivityViews in refresh builds views from the new data rather than the old.
     */
    public void setCurrentDateRange(final ImmutableDateRange newRange) {
        ScheduledActivityBase sab = (ScheduledActivityBase) this.view.getInfoSource();
        sab.refresh(newRange);
        ((ThemeDateArea) mainCalendarContainer.getDateArea()).setVisibleDateRange(newRange);
        refresh();
    }

    /**
     * Wait mode is entered before and exited in finally, so the frame leaves wait mode even when
     * one of the rebuild steps throws.
     */
    public void refresh() {
        try {
            view.getViewContainer().getClientFrame().enterWaitMode(true);

            ((ThemeDateArea) mainCalendarContainer.getDateArea()).recreateActivityViews();
            mainCalendarContainer.validate();
            mainCalendarContainer.repaint();

            ((DefaultTreeModel) catTree.getModel()).setRoot(CategoryDepository.getRoot()); // notifies the tree
            // that it can refresh its view for the model
            // In a lazy loading scenario, we should send modelListener.treeStructureChanged event instead.
            expandAllCategories();
            // Filter rows are rebuilt last, after expandAllCategories has settled the hidden flags
            // that the hide filter reads.
            recreateFilterRows();
        } finally {
            view.getViewContainer().getClientFrame().exitWaitMode();
        }
    }

    /**
     * The overview scroll is deferred with invokeLater, so it runs after the panel has been laid
     * out. Nulling the field makes it happen only on the first showing.
     */
    public void setVisible(final boolean isVisible) {
        super.setVisible(isVisible);
        if (isVisible && this.scrollToRangeNextTime != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    overviewContainer.scrollToShowRange(JSchedule.this.scrollToRangeNextTime, 0.5f, 0.5f);
                    JSchedule.this.scrollToRangeNextTime = null;
                }
            });
        }
    }

    /**
     * Builds the shape template the main area's renderer uses for every activity: a rounded
     * background holding a bullet and a docked two-line text, with a rounded outline drawn above
     * it. Only the outline reports hits and fires commands, so clicks anywhere in an activity
     * reach interactionOccured through it.
     */
    protected RootAShape createActivityShape(final DateArea area) {

        final Color bg = new Color(255, 200, 200);
        final Paint bullet = null;
        final Color bd = new Color(128, 0, 0);
        final Color fg = new Color(0, 0, 0);
        final Color textCol = new Color(50, 50, 50);
        final Font font = FontManager.create("SansSerif", Font.BOLD, 10);

        // ------------------- Shape Creation ---------------------------

        RootAShape rShape = new RootAShape();

        // Shape that will fill the background
        FillAShape bgFill = new FillAShape("bg", new RoundRectangle(0, 0, 1, 1, 8, 8),
                AbsRect.FILL_INSIDE, bg, 3);

        // The bullet sits 2 pixels in from the top-left corner of the background, inside an 8 by 8
        // ellipse.
        AbsRect bulletPos = new AbsRect(new AtStart(2), new AtStart(2));
        FillAShape bulletFill = new FillAShape("bulletBackground",
                new Ellipse2D.Float(0, 0, 8, 8), bulletPos, bullet, 3
        );

        // The dock is inset 3 pixels on the left and 1 pixel at the right and bottom, and it holds
        // the text through a cut-edge layout.
        AbsRect dockPos = new AbsRect(new AtStart(3), new AtStart(0), new AtEnd(-1), new AtEnd(-1));
        ContainerAShape dock = new ContainerAShape("dock", dockPos, new CutEdgeAShapeLayout());

        AbsRect textPos = new AbsRect(new AtStart(0), new AtStart(0), new AtEnd(0), new AtEnd(-1), null, null, null);
        TextAShape titleShape = new TextAShape("titleText", "$startTime$-$endTimeExcl$\n$summary$", textPos, 0, font, textCol,
                new AtStart(0), new AtStart(-2), 3);

        // Border of rshape to be drawn on top of background
        DrawAShape borderRound = new DrawAShape("outline", new RoundRectangle(0, 0, 1, 1, 12, 12),
                AbsRect.FILL, bd, new BasicStroke(1.2f), 3);

        // The outline carries the move cursor and reports its hit area, which makes it the
        // interactive layer of the shape.
        borderRound.setAttribute(AShape.A_MOUSE_CURSOR, Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        borderRound.setAttribute(AShape.A_REPORT_HIT_AREA, Boolean.TRUE);

        // ------------------- Composition ---------------------------

        // Composition (shapes tree)
        bgFill.addSubShape(bulletFill);
        // Order matters: the border is added after the background, so it is painted on top of the
        // fill.
        dock.addSubShape(titleShape);
        bgFill.addSubShape(dock);
        rShape.addSubShape(bgFill);
        rShape.addSubShape(borderRound);

        // ------------------- Customization ---------------------------

        AShapeUtil.enableMouseOverCursor(rShape);
        AShapeUtil.enableMouseOverState(borderRound);
        // Resize boxes are configured for both dimension indexes, 0 and 1, with the same value of
        // 4.
        AShapeUtil.setResizeBoxes(rShape, 0, 4);
        AShapeUtil.setResizeBoxes(rShape, 1, 4);

        // On mouse enter and exit, the outline's paint is overridden with the foreground color.
        AShapeUtil.addEnterExitOverride(borderRound, borderRound, AShape.A_PAINT, fg, false, true);

        // A left press fires both "selectedPressed" and "dragPressed", differing in their boolean
        // flags, and a right press fires only "selectedPressed"; interactionOccured dispatches on
        // these command strings.
        AShapeUtil.addMouseFireEvent(borderRound, MouseKeyInteractor.MOUSE_PRESS, "selectedPressed", true, false, new Integer(MouseEvent.BUTTON1));
        AShapeUtil.addMouseFireEvent(borderRound, MouseKeyInteractor.MOUSE_PRESS, "dragPressed", true, true, new Integer(MouseEvent.BUTTON1));
        AShapeUtil.addMouseFireEvent(borderRound, MouseKeyInteractor.MOUSE_PRESS, "selectedPressed", true, false, new Integer(MouseEvent.BUTTON3));

        AShapeUtil.addMouseEventBlock(borderRound, false, new Integer(MouseEvent.MOUSE_MOVED));

        return rShape;
    }

    /**
     * Applies the theme's scroll style to the direct children of jc that are JScrollPanes, and
     * stops after the first one when doOnlyFirst is set. Every direct child is cast to JComponent,
     * so it assumes no plain AWT children; nested scroll panes are not reached.
     */
    protected void applyScrollStyle(final JComponent jc, final boolean doOnlyFirst, final UITheme theme, final int level) {

        final int count = jc.getComponentCount();
        for (int i = 0; i < count; i++) {
            final JComponent c = (JComponent) jc.getComponent(i);
            if (c instanceof JScrollPane) {
                theme.applyScrollPaneStyle((JScrollPane) c, level);
                if (doOnlyFirst)
                    return;
            }
        }
    }

    /**
     * Create and layout the needed JComponents:
     */
    protected void createComponents() {
        // Sets up the panels, tree and both calendars, lays them out in nested splitters, and
        // wires the overview's selection into the main calendar. It expects view to be assigned
        // and the theme contexts loaded.
        final UITheme theme = view.getViewContainer().getClientFrame().getTheme();
        final int level = view.getLevel();

        // Creating main panels
        mainNEPanel = new JPanel(new BorderLayout());
        calPanel = new JPanel(new BorderLayout());
        miniCalPanel = new JPanel(new BorderLayout());

        // Creating a container for the category tree component
        catPanel = createCategoryTree(CategoryDepository.getRoot());

        // Creating a panel for the calendar
        // Creating a ThemeDateAreaContainer (container for scroll panes,
        // headers, lablec et.c. around a DateArea.) using the DaysTheme.tme theme file.
        mainCalendarContainer = new ThemeDateAreaContainer(DAYS_CONTEXT);
        mainCalendarContainer.setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
        // The main calendar's scroll pane is styled at level 1, and the overview uses the view's
        // level.
        theme.applyScrollPaneStyle(mainCalendarContainer.getDateAreaScrollPane(), 1);

        // Creating a panel for the mini calendar
        overviewContainer = new ThemeDateAreaContainer(OVERVIEW_CONTEXT);
        overviewContainer.setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
        applyScrollStyle(overviewContainer, true, theme, level);

        // The overview spans three calendar years. Calendar months are zero-based, so (year - 1,
        // 0, 1) is January 1 of the previous year and (year + 1, 11, 31) is December 31 of the
        // next year. set(y, m, d) keeps the current time of day, so both ends carry it.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        cal.set(year - 1, 0, 1);
        long rangeStart = cal.getTimeInMillis();
        cal.set(year + 1, 11, 31);
        long rangeEnd = cal.getTimeInMillis();
        DateRange rangeOverview = new DateRange(rangeStart, rangeEnd, false, TimeZone.getDefault(), Locale.getDefault());
        overviewContainer.getDateArea().setVisibleDateRange(rangeOverview);

        // Layouting these containers into panels
        calPanel.add(mainCalendarContainer, BorderLayout.CENTER);

        // Scroll the calendar down by a third of its height
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mainCalendarContainer.getDateAreaScrollPane().getVerticalScrollBar().setValue(mainCalendarContainer.getPreferredSize().height / 3);
            }
        });

        mainNEPanel.add(calPanel, BorderLayout.CENTER);

        // Layouting components into the main panel
        catPanel.setPreferredSize(new Dimension(150, 300));
        catPanel.setMinimumSize(new Dimension(150, 300));

        // The west column stacks the tree above the overview, and the outer splitter puts it to
        // the left of the calendar panel.
        westSplitPane = theme.createVerticalSplitter(level, new JComponent[]{catPanel, overviewContainer});
        mainSplitPane = theme.createHorizontalSplitter(level, new JComponent[]{westSplitPane, mainNEPanel});

        // setupDateArea needs mainCalendarContainer, which must already exist at this point.
        setupDateArea();

        setBorder(new EmptyBorder(5, 5, 5, 5));
        add(mainSplitPane, BorderLayout.CENTER);
        overviewContainer.getDateArea().addDateChangeListener(new DateChangeListener() {
            public void dateRangeChanged(final DateChangeEvent dateChangedEvent) {
                // Only SELECTION_PRESSED and SELECTION_SET change the main range, and other
                // date-change types are ignored; setScheduleLayout relies on this by selecting
                // with SELECTION_PRESSED.
                if (dateChangedEvent.getType() == DateChangeEvent.SELECTION_PRESSED || dateChangedEvent.getType() == DateChangeEvent.SELECTION_SET) {
                    setCurrentDateRange(dateChangedEvent.getNewRange());
                }
            }
        }, false);

        recreateFilterRows();
    }

    /**
     * Sets up the ThemeDateArea in the calendarContainer.
     */
    protected void setupDateArea() {
        // Configures the main date area: it sets the cell granularity from the mode spec, installs
        // the activity shape, and registers the interaction, double-click and tooltip-hiding
        // listeners.
        ThemeDateArea dateArea = (ThemeDateArea) mainCalendarContainer.getDateArea();

        ScheduleViewSpec scheduleViewSpec = (ScheduleViewSpec) view.getCurrentModeSpec().getViewSpec();
        // Cells are counted in minutes, so a step of 15 makes each primary cell span 15 minutes.
        final int minTicks = scheduleViewSpec.getStepMinutes();
        dateArea.setPrimaryDimensionCellType(Boundaries.MINUTE);
        dateArea.setPrimaryDimensionCellTypeCount(minTicks);

        AShapeRenderer ashRend = (AShapeRenderer) dateArea.getActivityViewRenderer();
        RootAShape rShape = createActivityShape(dateArea);
        // Assumes the date area's renderer is an AShapeRenderer; the cast fails otherwise.
        ashRend.getShapeProvider().setShape(rShape, null);

        // Registering this panel routes the shape commands set up in createActivityShape to
        // interactionOccured.
        dateArea.addInteractionListener(this);

        dateArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                // Only a left double-click creates an exam. The 1x1 rectangle at the pointer maps
                // to the grid cell range under it, and the range is bound with the selected
                // modality, which is null unless exactly one is visible.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    final Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
                    final MutableDateRange dRange = dateArea.getDateGrid().getDateRangeForRect(r);
                    if (JSchedule.this.addActivityAction == null)
                        JSchedule.this.addActivityAction = new AddExamAction(JSchedule.this);
                    JSchedule.this.addActivityAction.bind(dRange.getImmutable(), getSelectedModality());
                    // The action is invoked directly with a null event, so actionPerformed must
                    // not depend on the event.
                    JSchedule.this.addActivityAction.actionPerformed(null);
                }
            }
        });

        // Any move or drag hides the tooltip, so a tooltip shown by a left click lasts only until
        // the pointer moves.
        dateArea.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                tooltipManager.hideToolTip();
            }

            public void mouseMoved(MouseEvent e) {
                tooltipManager.hideToolTip();
            }
        });

    }

    /**
     * Walks only the top-level categories. With an empty selection, the default is applied:
     * departments and modalities become visible and every other top-level tree is hidden, and each
     * result is passed to setCategoryHidden so the sets fill up again. With a selection,
     * restoreCategorySelection restores the flags from it. Top-level nodes with children are
     * expanded in both cases.
     */
    protected void expandAllCategories() {
        final TreeNode treeNode = (TreeNode) this.catTree.getModel().getRoot();
        // An empty set, whether on the first refresh or after every category was hidden, triggers
        // the default again.
        final boolean noSelection = selectedCategories.isEmpty();
        for (int a = 0, n = treeNode.getChildCount(); a < n; a++) {
            final Category category = (Category) treeNode.getChildAt(a);
            final String id = (String) category.getId();
            if (noSelection) {
                if (!CategoriesManager.isDepartmentsCategory(id) && !CategoriesManager.isModalitiesCategory(id)) {
                    category.setPropertyDeep(Category.PROP_IS_HIDDEN, Boolean.TRUE, Boolean.FALSE);
                } else {
                    category.setPropertyDeep(Category.PROP_IS_HIDDEN, Boolean.FALSE, Boolean.FALSE);
                }
                setCategoryHidden(id, ((Boolean) category.getProperty(Category.PROP_IS_HIDDEN)).booleanValue());
            }
            if (category.getChildCount() > 0) {
                this.catTree.expandPath(new TreePath(new Object[]{treeNode, category}));
            }
        }
        if (!noSelection) {
            restoreCategorySelection(treeNode);
        }
    }

    /**
     * Recurses through the whole tree and makes each category visible only when its own id is in
     * selectedCategories. setPropertyDeep also rewrites the descendants, but the recursive call
     * then resets each child from its own membership, so the final state is per-category. For
     * example, a visible parent with an unselected child ends with the child hidden.
     */
    protected void restoreCategorySelection(final TreeNode treeNode) {
        for (int a = 0, n = treeNode.getChildCount(); a < n; a++) {
            final Category category = (Category) treeNode.getChildAt(a);
            final String id = (String) category.getId();
            if (!this.selectedCategories.contains(id)) {
                category.setPropertyDeep(Category.PROP_IS_HIDDEN, Boolean.TRUE, Boolean.FALSE);
            } else {
                category.setPropertyDeep(Category.PROP_IS_HIDDEN, Boolean.FALSE, Boolean.FALSE);
            }
            restoreCategorySelection(category);
        }
    }

    protected JComponent createCategoryTree(final TreeNode rootNode) {
        final UITheme theme = view.getViewContainer().getClientFrame().getTheme();
        final int level = view.getLevel();

        // This subclass passes every input event to the PrettyRenderer's interactor grid first;
        // null rows are skipped. If an interactor consumes the event, the tree never sees it, so
        // clicks on rendered controls do not also select or expand nodes.
        this.catTree = new JTree(rootNode) {

            private static final long serialVersionUID = -1208737066561571074L;

            protected void processEvent(final AWTEvent e) {
                final TreeCellRenderer cRend = getCellRenderer();
                if (e instanceof InputEvent && cRend instanceof PrettyRenderer) {
                    final InputEvent ie = (InputEvent) e;
                    final Interactor[][] intArr = ((PrettyRenderer) cRend).getInteractors();
                    for (int i = 0; i < intArr.length; i++) {
                        if (intArr[i] != null) {
                            for (int j = 0; j < intArr[i].length; j++) {
                                intArr[i][j].processEvent(ie);
                            }
                        }
                    }
                    // An unconsumed mouse move resets the cursor, clearing any cursor an
                    // interactor set over a rendered control.
                    if (!ie.isConsumed() && e.getID() == MouseEvent.MOUSE_MOVED) {
                        setCursor(null);
                    }

                    if (ie.isConsumed()) {
                        return;
                    }
                }
                super.processEvent(e);
            }
        };

        this.catTree.setCellRenderer(new PrettyRenderer(this));

        // Root handles are shown only when some top-level node has children; the root itself stays
        // hidden and only its children appear.
        boolean hasRoots = false;
        for (int a = 0, n = rootNode.getChildCount(); a < n; a++) {
            final TreeNode treeNode = rootNode.getChildAt(a);
            if (treeNode.getChildCount() > 0) {
                hasRoots = true;
                this.catTree.expandPath(new TreePath(new Object[]{rootNode, treeNode}));
            }
        }
        this.catTree.setShowsRootHandles(hasRoots);
        this.catTree.setRootVisible(false);
        this.catTree.setExpandsSelectedPaths(false);

        // The white panel puts a 20-pixel-high label shape above the tree, and the scroll pane
        // scrolls both together vertically, never horizontally.
        final JPanel dummyPan = new JPanel(new BorderLayout());
        final AShapeComponent acLab = new AShapeComponent();
        acLab.setShape(createLabelShape(), true);
        acLab.setPreferredSize(new Dimension(1, 20));
        this.catTree.setBorder(new EmptyBorder(5, 5, 5, 5));
        dummyPan.setBackground(Color.WHITE);
        dummyPan.add(acLab, BorderLayout.NORTH);
        dummyPan.add(this.catTree, BorderLayout.CENTER);

        final JScrollPane scroll =
                theme.createScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER, level);
        scroll.setViewportView(dummyPan);
        scroll.setBorder(new LineBorder(Color.LIGHT_GRAY, 1));

        return scroll;
    }

    /**
     * Returns a modality only when exactly one modality UID is visible; with zero or several it
     * returns null. Lookup failures are logged and also give null.
     */
    public PtsModality getSelectedModality() {
        PtsModality selMod = null;
        final NoahContext ctx = this.view.getContext();
        try {
            if (selectedModalityUIDs.size() == 1) {
                long uid = selectedModalityUIDs.iterator().next();
                selMod = (PtsModality) EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.Modalities").getEntity(ctx, uid);
            }
        } catch (Exception e) {
            ctx.logException(e);
        }
        return selMod;
    }

    /**
     * Rebuilds the main area's filters. Activities matching the hide expression (category hidden
     * equal to TRUE) are filtered out, and each category flagged with PROP_FILTERED gets one row
     * filter, in the order getChildrenDeep returns them. For example, two flagged categories give
     * two rows, and none gives null row filters.
     */
    protected void recreateFilterRows() {

        Collection<Category> cats = CategoryDepository.getRoot().getChildrenDeep();
        DateArea dateArea = mainCalendarContainer.getDateArea();

        // Remove all non-filterRow categories
        Iterator<Category> it = cats.iterator();
        while (it.hasNext()) {
            Category category = it.next();
            // MigUtil.isTrue treats a missing property like false, so unflagged categories are
            // dropped.
            if (!MigUtil.isTrue(category.getProperty(PropertyKey.getKey(PROP_FILTERED)))) {
                it.remove();
            }
        }

        // Hide filter
        ExpressionFilter hideFilter = new ExpressionFilter("hideFilter",
                new LogicalExpression(Category.PROP_IS_HIDDEN, LogicalExpression.EQUALS, Boolean.TRUE));
        dateArea.setActivityViewFilter(new CategoryFilter(hideFilter));


        int rVec = cats.size();
        if (rVec == 0) {
            // Then no filters at all
            dateArea.setRowFilters(null);
        } else {
            // One row filter per category
            CategoryFilter[] rFilters = new CategoryFilter[rVec];
            int i = 0;
            for (Category cat : cats) {
                rFilters[i++] = new CategoryFilter(cat, true, true);
            }

            dateArea.setRowFilters(rFilters);
        }

        // revalidate is needed because the row count may have changed the area's layout.
        mainCalendarContainer.revalidate();
    }

    /**
     * Sets the layout type for the schedule view (day, week or month)
     */
    public void setScheduleLayout(String layout) {
        // Saving current range
        DateArea dateArea = mainCalendarContainer.getDateArea();
        // Copies the visible range so that resizing it does not change the area's own range.
        DateRange curRange = new DateRange(dateArea.getVisibleDateRange());

        // type stays -1 for unknown layout names, and then nothing after the theme switch happens.
        int type = -1, size = 1;

        // "ShowSchedule1" and "ShowSchedule7" give 1 or 7 days with the days theme;
        // "ShowSchedule31" gives one month with the weeks theme.
        if (layout.equals("ShowSchedule1") || layout.equals("ShowSchedule7")) {
            size = (layout.equals("ShowSchedule7")) ? 7 : 1;
            type = Boundaries.DAY;
            mainCalendarContainer.setThemeContext(DAYS_CONTEXT);
        } else if (layout.equals("ShowSchedule31")) {
            size = 1;
            type = Boundaries.MONTH;
            mainCalendarContainer.setThemeContext(WEEKS_CONTEXT);
        }
        if (type != -1) {
            // The copy is resized to size units of type using ROUND_START. The type is stored in
            // the overview theme under Feel/Selection/boundary, and the selection is then pushed
            // into the overview with SELECTION_PRESSED so its listener updates the main calendar.
            curRange.setSize(type, size, MutableDateRange.ROUND_START);
            Themes.getTheme(OVERVIEW_CONTEXT).putValue("Feel/Selection/boundary", new Integer(type));
            overviewContainer.getDateArea().setDateRangeSelection(curRange.getImmutable(), DateChangeEvent.SELECTION_PRESSED, true);
        }
    }

    /**
     * Opens an entity dialog for infoSrc in the named mode of EVS, titled by the mode's entity
     * title. Returns true only when the dialog's top message view has no messages after open
     * returns; any exception is logged and gives false.
     */
    public boolean openActivityEditor(Entity infoSrc, EntityViewSpec EVS, String modeName) {

        NoahContext ctx = this.view.getViewContainer().getClientFrame().getClientContext();
        boolean retStatus = false;

        EntityViewModeSpec EVMS;
        try {
            EVMS = (EntityViewModeSpec) EVS.getModeSpec(modeName);
            final String ETitle = EVMS.getEntityTitle();
            final InfoViewDialog dlg = this.view.getViewContainer().getClientFrame().getInfoViewDialog(ETitle);
            final InfoViewsContents viewsContents = new InfoViewsContents(EVS, modeName, infoSrc);
            dlg.open(this.view, viewsContents);
            retStatus = !dlg.getTopViewContainer().getMessageView().hasMessages();
        } catch (Exception e) {
            ctx.logException(e);
        }
        return retStatus;
    }

    public JPopupMenu createPopupMenu(final Activity act) {
        final UITheme theme = view.getViewContainer().getClientFrame().getTheme();
        final JPopupMenu menu = theme.createPopupMenu();
        JMenuItem jmi;

        // The activity is resolved to its examination. openPossible is true when the state is null
        // or its code differs from "210". Any failure is logged and results in an empty menu.
        PtsExamination act_e = null;
        boolean openPossible = false;
        final NoahContext ctx = this.view.getContext();
        try {
            act_e = (PtsExamination) ((ScheduledActivityBase) this.view.getInfoSource()).getScheduledActivity(ctx, act);
            openPossible = act_e.getState(ctx) == null || !act_e.getState(ctx).getCode(ctx).equals("210");
        } catch (Throwable e) {
            ctx.logException(e);
            act_e = null;
        }
        if (act_e == null) {
            return menu;
        }

        // View is always enabled; edit, images and delete are disabled when openPossible is false.
        jmi = theme.createMenuItem();
        if (this.viewActivityAction == null)
            this.viewActivityAction = new ViewExamAction(this);
        jmi.setAction(this.viewActivityAction);
        jmi.setText(this.viewActivityAction.getLabel());
        menu.add(jmi);

        jmi = theme.createMenuItem();
        if (this.editActivityAction == null)
            this.editActivityAction = new EditExamAction(this);
        jmi.setAction(this.editActivityAction);
        jmi.setText(this.editActivityAction.getLabel());
        try {
            if (!openPossible)
                jmi.setEnabled(false);
        } catch (Throwable t) {
            ctx.logException(t);
        }
        menu.add(jmi);

        menu.addSeparator();

        jmi = theme.createMenuItem();
        if (this.imagesActivityAction == null)
            this.imagesActivityAction = new ViewImagesAction(this);
        jmi.setAction(this.imagesActivityAction);
        jmi.setText(this.imagesActivityAction.getLabel());
        try {
            if (!openPossible)
                jmi.setEnabled(false);
        } catch (Throwable t) {
            ctx.logException(t);
        }
        menu.add(jmi);

        jmi = theme.createMenuItem();
        if (this.diagnosisActivityAction == null)
            this.diagnosisActivityAction = new ViewDiagnosisAction(this);
        jmi.setAction(this.diagnosisActivityAction);
        jmi.setText(this.diagnosisActivityAction.getLabel());
        try {
            // Diagnosis is disabled under the same state code "210" condition, and it also
            // receives openPossible when bound.
            if (act_e.getState(ctx) != null && act_e.getState(ctx).getCode(ctx).equals("210"))
                jmi.setEnabled(false);
        } catch (Throwable t) {
            ctx.logException(t);
        }
        menu.add(jmi);

        menu.addSeparator();

        jmi = theme.createMenuItem();
        if (this.deleteActivityAction == null)
            this.deleteActivityAction = new DeleteExamAction(this);
        jmi.setAction(this.deleteActivityAction);
        jmi.setText(this.deleteActivityAction.getLabel());
        try {
            if (!openPossible)
                jmi.setEnabled(false);
        } catch (Throwable t) {
            ctx.logException(t);
        }
        menu.add(jmi);

        // Binding happens last, after the lazy creation above, so all five actions exist and point
        // at the clicked activity.
        this.viewActivityAction.bind(act);
        this.editActivityAction.bind(act);
        this.deleteActivityAction.bind(act);
        this.imagesActivityAction.bind(act);
        this.diagnosisActivityAction.bind(act, openPossible);

        return menu;
    }

    /**
     * A single right-click hides any tooltip and shows the context menu at the pointer. A single
     * left click asks the info source for an updated description and shows it as a tooltip. Other
     * click counts and buttons are ignored here.
     */
    protected void onActivitySelected(final ActivityView ac, final MouseEvent ev) {
        final Activity act = ac.getModel();
        final int clickCount = ev.getClickCount();
        if (clickCount == 1 && ev.getButton() == MouseEvent.BUTTON3) {
            this.tooltipManager.hideToolTip();
            final JPopupMenu menu = createPopupMenu(act);
            menu.show(ev.getComponent(), ev.getX(), ev.getY());
        } else if (clickCount == 1 && ev.getButton() == MouseEvent.BUTTON1) {
            final NoahContext ctx = this.view.getViewContainer().getClientFrame().getClientContext();
            try {
                String tiptext = ((ScheduledActivityBase) this.view.getInfoSource()).updateActivityDescription(ctx, act);
                tooltipManager.showTooltip(ev, tiptext);
            } catch (Exception e) {
                ctx.logException(e);
            }
        }
    }

    /**
     * Dispatches on the command string fired by a shape or renderer interactor. The interacted
     * object is an ActivityView for activity commands and a Category for tree commands.
     */
    public void interactionOccured(final InteractionEvent ev) {
        final Object command = ev.getCommand().getValue();
        final Object src = ev.getInteractor().getInteracted();

        if (MigUtil.equals(command, "selectedPressed")) {
            ActivityView av = (ActivityView) src;
            if (ev.getSourceEvent() instanceof MouseEvent) {
                onActivitySelected(av, (MouseEvent) ev.getSourceEvent());
            }
        } else if (MigUtil.equals(command, "resizeEndPressed") || MigUtil.equals(command, "dragPressed")) {
            // Drag or resize-end presses only refresh the view header.
            this.view.updateHeader(new RefreshEvent(this.view, RefreshEvent.UPDATE));
        } else if (MigUtil.equals(command, "selectedCheckPressed")) {
            // Toggles the hidden flag on the category and its subtree, then rebuilds the filters
            // so the hide filter takes effect at once.
            final Category cat = (Category) src;
            final boolean wasHidden = MigUtil.isTrue(cat.getProperty(Category.PROP_IS_HIDDEN));
            cat.setPropertyDeep(Category.PROP_IS_HIDDEN, !wasHidden, Boolean.TRUE);
            recreateFilterRows();

            catPanel.repaint();
            mainCalendarContainer.repaint();
        } else if (MigUtil.equals(command, "categorizeOnPressed")) {
            try {
                final Category cat = (Category) src;
                // Without Shift, the filter flag is cleared on every other category, so only one
                // row remains. For example, with A flagged, clicking B gives the single row B,
                // while Shift-clicking B keeps A and adds B.
                if (!ev.getSourceEvent().isShiftDown()) {
                    Iterator it = CategoryDepository.getRoot().getChildrenDeep().iterator();
                    while (it.hasNext()) {
                        Category c = (Category) it.next();
                        if (c != cat) {
                            c.setProperty(PropertyKey.getKey(PROP_FILTERED), null, null);
                        }
                    }
                }
                final boolean wasPressed = MigUtil.isTrue(cat.getProperty(PropertyKey.getKey(PROP_FILTERED)));
                // Clicking an already flagged category clears its flag, which removes its row.
                cat.setProperty(PropertyKey.getKey(PROP_FILTERED), !wasPressed, Boolean.TRUE);
                recreateFilterRows();
                mainCalendarContainer.repaint();
                catPanel.repaint();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the header strip above the category tree: a vertical gray-to-white gradient with an
     * empty bold text anchored at fractions 0.5 and 0.4 of its area.
     */
    private RootAShape createLabelShape() {
        final ShapeGradientPaint shadeP = new ShapeGradientPaint(new Color(235, 235, 235),
                new Color(255, 255, 255), 90, 0.7f, 0.61f, false);
        final Color fontCol = new Color(50, 50, 50);
        final Font font = FontManager.create("Arial", Font.BOLD, 12);

        RootAShape rShape = new RootAShape();
        FillAShape backFS = new FillAShape("treeLabelFill", new Rectangle(0, 0, 1, 1),
                new AbsRect((short) 1, new Integer(25)), shadeP, (short) 1);
        AShape textAS = new TextAShape("treeLabelText", "", AbsRect.FILL,
                (short) 1, font, fontCol, new AtFraction(0.5f), new AtFraction(0.4f), 3);
        backFS.addSubShape(textAS);
        rShape.addSubShape(backFS);

        return rShape;
    }

}
