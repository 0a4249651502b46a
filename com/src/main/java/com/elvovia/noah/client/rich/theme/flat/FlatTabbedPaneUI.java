/*
 * Paints tab panes flat: unselected tabs are filled with the back color darkened by level 2, while
 * the selected tab and the content area share the back color itself so they read as one surface.
 * installDefaults derives these colors along with the border shades, and paintContentBorder fills
 * the content rectangle before drawing its edges.
 */
package com.elvovia.noah.client.rich.theme.flat;

import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class FlatTabbedPaneUI extends BasicTabbedPaneUI
{
   Color backColor;
   Color selectedTabColor;
   Color unselectedTabColor;
   boolean paintContentBorder;

   public FlatTabbedPaneUI(Color backColor, boolean paintContentBorder)
   {
      this.backColor = backColor;
      this.paintContentBorder = paintContentBorder;
   }

   public Insets getTabInsets(int tabPlacement, int tabIndex)
   {
      return super.getTabInsets(tabPlacement, tabIndex);
   }

   protected void installDefaults()
   {
      super.installDefaults();

      Color darkerColor = UITheme.getColorScheme().getDarkerColor(backColor, 3);

      highlight = Color.white;
      lightHighlight = Color.white;
      shadow = darkerColor;
      darkShadow = darkerColor;
      focus = backColor;

      unselectedTabColor = UITheme.getColorScheme().getDarkerColor(backColor, 2);
      selectedTabColor = backColor;
   }

   protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected)
   {
      // Each fill stays a pixel or more inside the tab bounds, leaving room at the edges for the
      // tab outline; for TOP a 60 by 20 tab fills 57 by 19, starting one pixel in.
      g.setColor(!isSelected ? unselectedTabColor : selectedTabColor);
      switch(tabPlacement)
      {
         case LEFT   :
         {
            g.fillRect(x + 1, y + 1, w - 2, h - 3);
            break;
         }
         case RIGHT  :
         {
            g.fillRect(x, y + 1, w - 2, h - 3);
            break;
         }
         case BOTTOM :
         {
            g.fillRect(x + 1, y, w - 3, h - 1);
            break;
         }
         case TOP:
         default:
         {
            g.fillRect(x + 1, y + 1, w - 3, h - 1);
            break;
         }
      }
   }

   protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
   {
      int width = tabPane.getWidth();
      int height = tabPane.getHeight();
      Insets insets = tabPane.getInsets();

      int x = insets.left;
      int y = insets.top;
      int w = width  - insets.right - insets.left;
      int h = height - insets.top - insets.bottom;

      switch(tabPlacement)
      {
         // The content rectangle leaves out the tab area on the placement side, using runCount and
         // maxTabWidth from the base class's last tab layout; with a left inset of 0 and a tab
         // area 80 wide, x becomes 80 and w shrinks by 80.
         case LEFT   :
         {
            x += calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
            w -= (x - insets.left);
            break;
         }
         case RIGHT  :
         {
            w -= calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
            break;
         }
         case BOTTOM :
         {
            h -= calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
            break;
         }
         case TOP:
         default:
         {
            y += calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
            h -= (y - insets.top);
            break;
         }
      }

      g.setColor(selectedTabColor);
      g.fillRect(x, y, w, h);

      // With paintContentBorder off, only this top edge is drawn around the filled content.
      paintContentBorderTopEdge(g, tabPlacement, selectedIndex, x, y, w, h);

      if (paintContentBorder)
      {
         paintContentBorderLeftEdge(g, tabPlacement, selectedIndex, x, y, w, h);
         paintContentBorderBottomEdge(g, tabPlacement, selectedIndex, x, y, w, h);
         paintContentBorderRightEdge(g, tabPlacement, selectedIndex, x, y, w, h);
      }
   }
}
