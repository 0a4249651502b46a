/*
 * Ribbon action that opens the image loader manager UI of the viewer's parent client frame,
 * anchored to the button that fired the event.
 */
package com.elvovia.medical.imaging.view.actions.images;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

public class ActionImageLoaderManager extends AbstractRibbonActionModel {

    public static final String NAME = "Imaging.Images.Progress.ImageLoaderManager";

    JImagingViewer viewer;

    public ActionImageLoaderManager(UITheme theme, JImagingViewer viewer) {
        super(theme, ActionImageLoaderManager.NAME, ActionImageLoaderManager.NAME);
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // The parent frame is cast to JClientFrame and the event source to AbstractButton, so any
        // other frame or event source throws ClassCastException.
        JClientFrame frame = (JClientFrame)viewer.getParentClientFrame();
        frame.getImageLoaderManagerUI().open((AbstractButton) ev.getSource());
    }
}
