/*
 * Replacement, written for this project, of com.l2fprod.common.swing.PercentLayout: lays components out in a row
 * (axis 0) or a column (axis 1) with a gap; a component added with the constraint "*" takes the space left over.
 */
package com.l2fprod.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class PercentLayout implements LayoutManager2 {
	private static final int HORIZONTAL = 0;
	private final int axis, gap;
	private final Map<Component, Object> constraints = new HashMap<>();

	public PercentLayout(int axis, int gap) {
		this.axis = axis;
		this.gap = gap;
	}

	@Override public void addLayoutComponent(Component comp, Object constraint) { constraints.put(comp, constraint); }
	@Override public void addLayoutComponent(String name, Component comp) { constraints.put(comp, name); }
	@Override public void removeLayoutComponent(Component comp) { constraints.remove(comp); }
	@Override public Dimension maximumLayoutSize(Container target) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }
	@Override public float getLayoutAlignmentX(Container target) { return 0.5f; }
	@Override public float getLayoutAlignmentY(Container target) { return 0.5f; }
	@Override public void invalidateLayout(Container target) { }
	@Override public Dimension minimumLayoutSize(Container parent) { return size(parent, false); }
	@Override public Dimension preferredLayoutSize(Container parent) { return size(parent, true); }

	private Dimension size(Container parent, boolean preferred) {
		int along = 0, across = 0, visible = 0;
		for (Component c : parent.getComponents())
			if (c.isVisible()) {
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				along += axis == HORIZONTAL ? d.width : d.height;
				across = Math.max(across, axis == HORIZONTAL ? d.height : d.width);
				visible++;
			}
		along += Math.max(0, visible - 1) * gap;
		Insets in = parent.getInsets();
		return axis == HORIZONTAL ? new Dimension(along + in.left + in.right, across + in.top + in.bottom)
				: new Dimension(across + in.left + in.right, along + in.top + in.bottom);
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right, height = parent.getHeight() - in.top - in.bottom;
		int space = axis == HORIZONTAL ? width : height, fixed = 0, stars = 0, visible = 0;
		for (Component c : parent.getComponents())
			if (c.isVisible()) {
				visible++;
				if ("*".equals(constraints.get(c)))
					stars++;
				else
					fixed += axis == HORIZONTAL ? c.getPreferredSize().width : c.getPreferredSize().height;
			}
		int share = stars == 0 ? 0 : Math.max(0, space - fixed - Math.max(0, visible - 1) * gap) / stars;
		int pos = axis == HORIZONTAL ? in.left : in.top;
		for (Component c : parent.getComponents())
			if (c.isVisible()) {
				// Only "*" is read as a constraint in this stub. Any other constraint, such as the
				// percentages or fixed sizes that l2fprod's PercentLayout accepts, is ignored
				// here, and the component gets its preferred length along the axis.
				int length = "*".equals(constraints.get(c)) ? share : axis == HORIZONTAL ? c.getPreferredSize().width : c.getPreferredSize().height;
				if (axis == HORIZONTAL)
					c.setBounds(pos, in.top, length, height);
				else
					c.setBounds(in.left, pos, width, length);
				pos += length + gap;
			}
	}
}
