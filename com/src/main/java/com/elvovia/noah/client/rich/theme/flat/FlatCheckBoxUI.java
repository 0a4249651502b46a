/*
 * Paints a check box as one state image from the theme, with no text or focus mark. The three
 * icons are loaded once when the UI is built, and paint picks one each time from the box's
 * selected and enabled state. In centered mode the whole component is cleared to its background,
 * the icon is centered and the border is drawn last over it; otherwise the icon sits at the left
 * edge below the top inset and nothing else is drawn.
 */
package com.elvovia.noah.client.rich.theme.flat;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicCheckBoxUI;

/**
 * Implementation of a JCheckBox - UI for a flat theme
 */
public class FlatCheckBoxUI extends BasicCheckBoxUI implements ImageObserver
{
   //------------------------------------------------------------------------
   UIElementStyle style;
   boolean centered;
   ImageIcon uncheckedIcon;
   ImageIcon checkedIcon;
   ImageIcon checkedGrayIcon;

   //------------------------------------------------------------------------
   public FlatCheckBoxUI(UIElementStyle style)
   {
      this(style,false);
   }

   //------------------------------------------------------------------------
   public FlatCheckBoxUI(UIElementStyle style, boolean centered)
   {
      this.style = style;
      this.centered=centered;

      uncheckedIcon = UITools.createIcon(style.getTheme().getIconFile("checkbox.unchecked"));
      checkedIcon = UITools.createIcon(style.getTheme().getIconFile("checkbox.checked"));
      checkedGrayIcon = UITools.createIcon(style.getTheme().getIconFile("checkbox.checked.disabled"));
   }

   //------------------------------------------------------------------------
   public void paint(Graphics g, JComponent c)
   {

      JCheckBox cb = (JCheckBox) c;

      int w = cb.getWidth();
      int h = cb.getHeight();

      ImageIcon icon;

      if (cb.isSelected())
      {
         // A disabled check mark gets its own gray image, while an unchecked box shows the same
         // image whether it is enabled or not.
         icon = cb.isEnabled() ? checkedIcon : checkedGrayIcon;
      }
      else
      {
         icon = uncheckedIcon;
      }

      Insets insets = c.getInsets();

      int x,y;
      if (centered)
      {
         // Integer division centers the icon, e.g. a 30 by 20 box with a 16 by 16 icon puts it at
         // 7, 2.
         x = (w - icon.getIconWidth()) / 2;
         y = (h - icon.getIconHeight()) / 2;

         g.setColor(cb.getBackground());
         g.fillRect(0,0,w,h);
      }
      else
      {
         x=0;
         y=insets.top;
      }

      g.drawImage(icon.getImage(), x, y, this);

      if(centered)
      {
         if (c.getBorder()!=null)
         {
            c.getBorder().paintBorder(c,g,0,0,w,h);
         }
      }
   }

   //------------------------------------------------------------------------
   public boolean imageUpdate(Image img,int infoflags,int x,int y,int width,int height)
   {
      return false;
   }
}
