/*
 * Border that fakes a 5-pixel drop shadow on the bottom and right edges of a popup window.
 * makeSnapshot captures, with the theme's Robot, the screen strips those edges will cover.
 * paintBorder draws these strips first and then blends slices of a shadow image over them.
 * clearSnapshot drops the captures. The captures are static, so every instance shares the latest
 * snapshot.
 */
package com.elvovia.noah.client.rich.theme.flat.menu;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;

import javax.swing.JWindow;
import javax.swing.border.Border;

public class ShadowPopupBorder implements Border
{
    /**
     * Reserves 5 pixels at the bottom and right, where the shadow is drawn.
     */
    static final Insets SHADOW_INSETS = new Insets(0, 0, 5, 5);
    static Image hShadowBg;
    static Image vShadowBg;
    static Image shadow;
    
    UIElementStyle style;
    
    static 
    {
        shadow = UITools.createIcon("/com/elvovia/noah/resources/icons/shadow.png").getImage();
    }
    
    public static void clearSnapshot()
    {
        vShadowBg = null;
        hShadowBg = null;
    }
    
    public static void makeSnapshot(JWindow owner, UITheme theme)
    {
        Robot robot = theme.getRobot();
        // Without a Robot both captures are cleared, so only the shadow image is painted.
        if(robot == null) {
            vShadowBg = null;
            hShadowBg = null;
        }
        else {
            int x = owner.getX();
            int y = owner.getY();
            Dimension ps = owner.getPreferredSize();

            // Uses the preferred size, so the window should be placed but not yet shown. Example:
            // at (100,200) with size 300x150, the bottom strip is (100,345,300,5) and the right
            // strip is (395,200,5,145).
            hShadowBg = robot.createScreenCapture(new Rectangle(x, y + ps.height - 5, ps.width, 5));
            vShadowBg = robot.createScreenCapture(new Rectangle(x + ps.width - 5, y, 5, ps.height - 5));
        }
    }
    
    public ShadowPopupBorder(UIElementStyle style)
    {
        this.style = style;
    }
    
    public boolean isBorderOpaque()
    {
        return false;
    }
    
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
    {
        // Both captures must exist, or neither is drawn.
        if(hShadowBg != null && vShadowBg != null)
        {
            g.drawImage(hShadowBg, x, y + h - 5, c);
            g.drawImage(vShadowBg, x + w - 5 , y ,c);
        }
        
        // Draws slices of the shadow image: a 5x5 corner at bottom-left, a 1-pixel column
        // stretched along the bottom, a 5x5 piece at the top of the right edge, a 1-pixel row
        // stretched down the right edge, and the bottom-right corner.
        g.drawImage(shadow, x + 5, y + h - 5, x + 10, y + h, 0 , 6, 5, 11,null, c);
        g.drawImage(shadow, x + 10, y + h - 5, x + w - 5, y + h, 5, 6, 6, 11, null, c);
        g.drawImage(shadow, x + w - 5, y + 5, x + w, y + 10, 6 , 0, 11, 5,null, c);
        g.drawImage(shadow, x + w - 5, y + 10 , x + w, y + h - 5, 6, 5, 11, 6, null, c);
        g.drawImage(shadow, x + w - 5, y + h - 5, x + w, y + h, 6, 6, 11, 11, null, c);
    }
    
    public Insets getBorderInsets(Component c)
    {
        return SHADOW_INSETS;
    }
    
}
