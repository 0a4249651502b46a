package com.elvovia.noah.client.rich.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.Serializable;

/**
 * This is an advanced layout manager, analogous to a FlowLayout in functionality,
 * but possessing some extra capabilities:
 * 
 * * Unlike a FlowLayout, this one fully adjust the height of each row to the height
 *   of the highest component in the row (but no higher). This is similar in principle
 *   to the behavior of GridBagLayout when using variable size rows.
 * * This layout manager has the option of adjusting the baseline of each component
 *   so it is same as that of highest component (of the same level) in the row.
 */
public class AdjustingFlowLayout implements LayoutManager2, Serializable {
    private static final long serialVersionUID = -516115391130944913L;

    public final static int LEFT = 0;

    public final static int CENTER = 1;

    public final static int RIGHT = 2;

    /**
     * This value indicates that each row of components
     * should be left-justified.
     */
    public static final int LEADING = 3;

    /**
     * This value indicates that each row of components
     * should be right-justified.
     */
    public static final int TRAILING = 4;

    // The current alignment; LEADING and TRAILING are stored as LEFT and RIGHT.
    int align;

    /**
     * The flow layout manager allows a separation of
     * components with gaps.  The horizontal gap will
     * specify the space between components and between
     * the components and the borders of the
     * <code>Container</code> .
     *
     * @serial
     * @see #getHgap()
     * @see #setHgap(int)
     */
    int hgap;

    /**
     * The flow layout manager allows a separation of
     * components with gaps.  The vertical gap will
     * specify the space between rows and between the
     * the rows and the borders of the <code>Container</code>.
     *
     * @serial
     * @see #getVgap()
     * @see #setVgap(int)
     */
    int vgap;

    /**
     * If true, components will be aligned on their baseline.
     */
    private boolean alignOnBaseline;


    /**
     * Creates a new flow layout manager with a default (centered)
     * justification and a default 5 pixels of horizontal and vertical gap
     */
    public AdjustingFlowLayout() {
        this(CENTER, 5, 5);
    }

    /**
     * Creates a new flow layout manager with the specified justification
     * and a default 5 pixels of horizontal and vertical gap
     */
    public AdjustingFlowLayout(int align) {
        this(align, 5, 5);
    }


    /**
     * Creates a new flow layout manager with the indicated alignment
     * and the indicated horizontal and vertical gaps.
     * <p>
     * The value of the alignment argument must be one of
     * <code>LEFT</code>,
     * <code>RIGHT</code>,
     * <code>CENTER</code>,
     * <code>LEADING</code>,
     * or <code>TRAILING</code>.
     */
    public AdjustingFlowLayout(int align, int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
        setAlignment(align);
    }



    public int getAlignment() {
        return align;
    }

    /**
     * Sets the alignment for this layout manager.
     * Possible values are <code>LEFT</code>,
     * <code>RIGHT</code>,
     * <code>CENTER</code>,
     * <code>LEADING</code>,
     * and <code>TRAILING</code>.
     *
     * @param align one of the alignment values shown above
     */ 
    public void setAlignment(int align) {
        // Only LEADING and TRAILING are remapped, to LEFT and RIGHT, so this method never stores
        // either of them. Any other value is stored unchecked.
        switch (align) {
        default:
            this.align = align;
            break;
        case LEADING:
            this.align = LEFT;
            break;
        case TRAILING:
            this.align = RIGHT;
            break;
        }
    }


    /**
     * Gets the horizontal gap between components
     * and between the components and the
     * borders of the <code>Container</code>
     *
     * @return     the horizontal gap between components
     *                and between the components and the
     *                borders of the <code>Container</code>
     * @see        #setHgap
     */
    public int getHgap() {
        return hgap;
    }


    /**
     * Sets the horizontal gap between components and
     * between the components and the borders of the
     * <code>Container</code>.
     *
     * @param hgap the horizontal gap between components and
     *                between the components and the borders of the
     *                <code>Container</code>
     * @see       #getHgap
     */
    public void setHgap (int hgap)
    {
        this.hgap = hgap;
    }


    /**
     * Gets the vertical gap between components and
     * between the components and the borders of the
     * <code>Container</code>.
     *
     * @return     the vertical gap between components
     *                and between the components and the
     *                borders of the <code>Container</code>
     * @see        #setVgap
     */
    public int getVgap() {
        return vgap;
    }


    /**
     * Sets the vertical gap between components and between
     * the components and the borders of the
     * <code>Container</code>.
     *
     * @param vgap the vertical gap between components and between
     *                the components and the borders of the
     *                <code>Container</code>
     * @see       #getVgap
     */
    public void setVgap(int vgap) {
        this.vgap = vgap;
    }


    /**
     * Aligns components on baseline if the value of {@code align}
     * is true.
     *
     * @param alignOnBaseline Whether or not components should be
     *                        vertically aligned on their baseline
     */
    public void setAlignOnBaseline(boolean alignOnBaseline) {
        this.alignOnBaseline = alignOnBaseline;
    }

    /**
     * Returns true if components are to be vertically aligned on
     * their baseline.
     *
     * @return Whether the components are vertically aligned on their
     *         baseline.
     */
    public boolean getAlignOnBaseline() {
        return alignOnBaseline;
    }

    /**
     * Adds the specified component to the layout with the specified
     * name. This is an empty method with an empty body.
     *
     * @param name the name of the component
     * @param comp the component to be added
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    /**
     * Adds the specified component to the layout, using the specified
     * <code>constraints</code> object.  Note that constraints are
     * ignored by this class.  This is an empty method with an empty body.
     *
     * @param      comp the component to be added
     * @param      constraints  an Object that determines how
     *                          the component is added to the layout
     */
    public void addLayoutComponent(Component comp, Object constraints) {} 

    public void removeLayoutComponent(Component comp) {}

    /**
     * Attempts to find the appropriate width to use for the layout. This is 
     * done by working up the parent tree until a non 0 width is returned.
     * @param target The target container to use the width from 
     * @return The found width
     */
    protected int getTargetWidth(Container target) {
        // A null target yields width 0, which wraps every visible component onto its own row.
        if (target == null) {
            return 0;
        }
        int width = target.getSize().width;
        Container parent = target.getParent();
        // Climbs the ancestors while the width is still 0, and the first non-zero width wins. For
        // example, an unsized container inside a 400 px wide panel gets 400; if no ancestor has a
        // width, 0 is returned.
        while (width == 0 && parent != null) {
            width = parent.getSize().width;
            parent = parent.getParent();
        }
        return width;
    }

    /**
     * Returns the preferred dimensions for this layout given the components
     * in the specified target container.
     *
     * @param target the component which needs to be laid out
     * @return    the preferred dimensions to lay out the
     *                        subcomponents of the specified container.
     * @see Container
     * @see #minimumLayoutSize
     * @see       java.awt.Container#getPreferredSize
     */
    public Dimension preferredLayoutSize(Container target) { 
        // Rows wrap to the width of the nearest sized ancestor instead of forming one long row,
        // and the height is measured for that width.
        int width = getTargetWidth(target);
        int height = doLayoutContainer(target, width, true);
        return new Dimension(width,height);
    }

    /**
     * Returns the minimum dimensions needed to layout the components
     * contained in the specified target container.
     * @param target the component which needs to be laid out 
     * @return    the minimum dimensions to lay out the
     *                        subcomponents of the specified container.
     * @see #preferredLayoutSize
     * @see       java.awt.Container
     * @see       java.awt.Container#doLayout
     */
    public Dimension minimumLayoutSize(Container target) {
        // With width 0 the usable row width is negative, so every visible component after the
        // first starts a new row. The result is the stacked height, reported with width 0.
        int width = 0;
        int height = doLayoutContainer(target, width, true);
        return new Dimension(width,height);
    }

    public Dimension maximumLayoutSize(Container target) {
        int width = getTargetWidth(target);
        int height = doLayoutContainer(target, width, true);
        return new Dimension(width,height);
    }


    /**
     * Returns the preferred height of this layout given the target component
     * and it's subcomponents. The parameter <code>width</code> is used for
     * the width to work with. 
     * @param target the container to use in the calculation
     * @param width the actual width to work with 
     * @return The preferred height with the given width 
     */
    public int getPreferredHeight(Container target, int width) {
        // The measured height counts vgap both above the first row and below the last; this drops
        // one of them. For one 20 px row with zero insets and vgap 5, that gives 30 - 5 = 25.
        return doLayoutContainer(target, width, true)-vgap;
    }


    /**
     * Aligns the elements in the specified row according to the alignment,
     * if there is any slack.
     * @param target the container whose components are moved
     * @param targetWidth the width used for right-to-left placement
     * @param x the x coordinate
     * @param y the y coordinate
     * @param slack the remaining horizontal space in the row
     * @param rowHeight the height of the row
     * @param rowStart the beginning of the row 
     * @param rowEnd the the ending of the row
     * @param ltr whether the components are placed left to right
     * @param useBaseline Whether or not to align on baseline.
     * @param ascent Ascent for the components. This is only valid if
     *               useBaseline is true.
     * @param descent Descent for the components. This is only valid if
     *               useBaseline is true.
     * @param measureOnly whether to skip positioning the components
     * @return actual row height
     */
    private int moveComponents(Container target, int targetWidth, int x, int y, int slack, int rowHeight,
            int rowStart, int rowEnd, boolean ltr, boolean useBaseline,
            int[] ascent, int[] descent, boolean measureOnly) {

        // Slack is the row width left unused. In right-to-left rows x is later mirrored, so LEFT
        // adds the slack there to push the row to the left edge. CENTER shifts by half, so 30 px
        // of slack moves the row 15 px.
        switch (align) {
        case LEFT:
            x += ltr ? 0 : slack;
            break;
        case CENTER:
            x += slack / 2;
            break;
        case RIGHT:
            x += ltr ? slack : 0;
            break;
        case LEADING:
            break;
        case TRAILING:
            x += slack;
            break;
        }

        int maxAscent = 0;
        int nonbaselineHeight = 0;
        int baselineOffset = 0;

        // Calculate max ascent
        if (useBaseline) {
            // Components with a baseline share one at maxAscent. Those without one (ascent -1)
            // only contribute their height to the row.
            int maxDescent = 0;
            for (int i = rowStart; i < rowEnd; i++) {
                Component m = target.getComponent(i);
                if (m.isVisible()) {
                    if (ascent[i] >= 0) {
                        maxAscent = Math.max(maxAscent, ascent[i]);
                        maxDescent = Math.max(maxDescent, descent[i]);
                    } else {
                        nonbaselineHeight = Math.max(m.getHeight(), nonbaselineHeight);
                    }
                }
            }
            // Replaces the height passed in, which can make the row taller than its tallest
            // component.
            rowHeight = Math.max(maxAscent + maxDescent, nonbaselineHeight);
            // Centres the baseline band vertically. With maxAscent 12, maxDescent 4 and a 24 px
            // non-baseline component, the row is 24 high and the offset is (24 - 16) / 2 = 4.
            baselineOffset = (rowHeight - maxAscent - maxDescent) / 2;
        }

        for (int i = rowStart; i < rowEnd; i++) {
            Component m = target.getComponent(i);
            if (m.isVisible()) {
                int cy;
                if (useBaseline && ascent[i] >= 0) {
                    // Puts every baseline at y + baselineOffset + maxAscent. An ascent of 10
                    // against a maxAscent of 12 places the top 2 px lower.
                    cy = y + baselineOffset + maxAscent - ascent[i];
                } else {
                    // Components without a baseline are centred in the row, rounding down.
                    cy = y + (rowHeight - m.getHeight()) / 2;
                }
                // x still advances when only measuring, so the returned height matches a real
                // layout.
                if (!measureOnly) {
                    if (ltr) {
                        m.setLocation(x, cy);
                    } else {
                        // Mirrors x from the right edge of the target width for right-to-left
                        // orientation.
                        m.setLocation(targetWidth - x - m.getWidth(), cy);
                    }
                }
                // Invisible components take neither space nor a gap.
                x += m.getWidth() + hgap;
            }
        }
        return rowHeight;
    }

    /**
     * Lays out the container. This method lets each component take
     * its preferred size by reshaping the components in the
     * target container in order to satisfy the alignment of
     * this <code>AdjustingFlowLayout</code> object.
     *
     * @param target the specified component being laid out
     * @see       java.awt.Container
     * @see       java.awt.Container#doLayout
     */
    public void layoutContainer(Container target) {
        // A real layout uses the container's own width, not the ancestor lookup that the size
        // queries use.
        doLayoutContainer(target, target.getSize().width, false);
    }

    /**
     * Calculates the actual height for the container and all it's subcomponents
     * for the given width that will be used for the container. The parameter
     * 'measureOnly' indicates if components are actually moved or not.
     * @param target The target container to calculate the height for
     * @param targetWidth The width that will be used
     * @param measureOnly whether to skip positioning the components
     * @return The height needed.
     */
    protected int doLayoutContainer(Container target, int targetWidth, boolean measureOnly) {
        // Holds the tree lock so the component count and the indices into ascent and descent stay
        // stable during the pass.
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            // The usable row width excludes the insets and one hgap on each side. For example, 200
            // - (10 + 10 + 5 * 2) = 170.
            int maxwidth = targetWidth-(insets.left + insets.right + hgap*2);
            int nmembers = target.getComponentCount();
            int x = 0, y = insets.top + vgap;
            int rowh = 0, start = 0;

            boolean ltr = target.getComponentOrientation().isLeftToRight();

            boolean useBaseline = getAlignOnBaseline();
            // The arrays are indexed by component index, not by visible position, and exist only
            // when baseline alignment is on.
            int[] ascent = null;
            int[] descent = null;
            
            if (useBaseline) {
                ascent = new int[nmembers];
                descent = new int[nmembers];
            }
            
            for (int i = 0 ; i < nmembers ; i++) {
                Component m = target.getComponent(i);
                if (m.isVisible()) {
                    Dimension d = m.getPreferredSize();
                    // Every visible component is resized to its preferred size, even in
                    // measure-only passes such as preferredLayoutSize.
                    m.setSize(d.width, d.height);

                    if (useBaseline) {
                        // A negative baseline means the component has none; ascent -1 is the
                        // marker that moveComponents checks.
                        int baseline = m.getBaseline(d.width, d.height);
                        if (baseline >= 0) {
                            ascent[i] = baseline;
                            descent[i] = d.height - baseline;
                        } else {
                            ascent[i] = -1;
                        }
                    }

                    // An empty row (x == 0) always accepts the component, even one wider than
                    // maxwidth, so each row holds at least one. A zero-width first component
                    // leaves x at 0, and the next one is also treated as first.
                    if ((x == 0) || ((x + d.width) <= maxwidth)) {
                        if (x > 0) {
                            x += hgap;
                        }
                        x += d.width;
                        rowh = Math.max(rowh, d.height);
                    } else {

                        // Flushes the finished row [start, i) with its slack. The returned height,
                        // possibly raised by baseline alignment, advances y, and component i opens
                        // the next row.
                        rowh = moveComponents(target, targetWidth, insets.left + hgap, y, 
                        maxwidth - x, rowh, start, i, ltr, useBaseline, ascent, descent, measureOnly);
                        x = d.width;
                        y += vgap + rowh;
                        rowh = d.height;
                        start = i;
                    }
                }
            }
            // Flushes the last row. With no visible components the row height is 0 and the result
            // is insets.top + insets.bottom + 2 * vgap.
            rowh = moveComponents(target, targetWidth, insets.left + hgap, y, maxwidth - x, rowh, start,
                    nmembers, ltr, useBaseline, ascent, descent, measureOnly);
            return y + rowh + insets.bottom + vgap;
        }
    }

    /**
     *  Returns the alignment (x axis) for this layout given the components
     *  in the specified target container.
     *  @param target the component which needs to be laid out 
     *  @return the alignment. The value always returned is 0.5f (CENTER)
     */
    public final float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    /**
     *  Returns the alignment (y axis) for this layout given the components
     *  in the specified target container.
     *  @param target the component which needs to be laid out 
     *  @return the alignment. The value always returned is 0.5f (CENTER) 
     */
    public final float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     *  This method has no effect, but it is necessary to satisfy
     *  the LayoutManger2 interface.
     */
    public final void invalidateLayout(Container target) {}


    /**
     * Returns a string representation of this <code>AdjustingFlowLayout</code>
     * object and its values.
     * @return     a string representation of this layout.
     */
    public String toString() {
        String str = "";
        switch (align) {
        case LEFT:        str = ",align=left"; break;
        case CENTER:      str = ",align=center"; break;
        case RIGHT:       str = ",align=right"; break;
        case LEADING:     str = ",align=leading"; break;
        case TRAILING:    str = ",align=trailing"; break;
        }
        return getClass().getName() + "[hgap=" + hgap + ",vgap=" + vgap + str + "]";
    }
}
