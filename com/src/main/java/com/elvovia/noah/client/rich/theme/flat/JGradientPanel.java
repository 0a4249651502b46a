/*
 * Fills a panel's area inside its insets with a two-color linear gradient between two of its
 * corners, chosen by the LEFT_TOP to RIGHT_BOTTOM codes. The static paintGradient does the work
 * and can be called for any JPanel. The panel itself calls it on each paint with a top-to-bottom
 * gradient and then lets JPanel paint over it. Unless colors are given, the gradient runs from the
 * background darkened by level 3 to the background itself.
 */
package com.elvovia.noah.client.rich.theme.flat;

import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JPanel;

public class JGradientPanel extends JPanel
{
   //---------------------------------------------------------------------------
   public static final int LEFT_TOP     = 1;
   public static final int LEFT_BOTTOM  = 2;
   public static final int RIGHT_TOP    = 3;
   public static final int RIGHT_BOTTOM = 4;
   private static final long serialVersionUID = -9188665871805165976L;

   //---------------------------------------------------------------------------
   int from;
   int to;
   Color fromColor;
   Color toColor;
   int gradientWidth;
   int gradientHeight;

   //---------------------------------------------------------------------------
   public static void paintGradient (JPanel p, Graphics g)
   {
      paintGradient(p,p.getWidth(),p.getHeight(),g,LEFT_TOP,LEFT_BOTTOM,null,null);
   }

   //---------------------------------------------------------------------------
   public static void paintGradient (JPanel p,
                                     int width,
                                     int height,
                                     Graphics g,
                                     int startX,
                                     int endX,
                                     Color fromC,
                                     Color toC)
   {
      Insets i = p.getInsets();
      int x = i.left;
      int y = i.top;
      int w = width  - i.left - i.right;
      int h = height - i.top - i.bottom;

      Graphics2D g2 = (Graphics2D)g;

      float fromX, fromY, toX, toY;
      // Any code other than the first three falls to the right-bottom corner. Bottom and right
      // corners use the inner height and width directly as coordinates, so with zero insets they
      // lie on the far edges, e.g. a 100 pixel tall panel gives fromY 100 for LEFT_BOTTOM.
      if (startX == LEFT_TOP)
      {
         fromX = x;
         fromY = y;
      }
      else if (startX == LEFT_BOTTOM)
      {
         fromX = x;
         fromY = h;
      }
      else if (startX == RIGHT_TOP)
      {
         fromX = w;
         fromY = y;
      }
      else
      {
         fromX = w;
         fromY = h;
      }

      if (endX == LEFT_TOP)
      {
         toX = x;
         toY = y;
      }
      else if (endX == LEFT_BOTTOM)
      {
         toX = x;
         toY = h;
      }
      else if (endX == RIGHT_TOP)
      {
         toX = w;
         toY = y;
      }
      else
      {
         toX = w;
         toY =h;
      }

      Color bg = p.getBackground();

      GradientPaint gp = new GradientPaint(
         fromX,
         fromY,
         (fromC != null) ? fromC : UITheme.getColorScheme().getDarkerColor(bg,3),
         toX,
         toY,
         (toC != null) ? toC : bg);

      g2.setPaint(gp);
      g2.fillRect(x, y, w, h);
   }

   //---------------------------------------------------------------------------
   public JGradientPanel(int width, int height)
   {
      // Staying non-opaque keeps super.paint from filling the background over the gradient.
      setOpaque(false);

      from = LEFT_TOP;
      to = LEFT_BOTTOM;
      fromColor = null;
      toColor = null;

      // A width or height of zero or less makes paint use the panel's current size for that side.
      gradientWidth = width;
      gradientHeight = height;
   }

   //---------------------------------------------------------------------------
   public void paint(Graphics g)
   {
      paintGradient(this,gradientWidth>0?gradientWidth:this.getWidth(),
                         gradientHeight>0?gradientHeight:this.getHeight(),
                         g,
                         from,
                         to,
                         fromColor,
                         toColor);

      super.paint(g);
   }
}
