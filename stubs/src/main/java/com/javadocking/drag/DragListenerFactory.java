/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Makes the drag listeners of dockables. Dragging a docked dockable with the left button over a leaf
 * dock of a root dock of the dock model whose docking mode the dockable accepts shows the dock
 * through the painter of the dragger factory; releasing there moves the dockable to the end of that
 * dock. Elsewhere the drop is ignored.
 */
package com.javadocking.drag;

import com.javadocking.DockingManager;
import com.javadocking.dock.Dock;
import com.javadocking.dock.LeafDock;
import com.javadocking.dock.Position;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;
import com.javadocking.drag.painter.DockableDragPainter;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class DragListenerFactory {

	public DragListener createDragListener(Dockable dockable) {
		return new DockableDragListener(dockable);
	}

	/** The leaf dock under the screen point that accepts the dockable, or null. */
	public static LeafDock findTarget(Dockable dockable, Point screenPoint) {
		if (DockingManager.getDockModel() == null)
			return null;
		for (Dock root : DockingManager.getDockModel().getRootDocks()) {
			Component c = (Component) root;
			Point p = new Point(screenPoint);
			if (!c.isShowing())
				continue;
			SwingUtilities.convertPointFromScreen(p, c);
			if (!c.contains(p))
				continue;
			for (Component x = SwingUtilities.getDeepestComponentAt(c, p.x, p.y); x != null; x = x.getParent()) {
				if (x instanceof LeafDock && (dockable.getDockingModes() & ((LeafDock) x).getDockingMode()) != 0)
					return (LeafDock) x;
				if (x == c)
					break;
			}
		}
		return null;
	}

	private static class DockableDragListener extends MouseAdapter implements DragListener {
		private final Dockable dockable;
		private Point start;
		private boolean dragging;

		DockableDragListener(Dockable dockable) {
			this.dockable = dockable;
		}

		private static DockableDragPainter painter() {
			return DockingManager.getDraggerFactory() == null ? null
					: DockingManager.getDraggerFactory().getDockableDragPainter();
		}

		public void mousePressed(MouseEvent e) {
			start = SwingUtilities.isLeftMouseButton(e) ? e.getLocationOnScreen() : null;
			dragging = false;
		}

		public void mouseDragged(MouseEvent e) {
			Point p = e.getLocationOnScreen();
			if (start == null || dockable.getState() != DockableState.NORMAL || dockable.getDock() == null
					|| (!dragging && start.distance(p) < 10))
				return;
			dragging = true;
			LeafDock target = findTarget(dockable, p);
			Rectangle bounds = null;
			if (target != null) {
				Component c = (Component) target;
				bounds = new Rectangle(c.getLocationOnScreen(), c.getSize());
			}
			if (painter() != null)
				painter().paintDockableDrag(dockable, target, bounds, p);
		}

		public void mouseReleased(MouseEvent e) {
			boolean drop = dragging;
			dragging = false;
			start = null;
			if (!drop)
				return;
			if (painter() != null)
				painter().clear();
			LeafDock from = dockable.getDock();
			LeafDock target = findTarget(dockable, e.getLocationOnScreen());
			int index = from == null ? -1 : DockingManager.indexOf(from, dockable);
			if (target == null || target == from || index < 0)
				return;
			Dockable docked = from.getDockable(index);
			from.removeDockable(docked);
			target.addDockable(docked, new Position(target.getDockableCount()));
		}
	}
}
