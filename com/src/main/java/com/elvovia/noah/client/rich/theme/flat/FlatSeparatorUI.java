/*
 * Paints a separator as its style background, with one line across the middle between its insets
 * in that color darkened by level 3. A preferred thickness of 3 pixels and a length of zero let
 * layouts stretch it along its run.
 */
package com.elvovia.noah.client.rich.theme.flat;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class FlatSeparatorUI extends BasicSeparatorUI
{
   UIElementStyle style;

   public FlatSeparatorUI(UIElementStyle style)
   {
      this.style = style;
   }

   public void paint(Graphics g, JComponent c)
   {
      Dimension s = c.getSize();

      Color bgColor = style.getBackground();
      Color shadowColor = UITheme.getColorScheme().getDarkerColor(bgColor, 3);

      g.setColor(bgColor);
      g.fillRect(0, 0, s.width, s.height);

      int  x1, y1, x2, y2;
      Insets insets = c.getInsets();
      g.setColor(shadowColor);

      if (((JSeparator) c).getOrientation() == SwingConstants.VERTICAL)
      {
         // The middle is found inside the insets, e.g. a width of 3 with no insets puts the line
         // at x 1; max keeps it from going negative when the insets exceed the size.
         x1 = Math.max((s.width - insets.left - insets.right) / 2, 0);
         y1 = insets.top;
         x2 = x1;
         y2 = s.height - insets.bottom;
      }
      else
      {
         x1 = insets.left;
         y1 = Math.max((s.height - insets.top - insets.bottom) / 2, 0);
         x2 = s.width - insets.right;
         y2 = y1;
      }

      g.drawLine(x1, y1, x2, y2);
   }

   public Dimension getPreferredSize(JComponent c)
   {
      if (((JSeparator) c).getOrientation() == SwingConstants.VERTICAL)
      {
         return new Dimension(3, 0);
      }
      else
      {
         return new Dimension(0, 3);
      }
   }
}
