/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Shows a drop target in another window than the dragged dockable with a see-through window over it.
 */
package com.javadocking.drag.painter;

import com.javadocking.dock.Dock;
import com.javadocking.dockable.Dockable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Covers a drop target in another window than the dockable with one non-focusable window, painted
 * by the rectangle painter and half opaque where supported; otherwise the window is disposed.
 */
public class TransparentWindowDockableDragPainter implements DockableDragPainter {
	private final RectanglePainter painter;
	private JWindow window;

	public TransparentWindowDockableDragPainter(RectanglePainter painter) {
		this.painter = painter;
	}

	public void paintDockableDrag(Dockable dockable, Dock target, Rectangle screenBounds, Point screenLocation) {
		if (target == null || SwingUtilities.getWindowAncestor((Component) target) == SwingUtilities
				.getWindowAncestor(dockable.getContent())) {
			clear();
			return;
		}
		if (window == null) {
			window = new JWindow();
			window.setFocusableWindowState(false);
			window.setContentPane(new JComponent() {
				private static final long serialVersionUID = 1L;

				protected void paintComponent(Graphics g) {
					painter.paintRectangle(g, 0, 0, getWidth(), getHeight());
				}
			});
			if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT))
				window.setOpacity(0.5f);
		}
		window.setBounds(screenBounds);
		window.setVisible(true);
	}

	public void clear() {
		if (window != null)
			window.dispose();
		window = null;
	}
}
