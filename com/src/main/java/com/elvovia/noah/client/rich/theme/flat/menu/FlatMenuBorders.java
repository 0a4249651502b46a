/*
 * Holds shared borders for the menu bar and popup menus, plus a helper that reaches
 * Popup.getComponent by reflection. The helper makes popups non-opaque or hands them to the shadow
 * border's snapshot code. Each border getter caches its first instance in a static field, so the
 * style passed on the first call fixes the colors for every later caller. setTransparent needs the
 * method that the static initializer looks up, and after one failed lookup or call it does
 * nothing.
 */
package com.elvovia.noah.client.rich.theme.flat.menu;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.lang.reflect.Method;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.Popup;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;

public class FlatMenuBorders {

	private static Method getComponentMethod;

	static Border menuBarHeaderBorder;

	static Border popupMenuBorder;

	static Border dropShadowPopupMenuBorder;

	static {
		try {
			// Popup.getComponent is not public, so it is looked up reflectively and made
			// accessible. Any failure leaves the field null, which turns setTransparent into a
			// no-op.
			getComponentMethod = Popup.class.getDeclaredMethod("getComponent",
					(Class[]) null);
			getComponentMethod.setAccessible(true);
		} catch (Exception e) {
			// Ignored
		}
	}

	/**
	 * Makes a panel-based popup transparent, or takes a snapshot of the
	 * desktop behind a window-based popup for the shadow border.
	 */
	public static void setTransparent(JPopupMenu popupMenu, Popup popup,
			UITheme theme) {
		if (getComponentMethod != null) {
			try {
				Object popupComponent = getComponentMethod.invoke(popup,
						(Object[]) null);
				// A JPanel-based popup is made non-opaque together with the menu, so the content
				// beneath shows through, and the shadow snapshot is cleared. A JWindow-based popup
				// is instead passed with the theme to ShadowPopupBorder.makeSnapshot.
				if (popupComponent instanceof JPanel) {
					((JPanel) popupComponent).setOpaque(false);
					popupMenu.setOpaque(false);
					ShadowPopupBorder.clearSnapshot();
				} else if (popupComponent instanceof JWindow) {
					ShadowPopupBorder.makeSnapshot((JWindow) popupComponent,
							theme);
				}
			} catch (Exception e) {
				// getComponentMethod failed, don't try again
				getComponentMethod = null;
			}
		}
	}

	//
	// Borders
	//

	/**
	 * A border for Menubar Header.
	 */
	private static class MenuBarHeaderBorder extends AbstractBorder implements
			UIResource {
		private static final long serialVersionUID = -8252086652364248437L;

		UIElementStyle style;

		public MenuBarHeaderBorder(UIElementStyle style) {
			super();
			this.style = style;
		}

		private static final Insets INSETS = new Insets(2, 2, 1, 2);

		public void paintBorder(Component c, Graphics g, int x, int y, int w,
				int h) {
			Color color = style.getBackground();
			Color bottomColor = UITheme.getColorScheme().getDarkerColor(color,
					1);

			// Translating to the border origin lets drawing use local coordinates, and the reverse
			// translate restores the graphics for the caller.
			g.translate(x, y);

			// The last row is white and the row above it is one step darker than the background.
			g.setColor(Color.white);
			g.drawLine(0, h - 1, w - 1, h - 1);
			g.setColor(bottomColor);
			g.drawLine(0, h - 2, w - 1, h - 2);

			g.translate(-x, -y);
		}

		public Insets getBorderInsets(Component c) {
			return INSETS;
		}
	}

	/**
	 * A border for popup menus.
	 */
	private static class PopupMenuBorder extends AbstractBorder implements
			UIResource {
		private static final long serialVersionUID = 6358036776502452760L;

		UIElementStyle style;

		public PopupMenuBorder(UIElementStyle style) {
			super();
			this.style = style;
		}

		private static final Insets INSETS = new Insets(3, 3, 3, 3);

		public void paintBorder(Component c, Graphics g, int x, int y, int w,
				int h) {
			Color color = style.getBackground();
			Color topColor = UITheme.getColorScheme().getDarkerColor(color, 3);
			Color bottomColor = color;

			g.translate(x, y);

			// Dark outer frame
			g.setColor(topColor);
			// The sizes w-1, w-3 and w-5 at offsets 0, 1 and 2 give three nested one-pixel rings.
			// For w = 20 they span x 0..19, 1..18 and 2..17, filling the 3-pixel insets.
			g.drawRect(0, 0, w - 1, h - 1);

			// Inner frames in the background color
			g.setColor(bottomColor);

			// Outside rim pixel
			g.drawRect(1, 1, w - 3, h - 3);

			// Double background pixels
			g.drawRect(2, 2, w - 5, h - 5);

			g.translate(-x, -y);
		}

		public Insets getBorderInsets(Component c) {
			return INSETS;
		}
	}

	static Border getMenuBarHeaderBorder(UIElementStyle style) {
		// The border is built once and reused whatever style later callers pass. The inner margin
		// border adds each menu bar's own margin.
		if (menuBarHeaderBorder == null) {
			menuBarHeaderBorder = new BorderUIResource.CompoundBorderUIResource(
					new MenuBarHeaderBorder(style),
					new BasicBorders.MarginBorder());
		}

		return menuBarHeaderBorder;
	}

	static Border getPopupMenuBorder(UIElementStyle style) {
		if (popupMenuBorder == null) {
			popupMenuBorder = new PopupMenuBorder(style);
		}

		return popupMenuBorder;
	}

	static Border getDropShadowPopupMenuBorder(UIElementStyle style) {
		if (dropShadowPopupMenuBorder == null) {
			// The shadow border is the outer part of the compound, so the popup frame is painted
			// inside the shadow's insets.
			dropShadowPopupMenuBorder = new BorderUIResource.CompoundBorderUIResource(
					new ShadowPopupBorder(style), new PopupMenuBorder(style));
		}

		return dropShadowPopupMenuBorder;
	}
}
