/*
 * Swing UI delegate that draws a JMenu in the flat theme: installDefaults applies the
 * UIElementStyle, an empty border and white-on-darker selection colors; paintText picks the text
 * color and hands drawing to FlatMenuBarUI.paintText; and a custom mouse handler toggles the
 * model's rollover flag and repaints. The style given to the constructor is kept and read when
 * defaults are installed.
 */
package com.elvovia.noah.client.rich.theme.flat.menu;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicMenuUI;

public class FlatMenuUI extends BasicMenuUI
{
    UIElementStyle style;
    
    public FlatMenuUI(UIElementStyle style)
    {
        this.style = style;
    }
    
    @Override
    protected void installDefaults()
    {
        // super runs first so the style, border and colors set below replace the basic
        // look-and-feel defaults instead of being overwritten by them.
        super.installDefaults();
        menuItem.setRolloverEnabled(true);
        style.apply(menuItem);
        menuItem.setBorder(new EmptyBorder(2,3, 2, 3));
        // Selection background is the style background darkened three steps by the active color
        // scheme.
        selectionBackground = UITheme.getColorScheme().getDarkerColor(style.getBackground(), 3);
        selectionForeground = Color.white;
    }
    
    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text)
    {
        JMenu m = (JMenu)menuItem;
        ButtonModel buttonModel = menuItem.getModel();

        Color oldColor = g.getColor();
        // Taken together, these checks pick the selection color whenever the model is armed or
        // selected; otherwise the current graphics color is kept.
        if(buttonModel.isSelected() && !m.isTopLevelMenu() || buttonModel.isArmed() || buttonModel.isSelected())
        {
            g.setColor(selectionForeground); // Uses protected field.
        }

        FlatMenuBarUI.paintText(g, menuItem, textRect, text,0);

        // Restoring the color stops the selection color from leaking into later painting on the
        // same Graphics.
        g.setColor(oldColor);         
    }
    
    @Override
    protected MouseInputListener createMouseInputListener(JComponent c) {
        return new WindowsMouseInputHandler();
    }

    protected class WindowsMouseInputHandler extends BasicMenuUI.MouseInputHandler {
        protected WindowsMouseInputHandler() {}

        /**
         * super runs first so the basic menu-selection behavior still happens; the rollover flag
         * only changes when rollover is enabled, which installDefaults turns on.
         */
        public void mouseEntered(MouseEvent e) {
            super.mouseEntered(e);
            JMenu menu = (JMenu)e.getSource();
            ButtonModel model = menu.getModel();
            if(menu.isRolloverEnabled())
            {
                model.setRollover(true);
                // Repaints the component this UI is installed on so the new rollover state shows.
                menuItem.repaint();
            }
        }

        public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
            JMenu menu = (JMenu)e.getSource();
            ButtonModel model = menu.getModel();
            if(menu.isRolloverEnabled())
            {
                model.setRollover(false);
                menuItem.repaint();
            }
        }
    }  
}
