/*
 * Styles menu items white with black text and a small empty border, with a selection color three
 * steps darker than the style background. Text painting goes through FlatMenuBarUI.paintText after
 * the foreground for highlighted items is chosen.
 */
package com.elvovia.noah.client.rich.theme.flat.menu;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ButtonModel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class FlatMenuItemUI extends BasicMenuItemUI {
	UIElementStyle style;

	public FlatMenuItemUI(UIElementStyle style) {
		super();
		this.style = style;
	}

	protected void installDefaults() {
		super.installDefaults();
		style.apply(this.menuItem);
		// These colors are set after style.apply, so they override whatever the style set.
		this.menuItem.setBackground(Color.WHITE);
		this.menuItem.setForeground(Color.BLACK);
		this.menuItem.setBorder(new EmptyBorder(2, 6, 2, 3));
		this.selectionBackground = UITheme.getColorScheme()
				.getDarkerColor(style.getBackground(), 3);
		this.selectionForeground = Color.WHITE;
	}

	protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect,
			String text) {
		ButtonModel model = menuItem.getModel();
		Color oldColor = g.getColor();
		// Highlighted items get selectionForeground here because the shared paintText keeps the
		// current color for them. The old color is restored afterward so later painting is
		// unaffected.
		if (model.isEnabled() && (model.isArmed()||
				(menuItem instanceof JMenu && model.isSelected()) )) {
			g.setColor(selectionForeground);
		}
		FlatMenuBarUI.paintText(g, menuItem, textRect, text, 0);
		g.setColor(oldColor);
	}
}
