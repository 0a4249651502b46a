/*
 * Describes one ribbon button: icon at a requested size, name used as its key, label key, toggle
 * flag, and per-dockable visibility and enabled state.
 */
package com.elvovia.medical.imaging.view.ribbon;

import com.javadocking.dockable.Dockable;

import java.awt.event.ActionListener;

import javax.swing.Icon;

/**
 * Interface to model a ribbon action.
 *
 */
public interface RibbonActionModel extends ActionListener {
    public Icon getIcon(int width, int height);

    public String getName();

    public String getLabelKey();

    public boolean isVisible(Dockable dockable);

    public boolean isEnabled(Dockable dockable);

    public boolean isToggle();

}
