/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Lays out the visible children of a line dock one after another at their preferred length, horizontally
 * (orientation 0) or vertically (1), filling the other direction. With grid, every cell has the size
 * of the largest child.
 */
package com.javadocking.dock;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

class LineLayout implements LayoutManager {
	int orientation;
	final boolean grid;

	LineLayout(int orientation, boolean grid) {
		this.orientation = orientation;
		this.grid = grid;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, false);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, true);
	}

	private Dimension cell(Container parent, Component c, boolean min) {
		if (!grid)
			return min ? c.getMinimumSize() : c.getPreferredSize();
		Dimension cell = new Dimension();
		for (Component o : parent.getComponents())
			if (o.isVisible()) {
				Dimension d = o.getPreferredSize();
				cell.setSize(Math.max(cell.width, d.width), Math.max(cell.height, d.height));
			}
		return cell;
	}

	private Dimension size(Container parent, boolean min) {
		int along = 0, across = 0;
		for (Component c : parent.getComponents())
			if (c.isVisible()) {
				Dimension d = cell(parent, c, min);
				along += orientation == 0 ? d.width : d.height;
				across = Math.max(across, orientation == 0 ? d.height : d.width);
			}
		Insets in = parent.getInsets();
		return orientation == 0 ? new Dimension(along + in.left + in.right, across + in.top + in.bottom)
				: new Dimension(across + in.left + in.right, along + in.top + in.bottom);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int x = in.left, y = in.top;
		int w = parent.getWidth() - in.left - in.right, h = parent.getHeight() - in.top - in.bottom;
		for (Component c : parent.getComponents())
			if (c.isVisible()) {
				Dimension d = cell(parent, c, false);
				if (orientation == 0) {
					c.setBounds(x, y, d.width, h);
					x += d.width;
				} else {
					c.setBounds(x, y, w, d.height);
					y += d.height;
				}
			}
	}
}
