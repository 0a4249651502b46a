/*
 * Draws scroll bars for the flat theme, with arrow buttons built by the style's theme and a thumb
 * and track colored from the style background. The type chosen at construction decides what is
 * painted: NORMAL paints track and thumb, BUTTONS_ONLY neither, and BUTTONS_THUMB_ONLY only the
 * thumb. Button size follows the bar's preferred thickness through getSide, and
 * orientationToDirection turns a button's side into its arrow direction.
 */
package com.elvovia.noah.client.rich.theme.flat;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.theme.flat.button.ArrowIcon;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class FlatScrollBarUI extends BasicScrollBarUI
{
   public static final int NORMAL = 0;
   public static final int BUTTONS_ONLY = 1;
   public static final int BUTTONS_THUMB_ONLY = 2;

   int type;
   UIElementStyle style;
   UIElementStyle buttonStyle;

   public FlatScrollBarUI(UIElementStyle style, UIElementStyle buttonStyle)
   {
      this(NORMAL,style,buttonStyle);
   }

   public FlatScrollBarUI(int type, UIElementStyle style, UIElementStyle buttonStyle)
   {
      this.type = type;
      this.style = style;
      this.buttonStyle = buttonStyle;
   }

   protected void configureScrollBarColors()
   {
      Color bgColor = style.getBackground();
      UITheme.getColorScheme().getDarkerColor(bgColor, 3);
      Color highlightColor = UITheme.getColorScheme().getDarkerColor(bgColor, 4);

      // The thumb is filled with the plain style background and outlined in black, against a track
      // darkened by level 4.
      thumbHighlightColor = Color.white;
      thumbLightShadowColor = Color.black;
      thumbDarkShadowColor = Color.black;
      thumbColor = bgColor;

      trackColor = highlightColor;
      trackHighlightColor = Color.white;
   }

   protected JButton createDecreaseButton(int orientation)
   {
      // Buttons are square, e.g. a vertical bar with a preferred width of 16 gets 16 by 16 buttons
      // holding a 16 by 16 arrow.
      int size = getSide(orientation);
      ArrowIcon icon = new ArrowIcon(orientationToDirection(orientation), size, size, style.getForeground());

      JButton button = buttonStyle.getTheme().createButton(1, false, icon, null, null, null, size, size, null);
      buttonStyle.apply(button);

      return button;
   }

   protected JButton createIncreaseButton(int orientation)
   {
      int size = getSide(orientation);
      ArrowIcon icon = new ArrowIcon(orientationToDirection(orientation), size, size, style.getForeground());

      JButton button = buttonStyle.getTheme().createButton(1, false, icon, null, null, null, size, size, null);
      buttonStyle.apply(button);

      return button;
   }

   protected int getSide(int orientation)
   {
      int size;
      switch (orientation)
      {
         // NORTH and SOUTH buttons sit on a vertical bar, whose thickness is its width; any other
         // side takes the height.
         case SwingConstants.NORTH :
         case SwingConstants.SOUTH :
         {
            size = (int) (scrollbar.getPreferredSize().getWidth());
            break;
         }
         default                   :
         {
            size = (int) (scrollbar.getPreferredSize().getHeight());
            break;
         }
      }
      return size;
   }

   /**
    * Maps a SwingConstants direction to the ArrowIcon code: NORTH UP, SOUTH DOWN, EAST RIGHT, and
    * every other value LEFT.
    */
   protected int orientationToDirection(int orientation)
   {
      int direction;
      switch (orientation)
      {
         case SwingConstants.NORTH :
         {
            direction = ArrowIcon.UP;
            break;
         }
         case SwingConstants.SOUTH :
         {
            direction = ArrowIcon.DOWN;
            break;
         }
         case SwingConstants.EAST  :
         {
            direction = ArrowIcon.RIGHT;
            break;
         }
         default :
         {
            direction = ArrowIcon.LEFT;
            break;
         }
      }
      return direction;
   }

   protected void setThumbBounds(int x,int y,int width,int height)
   {
      super.setThumbBounds(x,y,width,height);
   }

   protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
   {
      if (type == BUTTONS_ONLY)
      {
         return;
      }

      if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
      {
         // Paint nothing
      }
      else
      {
         int w = thumbBounds.width;
         int h = thumbBounds.height;

         // Drawing is shifted one pixel in from the thumb bounds, and the matching translate at
         // the end restores the shared Graphics origin for later painting.
         g.translate(thumbBounds.x + 1, thumbBounds.y + 1);

         // Orientation 0 is JScrollBar.HORIZONTAL and 1 is VERTICAL, so the thumb loses one pixel
         // along its length.
         if (scrollbar.getOrientation() == 0)
        {
            w--;
        }
         if (scrollbar.getOrientation() == 1)
        {
            h--;
        }
         // The fill is one pixel smaller than the outline and covers its top and left lines,
         // leaving only a dark right and bottom edge; a 16 by 40 vertical thumb gives a 16 by 39
         // outline and a 15 by 38 fill.
         g.setColor(thumbDarkShadowColor);
         g.drawRect(0, 0, w-1, h-1);
         g.setColor(thumbColor);
         g.fillRect(0, 0, w-1, h-1);
         g.translate(-(thumbBounds.x + 1), -(thumbBounds.y + 1));
      }
   }

   protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
   {
      // Only NORMAL paints a track; with the other types this method leaves the track area
      // unpainted.
      if (type == NORMAL)
      {
         super.paintTrack(g,c,trackBounds);
      }
   }

   public void layoutContainer(Container c)
   {
      // Layout is skipped until both arrow buttons exist, since the base layout places them.
      if (decrButton == null || incrButton == null)
      {
         // Nothing
      }
      else
      {
         super.layoutContainer(c);
      }
   }
}
