// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.interaction;

import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.AShapeContext;
import com.solterio.ashape.shapes.RootAShape;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

/**
 * Interacts through a shape tree shown in bounds: a mouse event on a shape fires the commands set
 * on it (or its parents) with AShapeUtil.addMouseFireEvent. A command of a dragging press is held
 * and fired when the drag ends, at the release.
 */
public class MouseKeyInteractor extends Interactor {
	public static final int MOUSE_PRESS = 1, MOUSE_RELEASE = 2, MOUSE_CLICK = 3;

	private final RootAShape shape;
	private final Rectangle bounds;
	private final AShapeContext context;
	private String dragCommand;

	public MouseKeyInteractor(Object interacted, RootAShape shape, Rectangle bounds, AShapeContext context, List<InteractionListener> listeners) {
		super(interacted, listeners);
		this.shape = shape;
		this.bounds = bounds;
		this.context = context;
	}

	public Rectangle getBounds() { return bounds; }

	/** The shape under p (component coordinates), or null. */
	public AShape hit(Point p) { return shape != null && bounds.contains(p) ? shape.hit(bounds, p, context) : null; }

	/** The cursor of the shape under p when the tree shows mouse-over cursors, else null. */
	public Cursor getCursor(Point p) {
		if (shape == null || !shape.mouseOverCursor)
			return null;
		for (AShape s = hit(p); s != null; s = s.getParent()) {
			Object c = context.get(s, AShape.A_MOUSE_CURSOR);
			if (c instanceof Cursor)
				return (Cursor) c;
		}
		return null;
	}

	/** Whether the shape under p keeps events with this id from the component's listeners. */
	public boolean isBlocked(Point p, int id) {
		AShape h = hit(p);
		for (AShape s = h; s != null; s = s.getParent())
			for (Object[] b : s.mouseBlocks)
				if ((Integer) b[0] == id && (s == h || (Boolean) b[1]))
					return true;
		return false;
	}

	/** Whether the last press armed a drag. */
	public boolean isDragArmed() { return dragCommand != null; }

	@Override
	public void processEvent(InputEvent e) {
		if (!(e instanceof MouseEvent))
			return;
		MouseEvent me = (MouseEvent) e;
		int id = me.getID();
		if (id == MouseEvent.MOUSE_RELEASED && dragCommand != null) {
			String c = dragCommand;
			dragCommand = null;
			fire(c, me);
			return;
		}
		int key = id == MouseEvent.MOUSE_PRESSED ? MOUSE_PRESS : id == MouseEvent.MOUSE_RELEASED ? MOUSE_RELEASE : id == MouseEvent.MOUSE_CLICKED ? MOUSE_CLICK : 0;
		if (key == 0 || !bounds.contains(me.getPoint()))
			return;
		if (shape != null)
			for (MouseInteractionListener l : shape.mouseListeners.toArray(new MouseInteractionListener[0]))
				l.mouseInteracted(new MouseInteractionEvent(this, key, me));
		for (AShape s = hit(me.getPoint()); s != null; s = s.getParent())
			for (Object[] f : s.mouseFires)
				if ((Integer) f[0] == key && (f[4] == null || (Integer) f[4] == me.getButton())) {
					if ((Boolean) f[3])
						dragCommand = (String) f[1];
					else
						fire((String) f[1], me);
					if ((Boolean) f[2])
						me.consume();
				}
	}
}
