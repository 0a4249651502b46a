/*
 * An action whose click opens a popup gallery of other action models beneath the clicked button.
 * The gallery is built on the first click from the matrix given to setActionModels and reused
 * afterwards.
 */
package com.elvovia.medical.imaging.view.ribbon;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

/**
 * Model to configure a popup gallery of buttons inside a ribbon of ribbon task
 *
 */
public class RibbonGalleryActionModel extends AbstractRibbonActionModel {

    JImagingViewer viewer;

    RibbonActionModel[][] actionModels;

    JRibbonPopupGallery popupGallery;

    public RibbonGalleryActionModel(JImagingViewer viewer, String name, String iconName) {
        super(viewer.getTheme(), name, iconName);
        this.viewer = viewer;
    }

    public RibbonGalleryActionModel(UITheme theme, String name, String icon, String titleKey) {
        super(theme, name, icon, titleKey);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Built only once; the gallery keeps the matrix it received here, so a later
        // setActionModels does not change what open shows.
        if (popupGallery == null) {
            popupGallery = new JRibbonPopupGallery(viewer, this.getName(), this.getLabelKey(), actionModels);
        }
        // The event source must be an AbstractButton; the gallery is anchored beneath it.
        this.popupGallery.open((AbstractButton) e.getSource());
    }

    public RibbonActionModel[][] getActionModels() {
        // the gallery is only created once the action has been performed
        return popupGallery != null ? popupGallery.getActionModels() : actionModels;
    }

    public void setActionModels(RibbonActionModel[][] actionModels) {
        this.actionModels = actionModels;
    }

}
