// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.shapes;

import com.solterio.ashape.interaction.MouseInteractionListener;
import com.solterio.util.gfx.geometry.AbsRect;

import java.util.ArrayList;
import java.util.List;

/** The root of a shape tree; fills the place it is painted in. */
public class RootAShape extends AShape {
	/** Whether the mouse cursor follows the A_MOUSE_CURSOR of the shape under the mouse. */
	public boolean mouseOverCursor;
	/** Size in pixels of the resize boxes at the start (0) and end (1) edges; 0 is none. */
	public final int[] resizeBoxes = new int[2];
	/** Told of every mouse event on an interactor that shows this tree. */
	public final List<MouseInteractionListener> mouseListeners = new ArrayList<>();

	public RootAShape() { super("root", null, AbsRect.FILL, null, 1); }
}
