/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Paints the rectangle of a drop target.
 */
package com.javadocking.drag.painter;

import java.awt.Graphics;

public interface RectanglePainter {
	void paintRectangle(Graphics g, int x, int y, int width, int height);
}
