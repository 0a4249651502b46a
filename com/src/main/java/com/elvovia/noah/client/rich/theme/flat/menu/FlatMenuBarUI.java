/*
 * Applies the style to the menu bar, gives it a header border, and binds a "takeFocus" action that
 * opens the first menu. The static paintText is shared with FlatMenuItemUI and draws menu text
 * with its mnemonic underline. For highlighted items it keeps the graphics color the caller set.
 * Disabled text is drawn as two offset copies in dark and light shades.
 */
package com.elvovia.noah.client.rich.theme.flat.menu;

import com.elvovia.noah.client.rich.theme.UIElementStyle;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.ButtonModel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ActionMapUIResource;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicMenuBarUI;

public class FlatMenuBarUI extends BasicMenuBarUI {

	UIElementStyle style;

	public FlatMenuBarUI(UIElementStyle style) {
		super();
		this.style = style;
	}

	protected void installDefaults() {
		super.installDefaults();
		style.apply(menuBar);
		menuBar.setBorder(FlatMenuBorders.getMenuBarHeaderBorder(style));
	}

	protected void installKeyboardActions() {
		super.installKeyboardActions();
		ActionMap am = SwingUtilities.getUIActionMap(menuBar);
		// If the base install left no UI action map, one is created and registered so the put
		// below has a target.
		if (am == null) {
			am = new ActionMapUIResource();
			SwingUtilities.replaceUIActionMap(menuBar, am);
		}
		// This replaces whatever action that map holds under the "takeFocus" key.
		am.put("takeFocus", new TakeFocus());
	}

	public static void paintText(Graphics g, AbstractButton menuItem,
			Rectangle textRect, String text, int shift) {
		ButtonModel model = menuItem.getModel();
		FontMetrics fm = menuItem.getFontMetrics(g.getFont());
		int mnemIndex = menuItem.getDisplayedMnemonicIndex();

		menuItem.getForeground();
		if (model.isEnabled()) {
			// Armed items and selected or rolled-over menus keep the color already on the
			// graphics, which the caller sets to the selection foreground. All other items use
			// their own foreground.
			if ((menuItem instanceof JMenuItem && model.isArmed())
					|| (menuItem instanceof JMenu && (model.isSelected() || model
							.isRollover()))) {
				// keep the selection color already set on the graphics
			} else {
				g.setColor(menuItem.getForeground());
			}

			// shift moves the text diagonally by the same amount in x and y; FlatMenuItemUI passes
			// 0.
			BasicGraphicsUtils.drawStringUnderlineCharAt(g, text,
					mnemIndex, textRect.x + shift, textRect.y + fm.getAscent()
							+ shift);
		} else {
			// When the UIManager keys are unset, the shades fall back to darker and brighter
			// variants of the item background. The dark copy is drawn first, then the light one a
			// pixel up and left.
			Color shadow = UIManager.getColor("Button.disabledForeground");
			Color darkShadow = UIManager.getColor("Button.disabledShadow");
			if (darkShadow == null) {
				darkShadow = menuItem.getBackground().darker();
			}
			g.setColor(darkShadow);
			BasicGraphicsUtils.drawStringUnderlineCharAt(g, text,
					mnemIndex, textRect.x, textRect.y + fm.getAscent());
			if (shadow == null) {
				shadow = menuItem.getBackground().brighter();
			}
			g.setColor(shadow);
			BasicGraphicsUtils.drawStringUnderlineCharAt(g, text,
					mnemIndex, textRect.x - 1, textRect.y + fm.getAscent() - 1);
		}
	}

	private static class TakeFocus extends AbstractAction {
		private static final long serialVersionUID = 325437820656778492L;

		public void actionPerformed(ActionEvent e) {
			JMenuBar mb = (JMenuBar) e.getSource();
			// If the first menu is null, the selection is left unchanged.
			JMenu m = mb.getMenu(0);
			if (m != null) {
				// Selecting the path from bar to menu opens the first menu as if it were clicked.
				MenuSelectionManager.defaultManager().setSelectedPath(
						new MenuElement[] { mb, m });
			}
		}
	}
}
