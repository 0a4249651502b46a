/*
 * Supplies the drop-down list of a combo box, with theme colors applied through an inner popup UI.
 * The popup installs that UI when it is created. Before each showing it lets the combo box rebuild
 * its items by calling a public no-argument refresh method, if its class has one.
 */
package com.elvovia.noah.client.rich.theme.flat;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicPopupMenuUI;

public final class FlatComboPopup extends BasicComboPopup
{
   private static final long serialVersionUID = -2423770172092724846L;
   UIElementStyle style;

   //-------------------------------------------------------------------------
   public FlatComboPopup(JComboBox box, UIElementStyle style)
   {
      super(box);
      this.style = style;
      setUI(new FlatComboPopupUI(style));
      setOpaque(true);
   }

   //-------------------------------------------------------------------------
   public void show()
   {
      try
      {
         Class cls = comboBox.getClass();
         // The method is looked up by reflection on the runtime class, so combo boxes without such
         // a method fall into the catch and are shown unchanged.
         Method method = cls.getMethod("refresh", (Class[])null);
         method.invoke(comboBox, (Object[])null);
      }
      catch(Exception ex)
      {
         // do nothing
      }
      super.show();
   }

   //-------------------------------------------------------------------------
   public class FlatComboPopupUI extends BasicPopupMenuUI
   {
      UIElementStyle style;
      //----------------------------------------------------------------------
      public FlatComboPopupUI(UIElementStyle style)
      {
         this.style = style;
      }

      //----------------------------------------------------------------------
      public void installDefaults()
      {
         super.installDefaults();
         style.apply(popupMenu, true);

         // Selected rows use the popup background darkened by level 3, with the style's
         // foreground.
         if (popupMenu instanceof BasicComboPopup)
         {
            JList tList = ((BasicComboPopup) popupMenu).getList();
            tList.setSelectionBackground(UITheme.getColorScheme().getDarkerColor(style.getBackground(), 3));
            tList.setSelectionForeground(style.getForeground());
         }
      }
   }
}
