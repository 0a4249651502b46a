/*
 * A fixed-size, transparent strip that draws a dashed black vertical line at its left inset while
 * focus is shown. setShowsFocus stores the flag and repaints, and paint draws the line before
 * letting the panel paint its border and children.
 */
package com.elvovia.noah.client.rich.theme.flat;

import com.elvovia.noah.client.rich.theme.FocusIndicator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class JFocusIndicator extends JPanel implements FocusIndicator
{
   //---------------------------------------------------------------------------
   private static final long serialVersionUID = 953575916465481202L;
   boolean showsFocus;

   //---------------------------------------------------------------------------
   public JFocusIndicator(int width, int hInset, int vInset)
   {
      setOpaque(false);
      // EmptyBorder takes top, left, bottom and right, so hInset pads the left and vInset the
      // right; the given width plus both pads makes one fixed size, e.g. 4 with insets 2 and 3
      // gives 9 by 1.
      setBorder(new EmptyBorder(0,hInset,0,vInset));

      int pWidth = width+(hInset+vInset);
      setPreferredSize(new Dimension(pWidth,1));
      setMinimumSize(new Dimension(pWidth,1));
      setMaximumSize(new Dimension(pWidth,1));
      showsFocus = false;
   }

   //---------------------------------------------------------------------------
   public void setShowsFocus(boolean b)
   {
      showsFocus = b;
      repaint();
   }

   //---------------------------------------------------------------------------
   public boolean showFocus()
   {
      return showsFocus;
   }

   //---------------------------------------------------------------------------
   public void paint(Graphics g)
   {
      Insets insets = getInsets();
      int x = insets.left;
      int y = insets.top;
      int h = getHeight() - (insets.top + insets.bottom);

      Color oldColor = g.getColor();
      if (showsFocus)
      {
         g.setColor(Color.black);

         Graphics2D g2 = (Graphics2D)g;
         Stroke oldStroke = g2.getStroke();
         // Dashes are four pixels drawn and two skipped, and the old stroke is put back for later
         // painting.
         g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{4, 2}, 0));
         g2.drawLine(x,y,x,y+h);
         g2.setStroke(oldStroke);
      }
      g.setColor(oldColor);
      super.paint(g);
   }
}
