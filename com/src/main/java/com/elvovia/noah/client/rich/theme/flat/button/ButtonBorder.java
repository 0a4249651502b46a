/*
 * Paints a one-pixel bevel around a button in two shades derived from the button's base color. It
 * swaps which shade goes top-left and which goes bottom-right to look raised or lowered, and
 * reserves a fixed 3-pixel inset on every side.
 */
package com.elvovia.noah.client.rich.theme.flat.button;

import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Displays a simple 3D raised or lowered border.
 */
public class ButtonBorder extends AbstractBorder {
	private static final long serialVersionUID = -7424946409289773241L;
	private Color darkShadow;
	private Color lightShadow;
	private boolean isRaised;

	/**
	 * @param isRaised
	 *            true if the border should look raised
	 * @param baseColor
	 *            the basic background color of the button
	 */
	public ButtonBorder(boolean isRaised, Color baseColor) {
		this.isRaised = isRaised;

		// Both shades come from the theme's color scheme at step 3. They are computed only here,
		// so a later change to the button's background does not recolor the border.
		this.darkShadow = UITheme.getColorScheme().getDarkerColor(baseColor, 3);
		this.lightShadow = UITheme.getColorScheme().getBrighterColor(baseColor,
				3);
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		// Top and left edges take the light shade when raised and the dark shade when lowered. The
		// left line stops at y + 1 so it leaves the corner pixel to the top line.
		g.setColor(isRaised ? lightShadow : darkShadow);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y + height - 1, x, y + 1);
		g.setColor(isRaised ? darkShadow : lightShadow);
		g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 1, y + height - 1, x + width - 1, y + 1);
	}

	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	/**
	 * Every side gets 3 even though only a 1-pixel line is drawn, which leaves padding between the
	 * bevel and the content.
	 */
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.right = 3;
		insets.bottom = 3;
		insets.left = 3;
		insets.top = 3;
		return insets;
	}

}
