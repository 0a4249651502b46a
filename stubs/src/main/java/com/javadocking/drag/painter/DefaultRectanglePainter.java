/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A translucent blue rectangle with a border.
 */
package com.javadocking.drag.painter;

import java.awt.Color;
import java.awt.Graphics;

public class DefaultRectanglePainter implements RectanglePainter {
	private static final Color FILL = new Color(0, 64, 160, 48);
	private static final Color LINE = new Color(0, 64, 160);

	public void paintRectangle(Graphics g, int x, int y, int width, int height) {
		g.setColor(FILL);
		g.fillRect(x, y, width, height);
		g.setColor(LINE);
		g.drawRect(x, y, width - 1, height - 1);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
	}
}
