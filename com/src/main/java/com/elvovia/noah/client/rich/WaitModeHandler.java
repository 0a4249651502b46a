package com.elvovia.noah.client.rich;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.util.Stack;

import javax.swing.RootPaneContainer;

/**
 * Nested wait modes kept on a stack. Blocked mode shows the glass pane with a listener that
 * swallows mouse clicks; unblocked mode only sets the wait cursor.
 */
public class WaitModeHandler {

	protected static final Cursor WAIT_CURSOR = Cursor
			.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor
			.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	static final MouseAdapter mouseEventSink = new MouseAdapter() {

	};

	class WaitMode {
		boolean blocked;

		public WaitMode(boolean blocked) {
			this.blocked = blocked;
		}
	}

	RootPaneContainer frame;
	Stack<WaitMode> waitModes;

	public WaitModeHandler(RootPaneContainer frame) {
		this.frame = frame;
		waitModes = new Stack<WaitMode>();
	}

	public void enterWaitMode(boolean blocked) {
		Component glassPane = frame.getGlassPane();
		// Start wait mode, or nest a new one in the existing wait mode
		WaitMode waitMode = new WaitMode(blocked);
		waitModes.push(waitMode);
		// Set the wait cursor on the glass pane and enable it; only a blocked
		// mode gets the click sink.
		glassPane.setCursor(WAIT_CURSOR);
		glassPane.removeMouseListener(mouseEventSink);
		if (waitMode.blocked) {
			glassPane.addMouseListener(mouseEventSink);
		}
		glassPane.setVisible(true);
	}

	/**
	 * Calls on an empty stack are harmless. The cursor and glass pane are reset only when the last
	 * mode leaves.
	 */
	public void exitWaitMode() {
		if (!waitModes.isEmpty()) {
			// Remove one wait mode from the stack
			waitModes.pop();
		}
		if (waitModes.isEmpty()) {
			// Leave wait mode
			Component glassPane = frame.getGlassPane();
			glassPane.setCursor(DEFAULT_CURSOR);
			glassPane.removeMouseListener(mouseEventSink);
			glassPane.setVisible(false);
		} else {
			// Restore the click sink to match the remaining top mode
			Component glassPane = frame.getGlassPane();
			glassPane.removeMouseListener(mouseEventSink);
			if (waitModes.peek().blocked) {
				glassPane.addMouseListener(mouseEventSink);
			}
		}
	}

	public boolean inBlockedWait() {
		if (waitModes.isEmpty()) {
			return false;
		} else {
			WaitMode waitMode = waitModes.peek();
			return waitMode.blocked;
		}
	}

	public void dispose() {
		if (waitModes != null) {
			waitModes.clear();
			// After clearing, this resets the glass pane whatever depth was reached.
			exitWaitMode();
		}
		frame = null;
		waitModes = null;
	}
}
