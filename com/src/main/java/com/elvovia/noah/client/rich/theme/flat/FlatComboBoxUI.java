package com.elvovia.noah.client.rich.theme.flat;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.flat.button.ArrowIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Combo box UI that styles the box itself, builds a square arrow button from the button style and
 * opens a FlatComboPopup that uses the popup style.
 */
public class FlatComboBoxUI extends BasicComboBoxUI
{
   UIElementStyle style;
   UIElementStyle buttonStyle;
   UIElementStyle popupStyle;

   public FlatComboBoxUI(UIElementStyle style, UIElementStyle buttonStyle, UIElementStyle popupStyle)
   {
      this.style = style;
      this.buttonStyle = buttonStyle;
      this.popupStyle = popupStyle;
   }

   protected ComboPopup createPopup()
   {
      return new FlatComboPopup(comboBox, popupStyle);
   }

   protected void installDefaults()
   {
      super.installDefaults();
      // Applied after the basic defaults so the style's values replace the look-and-feel ones.
      style.apply(comboBox, true);
   }

   protected JButton createArrowButton()
   {
      // The button is square, with its side equal to the combo's preferred height. The icon is two
      // pixels smaller, so a height of 22 gives a 20 by 20 arrow. ArrowIcon.DOWN is the direction
      // FlatScrollBarUI uses for SOUTH.
      int size = (int) (comboBox.getPreferredSize().getHeight());
      ArrowIcon icon = new ArrowIcon(ArrowIcon.DOWN, size - 2, size - 2, style.getForeground());

      JButton button = buttonStyle.getTheme().createButton(1, false, icon, null, null, null, size, size, null);
      buttonStyle.apply(button);

      return button;
   }

   /**
    * Renders the text or icon that is used to present the currently selected
    * item in the JComboBox. We override this so that we render the
    * item using the ComboBox's renderer and pass in no focus so that
    * a box doesn't get drawn around the renderer.
    */
   public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus)
   {
      ListCellRenderer renderer = comboBox.getRenderer();
      Component c;

      // Selection colours are used only while focused with the popup closed; with the popup open,
      // the list shows the selection instead.
      if (hasFocus && !isPopupVisible(comboBox))
         c = renderer.getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, true, false);
      else
         c = renderer.getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, false, false);
      c.setFont(comboBox.getFont());
      if (hasFocus && !isPopupVisible(comboBox))
      {
         c.setForeground(listBox.getSelectionForeground());
         c.setBackground(listBox.getSelectionBackground());
      }
      else
      {
         if (comboBox.isEnabled())
         {
            c.setForeground(comboBox.getForeground());
            c.setBackground(comboBox.getBackground());
         }
         else
         {
            // Disabled text uses a fixed gray, not a colour from the style.
            c.setForeground(Color.gray);
            c.setBackground(comboBox.getBackground());
         }
      }

      // A JPanel renderer has to be laid out before painting.
      boolean shouldValidate = false;
      if (c instanceof JPanel)
      {
         shouldValidate = true;
      }

      g.setColor(c.getBackground());
      // The fill starts at the origin, not at bounds.x and bounds.y, so it also covers the area
      // left of and above the value.
      g.fillRect(0, 0, bounds.x + bounds.width, bounds.y + bounds.height);

      currentValuePane.paintComponent(g, c, comboBox, bounds.x, bounds.y,
          bounds.width, bounds.height, shouldValidate);
   }

}
