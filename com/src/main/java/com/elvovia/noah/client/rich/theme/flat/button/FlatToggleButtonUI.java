/*
 * Applies the same flat look to toggle buttons, with selection added. A selected or armed toggle
 * shows the lowered bevel, hover or press shows the raised one, and otherwise an optional default
 * border is drawn. The shared ButtonMouseHandler sets mouseOver. With usePressedBorder false no
 * lowered bevel exists, so selected or armed toggles get no border painted.
 */
package com.elvovia.noah.client.rich.theme.flat.button;

import com.elvovia.noah.client.rich.theme.UIElementStyle;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class FlatToggleButtonUI extends BasicToggleButtonUI {
	UIElementStyle style;
	Border defaultBorder;
	Border normalBorder;
	Border pressedBorder;
	Border emptyBorder;
	ButtonMouseHandler mouseHandler;
	boolean mouseOver;
	boolean usePressedBorder;

	public FlatToggleButtonUI(UIElementStyle style) {
		// Both shorter constructors enable the lowered bevel.
		this(style, null, true);
	}

	public FlatToggleButtonUI(UIElementStyle style, Border defaultBorder) {
		this(style, defaultBorder, true);
	}

	public FlatToggleButtonUI(UIElementStyle style, Border defaultBorder,
			boolean usePressedBorder) {
		this.style = style;
		this.defaultBorder = defaultBorder;
		this.normalBorder = new ButtonBorder(true, style.getBackground());
		this.usePressedBorder = usePressedBorder;
		// pressedBorder stays null when usePressedBorder is false. paint checks usePressedBorder
		// before using it, so the two fields must agree.
		this.pressedBorder = usePressedBorder ? new ButtonBorder(false,
				style.getBackground()) : null;
		this.mouseOver = false;
	}

	/**
	 * Installs UI state for the button and sets default properties.
	 */
	public void installUI(JComponent c) {
		super.installUI(c);
		emptyBorder = new EmptyBorder(normalBorder.getBorderInsets(c));
		c.setBorder(emptyBorder);
		c.setFocusable(false);
		((AbstractButton) c).setFocusPainted(false);
		c.setOpaque(false);
	}

	public void installListeners(AbstractButton b) {
		super.installListeners(b);
		mouseHandler = new ButtonMouseHandler();
		b.addMouseListener(mouseHandler);
	}

	public void uninstallListeners(AbstractButton b) {
		b.removeMouseListener(mouseHandler);
		super.uninstallListeners(b);
	}

	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		int width = b.getWidth();
		int height = b.getHeight();
		boolean defaultPainted = false;
		if (c.isEnabled()) {
			// Selection counts like being armed, so a selected toggle keeps the lowered look after
			// the mouse leaves.
			if (model.isArmed() || model.isSelected()) {
				if (usePressedBorder) {
					pressedBorder.paintBorder(c, g, 0, 0, width, height);
				}
				// This is set even when usePressedBorder is false, which also stops the default
				// border from being painted for selected or armed toggles.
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
		if (!defaultPainted) {
			emptyBorder.paintBorder(c, g, 0, 0, width, height);
		}
	}
}
