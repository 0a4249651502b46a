package com.elvovia.noah.client.rich.theme.flat.menu;

import com.elvovia.noah.client.rich.theme.UIElementStyle;

import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * Popup menu delegate colored from the given style, framed by the flat popup menu border.
 */
public class FlatPopupMenuUI extends BasicPopupMenuUI
{
    UIElementStyle style;

    public FlatPopupMenuUI(UIElementStyle style)
    {
        this.style = style;
    }

    @Override
    public void installDefaults()
    {
        super.installDefaults();
        style.apply(popupMenu);
        // Set after style.apply, so this border is the one that stays.
        popupMenu.setBorder(FlatMenuBorders.getPopupMenuBorder(style));
    }
}
