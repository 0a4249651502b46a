package com.elvovia.noah.client.rich.theme.flat.button;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** A draw-able icon used on buttons. */
public class ArrowIcon implements Icon {
	public static final int UP = 1;
	public static final int DOWN = 2;
	public static final int LEFT = 3;
	public static final int RIGHT = 4;
	protected int direction;
	int width;
	int height;
	Color color;
	boolean doubleArrow;

	public ArrowIcon(int direction, int width, int height, Color color) {
		this(direction, width, height, color, false);
	}

	public ArrowIcon(int direction, int width, int height, Color color,
			boolean doubleArrow) {
		this.direction = direction;
		this.width = width;
		this.height = height;
		this.color = color;
		this.doubleArrow = doubleArrow;
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component component, Graphics g, int iconX, int iconY) {
		// Icons smaller than 5 pixels in either dimension paint nothing.
		if (height < 5 || width < 5) {
			return;
		} // draw nothing

		// figure out how big the square is to draw in
		int max = (int) Math.round((height - 4) / 3.0);
		// The triangle side is a third of the space left after a 4-pixel margin, taken from the
		// smaller dimension and kept at least 2. For example, 16x10 gives min(4, 2) = 2.
		max = (int) Math.min(max, Math.round((width - 4) / 3.0));
		max = Math.max(max, 2);

		// now the top left coordinates
		iconX += (int) Math.round((width - max) / 2.0);
		iconY += (int) Math.round((height - max) / 2.0);
		g.setColor(color);
		paintTriangle(g, iconX, iconY, max, direction);
	}

	/** This is the actual code that paints the arrows. */
	public void paintTriangle(Graphics g, int startx, int starty, int side,
			int direction) {
		// create a centering offset so we can draw it centered
		side = Math.max(side, 2);
		// Row i spans offset - i to offset + i, so it is 2i + 1 pixels wide and centred on column
		// offset. Side 4 gives offset 1.
		int offset = side / 2 - 1;
		// move the origin to the upper left of the square we draw in
		g.translate(startx, starty);
		switch (direction) {
		case DOWN:
			if (doubleArrow) {
				// A double arrow draws the same triangle twice, shifted half a side up and half a
				// side down.
				for (int i = side - 1, j = 0; i >= 0; i--, j++) {
					g.drawLine(offset - i, j - side / 2, offset + i,
							j - side / 2);
					g.drawLine(offset - i, j + side / 2, offset + i,
							j + side / 2);
				}
			} else {
				for (int i = side - 1, j = 0; i >= 0; i--, j++) {
					g.drawLine(offset - i, j, offset + i, j);
				}
			}
			break;
		case UP:
			if (doubleArrow) {
				for (int i = 0; i < side; i++) {
					g.drawLine(offset - i, i - side / 2, offset + i,
							i - side / 2);
					g.drawLine(offset - i, i + side / 2, offset + i,
							i + side / 2);
				}
			} else {
				for (int i = 0; i < side; i++) {
					g.drawLine(offset - i, i, offset + i, i);
				}
			}
			break;
		case LEFT:
			for (int i = 0; i < side; i++) {
				g.drawLine(i, offset - i, i, offset + i);
			}
			break;
		case RIGHT:
			for (int j = 0, i = side - 1; i >= 0; i--, j++) {
				g.drawLine(j, offset - i, j, offset + i);
			}
			break;
		}
		// Restores the caller's origin for every direction. An unknown direction draws nothing.
		g.translate(-startx, -starty);
	}
}
