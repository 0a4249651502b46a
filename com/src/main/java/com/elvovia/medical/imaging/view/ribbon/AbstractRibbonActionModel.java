package com.elvovia.medical.imaging.view.ribbon;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.tools.UITools;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * Base model for ribbon actions and tools. Models are used to specify what kind of buttons has to be inserted inside
 * ribbon. It represents metadata about a tool or action. It is used by linked {@link com.elvovia.medical.imaging.view.ribbon.JRibbonBand} to create the
 * UI component and attach actions to it.
 *
 */
public abstract class AbstractRibbonActionModel implements RibbonActionModel {
    /**
     * Name of the action to be used as reference.
     */
    String name;
    /**
     * Key to find the localized text to be used as label.
     */
    String labelKey;
    /**
     * Default icon to be used as button icon.
     */
    ImageIcon baseIcon;
    /**
     * Scaled version of the default icon to be used in some local situations.
     */
    protected ImageIcon icon;

    private UITheme theme;

    /**
     * The name doubles as the label key.
     */
    public AbstractRibbonActionModel(UITheme theme, String name, String icon) {
        this(theme, name, icon, name);
    }

    public AbstractRibbonActionModel(UITheme theme, String name, String icon, String labelKey) {
        this.theme = theme;
        this.name = name;
        this.labelKey = labelKey;
        // A null icon name leaves the base icon null and skips the theme lookup.
        this.baseIcon = icon != null ? UITools.createIcon(theme.getIconFile(icon)) : null;
    }

    @Override
    public Icon getIcon(int width, int height) {
        // The scaled icon is cached for one size only; asking for another width or height rebuilds
        // it from the base icon.
        if (icon != null) {
            if (icon.getIconWidth() != width || icon.getIconHeight() != height) {
                icon = null;
            }
        }
        if (icon == null) {
            icon = UITools.adjustIconSize(baseIcon, width, height);
        }
        return icon;
    }

    public void setIcon(String icon) {
        this.baseIcon = icon != null ? UITools.createIcon(getTheme().getIconFile(icon)) : null;
        this.icon = null;
    }

    @Override
    public String getLabelKey() {
        return labelKey;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Renaming also resets the label key to the new name.
     */
    public void setName(String name) {
        this.name = name;
        this.labelKey = name;
    }

    public boolean isEnabled(Dockable drawPanel) {
        return true;
    }

    public boolean isVisible(Dockable drawPanel) {
        return true;
    }

    /**
     * Subclasses of JImageViewPanel also count; a null dockable gives false.
     */
    protected boolean isImageViewPanel(Dockable dockable) {
        if (dockable != null) {
            return JImageViewPanel.class.isAssignableFrom(dockable.getClass());
        }
        return false;
    }

    /**
     * Non-toggle models return false without reading the event; for toggles the event source must
     * be a JToggleButton.
     */
    protected boolean isSelected(ActionEvent e) {
        if (!isToggle()) {
            return false;
        }
        JToggleButton toggle = (JToggleButton) e.getSource();
        return toggle.isSelected();
    }

    public abstract void actionPerformed(ActionEvent e);

    public boolean isToggle() {
        return false;
    }

    public UITheme getTheme() {
        return theme;
    }
}
