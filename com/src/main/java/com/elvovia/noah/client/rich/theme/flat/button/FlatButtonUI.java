/*
 * Gives a button a flat look: it is non-opaque, carries an invisible border with the bevel's
 * insets, and paint draws a bevel only on interaction. An armed button gets the lowered bevel, and
 * a hovered or pressed one gets the raised bevel; otherwise the optional default border is
 * painted. The ButtonMouseHandler installed with the listeners flips mouseOver and repaints, which
 * feeds that choice.
 */
package com.elvovia.noah.client.rich.theme.flat.button;

import com.elvovia.noah.client.rich.theme.UIElementStyle;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

public class FlatButtonUI extends BasicButtonUI {
	UIElementStyle style;
	Border defaultBorder;
	Border normalBorder;
	Border pressedBorder;
	Border emptyBorder;
	ButtonMouseHandler mouseHandler;
	boolean mouseOver;

	public FlatButtonUI(UIElementStyle style) {
		this(style, null);
	}

	public FlatButtonUI(UIElementStyle style, Border defaultBorder) {
		this.style = style;
		this.defaultBorder = defaultBorder;
		this.normalBorder = new ButtonBorder(true, style.getBackground());
		this.pressedBorder = new ButtonBorder(false, style.getBackground());
		this.mouseOver = false;
	}

	/**
	 * Installs UI state for the button and sets default properties.
	 */
	public void installUI(JComponent c) {
		super.installUI(c);
		// The empty border copies the bevel's insets, so the button's size stays the same whether
		// or not a bevel is painted.
		emptyBorder = new EmptyBorder(normalBorder.getBorderInsets(c));
		c.setBorder(emptyBorder);
		c.setFocusable(false);
		((AbstractButton) c).setFocusPainted(false);
		c.setOpaque(false);
	}

	public void installListeners(AbstractButton b) {
		// The handler is kept in a field so uninstallListeners removes the same instance it added.
		super.installListeners(b);
		mouseHandler = new ButtonMouseHandler();
		b.addMouseListener(mouseHandler);
	}

	public void uninstallListeners(AbstractButton b) {
		b.removeMouseListener(mouseHandler);
		super.uninstallListeners(b);
	}

	public void paint(Graphics g, JComponent c) {
		// super.paint draws text and icon first, and the bevel is then drawn over the full bounds,
		// inside the 3-pixel insets.
		super.paint(g, c);
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		int width = b.getWidth();
		int height = b.getHeight();
		boolean defaultPainted = false;
		if (c.isEnabled()) {
			// Armed wins over hover. Pressing and holding inside is armed, giving the lowered
			// look; dragging outside leaves it pressed but not armed, giving the raised look.
			if (model.isArmed()) {
				pressedBorder.paintBorder(c, g, 0, 0, width, height);
				defaultPainted = true;
			} else if (this.mouseOver || model.isPressed()) {
				normalBorder.paintBorder(c, g, 0, 0, width, height);
				defaultPainted = true;
			}
		}
		// if no border was painted, use the default
		if (!defaultPainted && defaultBorder != null) {
			defaultBorder.paintBorder(c, g, 0, 0, width, height);
			defaultPainted = true;
		}
		// With no default border and no bevel, the empty border is painted, which draws nothing.
		if (!defaultPainted) {
			emptyBorder.paintBorder(c, g, 0, 0, width, height);
		}
	}
}
