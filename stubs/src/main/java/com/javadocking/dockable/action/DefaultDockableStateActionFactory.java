/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Makes the restore, close, maximize, minimize and externalize actions, with small drawn icons.
 */
package com.javadocking.dockable.action;

import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class DefaultDockableStateActionFactory implements DockableStateActionFactory {

	public DockableStateAction createDockableStateAction(Dockable dockable, int state) {
		switch (state) {
		case DockableState.NORMAL:
			return new DockableStateAction(dockable, state, "Restore", new StateIcon(state));
		case DockableState.CLOSED:
			return new DockableStateAction(dockable, state, "Close", new StateIcon(state));
		case DockableState.MAXIMIZED:
			return new DockableStateAction(dockable, state, "Maximize", new StateIcon(state));
		case DockableState.MINIMIZED:
			return new DockableStateAction(dockable, state, "Minimize", new StateIcon(state));
		case DockableState.EXTERNALIZED:
			return new DockableStateAction(dockable, state, "Externalize", new StateIcon(state));
		default:
			return null;
		}
	}

	/** A 12x12 glyph for a state: two windows, a cross, a frame, a bar, a small corner window. */
	static class StateIcon implements Icon {
		private final int state;

		StateIcon(int state) {
			this.state = state;
		}

		public int getIconWidth() {
			return 12;
		}

		public int getIconHeight() {
			return 12;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (c != null)
				g.setColor(c.isEnabled() ? c.getForeground() : Color.GRAY);
			switch (state) {
			case DockableState.NORMAL:
				g.drawRect(x + 4, y + 1, 7, 6);
				g.drawRect(x + 1, y + 4, 7, 6);
				break;
			case DockableState.CLOSED:
				g.drawLine(x + 2, y + 2, x + 9, y + 9);
				g.drawLine(x + 2, y + 9, x + 9, y + 2);
				break;
			case DockableState.MAXIMIZED:
				g.drawRect(x + 1, y + 1, 9, 9);
				g.drawLine(x + 1, y + 2, x + 10, y + 2);
				break;
			case DockableState.MINIMIZED:
				g.fillRect(x + 2, y + 8, 8, 2);
				break;
			default:
				g.drawRect(x + 1, y + 3, 7, 7);
				g.fillRect(x + 6, y + 1, 5, 4);
			}
		}
	}
}
