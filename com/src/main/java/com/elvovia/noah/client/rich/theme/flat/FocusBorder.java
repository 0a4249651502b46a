/*
 * A border that draws a one-pixel rectangle, dotted by default, to mark focus, and draws nothing
 * while showFocus is off. The space it reserves comes from lineInsets, apart from where the line
 * is drawn, and margin pulls the rectangle's right and bottom sides inward. The color, line style,
 * margin and visibility can be changed after construction and take effect on the next paint.
 */
package com.elvovia.noah.client.rich.theme.flat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.border.AbstractBorder;

public class FocusBorder extends AbstractBorder
{
   //-------------------------------------------------------------------------
   private static final long serialVersionUID = -2595567671075344479L;
   protected Color lineColor;
   protected boolean showFocus;
   protected Insets lineInsets;
   protected boolean solidLine;
   int margin;

   //-------------------------------------------------------------------------
   /**
    * Creates a focus border with insets of 3 on every side
    */
   public FocusBorder(Color c, boolean focus)
   {
      this(c,new Insets(3,3,3,3),focus);
   }

   //-------------------------------------------------------------------------
   public FocusBorder(Color c, Insets insets, boolean focus)
   {
      this.lineColor = c;
      this.lineInsets = insets;
      this.showFocus = focus;
      this.solidLine = false;
      this.margin = 0;
   }

   //-------------------------------------------------------------------------
   public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
   {
      if (!showFocus)
      {
         return;
      }

      Graphics2D g2 = (Graphics2D)g;

      Color oldColor = g2.getColor();
      g2.setColor(lineColor);

      // The previous color and stroke are restored afterwards, because the Graphics object is
      // shared with the rest of the painting.
      Stroke oldStroke = g2.getStroke();

      if (!solidLine)
      {
         // The dash array alternates one pixel drawn with two skipped.
         g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{1, 2}, 0));
      }

      // drawRect covers one pixel more than its width argument, so with margin 0 the line reaches
      // the area's last column and row; margin 2 on a 50 by 20 area gives a 48 by 18 pixel
      // outline.
      g2.drawRect(x, y, width - (1+margin), height - (1+margin));

      if (!solidLine)
      {
         g2.setStroke(oldStroke);
      }

      g2.setColor(oldColor);
   }

   //-------------------------------------------------------------------------
   public Insets getBorderInsets(Component c)
   {
      // A fresh Insets is returned, so callers cannot change lineInsets through it.
      return new Insets(lineInsets.top, lineInsets.left, lineInsets.bottom, lineInsets.right);
   }

   //-------------------------------------------------------------------------
   public Insets getBorderInsets(Component c, Insets insets)
   {
      // Fills the caller's Insets instead of allocating one, as AbstractBorder's reuse overload
      // expects.
      insets.top = lineInsets.top;
      insets.left = lineInsets.left;
      insets.bottom = lineInsets.bottom;
      insets.right = lineInsets.right;
      return insets;
   }

   //-------------------------------------------------------------------------
   public Color getLineColor()
   {
      return lineColor;
   }

   //-------------------------------------------------------------------------
   public void setLineColor(Color col)
   {
      lineColor = col;
   }

   //-------------------------------------------------------------------------
   public boolean getSolidLine()
   {
      return solidLine;
   }

   //-------------------------------------------------------------------------
   public void setSolidLine(boolean solid)
   {
      solidLine = solid;
   }

   //-------------------------------------------------------------------------
   public int getMargin()
   {
      return margin;
   }

   //-------------------------------------------------------------------------
   public void setMargin(int n)
   {
      margin = n;
   }

   //-------------------------------------------------------------------------
   public boolean getShowFocus()
   {
      return showFocus;
   }

   //-------------------------------------------------------------------------
   public void setShowFocus(boolean isvisible)
   {
      showFocus = isvisible;
   }
}
