package com.elvovia.noah.client.rich.theme.flat.splitter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The bar between two elements of a SplitterLayout. Dragging a resizable bar moves space between
 * the element before it and the element after it, within their minimum and maximum lengths.
 */
public class JSplitterBar extends JPanel {
	private static final long serialVersionUID = -4335069361318522264L;

	static final int THICKNESS = 5;

	boolean resizable;
	int pressedAt, beforeLength, afterLength;

	/**
	 * @param resizable false for a bar that cannot be dragged, such as the one under a detail
	 *                  selector, whose height is fixed
	 * @param viewBar   true for a bar between info views; it changes nothing here
	 * @param position  the number of the bar, counted from 1; the neighbours are found from the
	 *                  bar's place among its parent's components
	 */
	public JSplitterBar(boolean resizable, boolean viewBar, int position) {
		this.resizable = resizable;
		setOpaque(false);
		setPreferredSize(new Dimension(THICKNESS, THICKNESS));
		setMinimumSize(new Dimension(THICKNESS, THICKNESS));
		if (resizable) {
			MouseAdapter dragger = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					startDrag(e);
				}

				public void mouseDragged(MouseEvent e) {
					drag(e);
				}
			};
			addMouseListener(dragger);
			addMouseMotionListener(dragger);
		}
	}

	SplitterLayout getSplitterLayout() {
		Container parent = getParent();
		return parent != null && parent.getLayout() instanceof SplitterLayout ? (SplitterLayout) parent.getLayout() : null;
	}

	public void addNotify() {
		super.addNotify();
		SplitterLayout layout = getSplitterLayout();
		if (resizable && layout != null)
			setCursor(Cursor.getPredefinedCursor(layout.getOrientation() == SplitterLayout.HORIZONTAL ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
	}

	Component neighbour(int step) {
		Container parent = getParent();
		for (int i = 0, n = parent.getComponentCount(); i < n; i++)
			if (parent.getComponent(i) == this)
				return i + step >= 0 && i + step < n ? parent.getComponent(i + step) : null;
		return null;
	}

	void startDrag(MouseEvent e) {
		SplitterLayout layout = getSplitterLayout();
		Component before = neighbour(-1), after = neighbour(1);
		if (layout == null || before == null || after == null)
			return;
		pressedAt = pointerAt(layout, e);
		beforeLength = layout.along(before.getSize());
		afterLength = layout.along(after.getSize());
		// Every element keeps the length it has now, so only the two neighbours change.
		Container parent = getParent();
		for (int i = 0, n = parent.getComponentCount(); i < n; i++)
			if (!(parent.getComponent(i) instanceof JSplitterBar))
				layout.setLength(parent.getComponent(i), layout.along(parent.getComponent(i).getSize()));
	}

	void drag(MouseEvent e) {
		SplitterLayout layout = getSplitterLayout();
		Component before = neighbour(-1), after = neighbour(1);
		if (layout == null || before == null || after == null)
			return;
		int both = beforeLength + afterLength;
		int lower = Math.max(layout.along(before.getMinimumSize()), both - layout.along(after.getMaximumSize()));
		int upper = Math.min(layout.along(before.getMaximumSize()), both - layout.along(after.getMinimumSize()));
		if (lower > upper)
			return;
		int length = Math.max(lower, Math.min(upper, beforeLength + pointerAt(layout, e) - pressedAt));
		layout.setLength(before, length);
		layout.setLength(after, both - length);
		getParent().revalidate();
		getParent().repaint();
	}

	int pointerAt(SplitterLayout layout, MouseEvent e) {
		Point p = SwingUtilities.convertPoint(this, e.getPoint(), getParent());
		return layout.getOrientation() == SplitterLayout.HORIZONTAL ? p.x : p.y;
	}
}
