/*
 * Draws each category node of the schedule's category tree and turns presses on its parts into
 * events for the schedule. One RootAShape, built once in the constructor, serves both uses.
 * paintComponent paints it for the category last handed over by getTreeCellRendererComponent, and
 * getInteractors wraps it in one MouseKeyInteractor per visible row. createContext supplies the
 * per-category part in both paths: it merges the category's stored overrides with paints taken
 * from its hidden and filtered properties, and resolves the label's $name$ to the category name.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.noah.common.tools.FontManager;
import com.solterio.ashape.AShapeUtil;
import com.solterio.ashape.interaction.InteractionListener;
import com.solterio.ashape.interaction.Interactor;
import com.solterio.ashape.interaction.MouseKeyInteractor;
import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.AShapeContext;
import com.solterio.ashape.shapes.DrawAShape;
import com.solterio.ashape.shapes.FillAShape;
import com.solterio.ashape.shapes.RootAShape;
import com.solterio.ashape.shapes.TextAShape;
import com.solterio.calendar.category.Category;
import com.solterio.calendar.category.CategoryDepository;
import com.solterio.util.MigUtil;
import com.solterio.util.PropertyKey;
import com.solterio.util.gfx.RoundRectangle;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.numbers.AtEnd;
import com.solterio.util.gfx.geometry.numbers.AtFraction;
import com.solterio.util.gfx.geometry.numbers.AtStart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders a category of the schedule's tree as a shape row: a check box in the category's colours,
 * checked while the category is shown, then the name and a small button that is dark while the
 * category has a row of its own in the calendar. A press on the check box fires
 * "selectedCheckPressed" and one on the button "categorizeOnPressed" to the schedule, through the
 * interactors of the visible rows.
 */
class PrettyRenderer extends JComponent implements TreeCellRenderer {

    private static final long serialVersionUID = 5530372520376941526L;

    /**
     * Height of every row, used as the preferred height; with the button's 4-pixel top and bottom
     * insets it leaves the button 10 pixels tall.
     */
    static final int ROW_HEIGHT = 18;

    /**
     * Supplies the category tree to getInteractors and is the single listener that receives the
     * fired events.
     */
    final JSchedule schedule;

    /**
     * Shape tree shared by all rows; only the AShapeContext passed to paint or to an interactor
     * differs between categories.
     */
    final RootAShape rowShape = new RootAShape();

    /**
     * Built once so that every interactor shares the same list, whose only element is the
     * schedule.
     */
    final List<InteractionListener> listeners;

    /**
     * Used both for the label and for measuring the preferred width, so the measured width matches
     * the painted text.
     */
    final Font font = FontManager.create("SansSerif", Font.PLAIN, 11);

    /**
     * Category of the row being rendered; it is null until the tree first asks for a renderer, and
     * paintComponent draws nothing while it is null.
     */
    Category category;

    PrettyRenderer(final JSchedule schedule) {
        this.schedule = schedule;
        this.listeners = Collections.<InteractionListener>singletonList(schedule);

        // The box spans x 2 to 14 and y 3 to 15, so its 12 by 12 bounds match the 12 by 12 round
        // rectangle exactly.
        final FillAShape checkBox = new FillAShape("treeCheckBox", new RoundRectangle(0, 0, 12, 12, 4, 4),
                new AbsRect(new AtStart(2), new AtStart(3), new AtStart(14), new AtStart(15)), Color.WHITE, 3);
        final DrawAShape checkOutline = new DrawAShape("treeCheckBoxOutline", new RoundRectangle(0, 0, 12, 12, 4, 4), AbsRect.FILL,
                Color.GRAY, new BasicStroke(1f), 3);
        // The path lies between 0 and 1 on both axes. It runs from the middle of the left side
        // down to 0.4 along the bottom, then up to the top right corner, and its bounds are inset
        // 3 pixels inside the box.
        final GeneralPath mark = new GeneralPath();
        mark.moveTo(0f, 0.5f);
        mark.lineTo(0.4f, 1f);
        mark.lineTo(1f, 0f);
        final DrawAShape checkMark = new DrawAShape("treeCheck", mark,
                new AbsRect(new AtStart(3), new AtStart(3), new AtEnd(-3), new AtEnd(-3)), Color.DARK_GRAY, new BasicStroke(1.6f), 3);
        checkBox.addSubShape(checkOutline);
        checkBox.addSubShape(checkMark);

        // The label starts at 18, just after the box, and stops 20 pixels short of the right edge
        // to leave room for the button; its text is centred vertically.
        final TextAShape label = new TextAShape("treeLabel", "$name$", new AbsRect(new AtStart(18), new AtStart(0), new AtEnd(-20), new AtEnd(0)), 1,
                font, Color.BLACK, new AtStart(0), new AtFraction(0.5f), 3);
        // The button runs from 15 to 3 pixels before the right edge, which makes it 12 pixels
        // wide; createContext replaces its paint for each category.
        final FillAShape categorize = new FillAShape("treeCategorize", new RoundRectangle(0, 0, 1, 1, 4, 4),
                new AbsRect(new AtEnd(-15), new AtStart(4), new AtEnd(-3), new AtEnd(-4)), Color.LIGHT_GRAY, 3);

        // These names matter: createContext addresses the mark and the button as "treeCheck" and
        // "treeCategorize".
        rowShape.addSubShape(checkBox);
        rowShape.addSubShape(label);
        rowShape.addSubShape(categorize);

        // Only a left-button press fires, and the event names given here are what the schedule
        // receives as the listener.
        AShapeUtil.addMouseFireEvent(checkBox, MouseKeyInteractor.MOUSE_PRESS, "selectedCheckPressed", true, false, new Integer(MouseEvent.BUTTON1));
        AShapeUtil.addMouseFireEvent(categorize, MouseKeyInteractor.MOUSE_PRESS, "categorizeOnPressed", true, false, new Integer(MouseEvent.BUTTON1));
    }

    /**
     * The category's own shape overrides (colours from CategoriesManager), plus its state: the
     * check mark only while shown, the button dark while it has a row.
     */
    AShapeContext createContext(final Category cat) {
        // A fresh map, so the entries added below never change the map the depository returned; a
        // category with no overrides gets only the two state entries.
        final Map<String, Map<Object, Object>> overrides = new HashMap<>();
        final Map<String, Map<Object, Object>> own = CategoryDepository.getOverrides(cat.getId());
        if (own != null) {
            overrides.putAll(own);
        }
        // An absent or false hidden property counts as shown.
        final boolean shown = !MigUtil.isTrue(cat.getProperty(Category.PROP_IS_HIDDEN));
        final boolean filtered = MigUtil.isTrue(cat.getProperty(PropertyKey.getKey(JSchedule.PROP_FILTERED)));
        // These are put after the copied overrides, so they replace any entries the category
        // stores under the same names; a hidden category gets a null paint for the mark.
        overrides.put("treeCheck", Collections.<Object, Object>singletonMap(AShape.A_PAINT, shown ? Color.DARK_GRAY : null));
        overrides.put("treeCategorize", Collections.<Object, Object>singletonMap(AShape.A_PAINT, filtered ? Color.DARK_GRAY : Color.LIGHT_GRAY));
        // The lookup resolves only "name"; any other key gives null.
        return new AShapeContext(overrides, name -> name.equals("name") ? cat.getName() : null, null);
    }

    public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded,
            final boolean leaf, final int row, final boolean hasFocus) {
        // Every node the tree renders must be a Category, or this cast fails; the same component
        // is returned for every row, with only category switched.
        this.category = (Category) value;
        // The width is the 18-pixel lead, plus the name's width in the label font, plus 26 pixels,
        // which is 6 more than the 20 the label leaves at the right. For example, a name 50 pixels
        // wide gives 94 by 18, and the label then gets 94 - 18 - 20 = 56 pixels.
        setPreferredSize(new Dimension(18 + getFontMetrics(font).stringWidth(category.getName()) + 26, ROW_HEIGHT));
        return this;
    }

    protected void paintComponent(final Graphics g) {
        if (category != null) {
            // Paints on a copy of the graphics so that changes made while painting do not reach
            // the caller's Graphics; the finally block disposes of the copy even if painting
            // throws.
            final Graphics2D g2 = (Graphics2D) g.create();
            try {
                rowShape.paint(g2, new Rectangle(0, 0, getWidth(), getHeight()), createContext(category));
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * One interactor for each visible row of the schedule's tree, over the row's bounds.
     */
    Interactor[][] getInteractors() {
        // The array has one slot per visible row; a row whose bounds are null, or whose node is
        // not a Category, keeps a null entry.
        final JTree tree = schedule.catTree;
        final Interactor[][] rows = new Interactor[tree.getRowCount()][];
        for (int i = 0; i < rows.length; i++) {
            final Rectangle bounds = tree.getRowBounds(i);
            final Object node = tree.getPathForRow(i).getLastPathComponent();
            if (bounds != null && node instanceof Category) {
                // The context is built at this call, so the interactor keeps the mark and button
                // paints the category had then, while the name is still looked up when needed.
                rows[i] = new Interactor[]{new MouseKeyInteractor(node, rowShape, bounds, createContext((Category) node), listeners)};
            }
        }
        return rows;
    }
}
