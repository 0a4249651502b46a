package com.elvovia.noah.client.rich.theme.flat.splitter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.WeakHashMap;

/**
 * Lays its components out in a row (orientation 1) or a column (orientation 0): the elements at
 * even indices, with a JSplitterBar at each odd index between two elements. Every component starts
 * at its preferred length, or at the length a splitter bar drag gave it; the space left over, or
 * missing, is shared among the elements that can stretch (maximum length above minimum), in
 * proportion to their lengths. Components fill the whole width across the axis.
 */
public class SplitterLayout implements LayoutManager2, Serializable {
	private static final long serialVersionUID = 2718829407624533719L;

	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;

	int orientation;
	WeakHashMap<Component, Integer> lengths = new WeakHashMap<Component, Integer>();

	/**
	 * A column: views stacked from top to bottom.
	 */
	public SplitterLayout() {
		this(VERTICAL);
	}

	public SplitterLayout(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	int along(Dimension d) {
		return orientation == HORIZONTAL ? d.width : d.height;
	}

	int across(Dimension d) {
		return orientation == HORIZONTAL ? d.height : d.width;
	}

	/**
	 * Fixes the length of a component along the axis, as a drag of a splitter bar does.
	 */
	public void setLength(Component component, int length) {
		lengths.put(component, length);
	}

	static boolean canStretch(Component c, int min, int max) {
		return !(c instanceof JSplitterBar) && max > min;
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int width = parent.getWidth() - in.left - in.right;
			int height = parent.getHeight() - in.top - in.bottom;
			int n = parent.getComponentCount();
			int[] size = new int[n];
			boolean[] stretch = new boolean[n];
			int total = 0, stretchTotal = 0, last = -1;
			for (int i = 0; i < n; i++) {
				Component c = parent.getComponent(i);
				if (!c.isVisible())
					continue;
				Integer length = lengths.get(c);
				size[i] = length != null ? length : along(c.getPreferredSize());
				total += size[i];
				stretch[i] = canStretch(c, along(c.getMinimumSize()), along(c.getMaximumSize()));
				if (stretch[i]) {
					stretchTotal += Math.max(size[i], 1);
					last = i;
				}
			}
			int extra = (orientation == HORIZONTAL ? width : height) - total;
			int given = 0;
			for (int i = 0; i <= last; i++) {
				if (stretch[i]) {
					// The last stretching element takes what rounding leaves.
					int share = i == last ? extra - given : (int) ((long) extra * Math.max(size[i], 1) / stretchTotal);
					given += share;
					size[i] = Math.max(size[i] + share, 0);
				}
			}
			int pos = orientation == HORIZONTAL ? in.left : in.top;
			for (int i = 0; i < n; i++) {
				Component c = parent.getComponent(i);
				if (!c.isVisible())
					continue;
				if (orientation == HORIZONTAL)
					c.setBounds(pos, in.top, size[i], height);
				else
					c.setBounds(in.left, pos, width, size[i]);
				pos += size[i];
			}
		}
	}

	Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			int sum = 0, max = 0;
			for (int i = 0, n = parent.getComponentCount(); i < n; i++) {
				Component c = parent.getComponent(i);
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				Integer length = preferred ? lengths.get(c) : null;
				sum += length != null ? length : along(d);
				max = Math.max(max, across(d));
			}
			Insets in = parent.getInsets();
			return orientation == HORIZONTAL ? new Dimension(sum + in.left + in.right, max + in.top + in.bottom)
				: new Dimension(max + in.left + in.right, sum + in.top + in.bottom);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	public Dimension maximumLayoutSize(Container parent) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * The constraint ("1".."n") only names the element's place, which is its order of addition.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	public void addLayoutComponent(Component comp, Object constraints) {
	}

	public void removeLayoutComponent(Component comp) {
		lengths.remove(comp);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
