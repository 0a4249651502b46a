// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape;

import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.RootAShape;

/** Sets up the interaction of shape trees. */
public final class AShapeUtil {
	private AShapeUtil() { }

	/** While the mouse is over trigger, target's attribute key takes value. */
	public static void addEnterExitOverride(AShape trigger, AShape target, Object key, Object value, boolean unused1, boolean unused2) {
		trigger.hoverTracked = true;
		target.hoverOverrides.add(new Object[] { trigger, key, value });
	}

	/** Mouse events with the id over the shape (and its sub shapes when deep) do not reach the component's listeners. */
	public static void addMouseEventBlock(AShape shape, boolean deep, Integer eventId) {
		shape.mouseBlocks.add(new Object[] { eventId, deep });
	}

	/**
	 * The mouse event (MouseKeyInteractor.MOUSE_PRESS, ...) on the shape with the button (any when
	 * null) fires the command; consume consumes the event; drag makes the press start dragging what
	 * the shape shows, and the command is then fired when the drag ends.
	 */
	public static void addMouseFireEvent(AShape shape, int event, String command, boolean consume, boolean drag, Integer button) {
		shape.mouseFires.add(new Object[] { event, command, consume, drag, button });
	}

	public static void enableMouseOverCursor(RootAShape root) { root.mouseOverCursor = true; }
	public static void enableMouseOverState(AShape shape) { shape.hoverTracked = true; }

	/** Resize boxes of size pixels at the start (side 0) or end (side 1) edge of what the tree shows. */
	public static void setResizeBoxes(RootAShape root, int side, int size) { root.resizeBoxes[side] = size; }
}
