package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * Shows one tooltip at a time next to the mouse, in the font of the view's UI level, until it is
 * hidden or another one is shown.
 */
class ScheduleTooltipManager {
    final UITheme theme;
    final int level;
    Popup popup;

    ScheduleTooltipManager(final UITheme theme, final int level) {
        this.theme = theme;
        this.level = level;
    }

    void showTooltip(final MouseEvent ev, final String text) {
        hideToolTip();
        if (text == null || ev.getComponent() == null || !ev.getComponent().isShowing()) {
            return;
        }
        final JToolTip tip = new JToolTip();
        final Font font = theme != null ? theme.getStyle(level).getFont() : null;
        if (font != null) {
            tip.setFont(font);
        }
        tip.setTipText(text);
        final Point p = ev.getLocationOnScreen();
        popup = PopupFactory.getSharedInstance().getPopup(ev.getComponent(), tip, p.x + 12, p.y + 12);
        popup.show();
    }

    void hideToolTip() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
    }
}
