/*
 * Ribbon toggle for contrast mode. The constructor registers a fresh ContrastModeHandler with the
 * viewer, and each action event asks the viewer to make current the handler named by the same
 * string that is passed to super.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.mode.ContrastModeHandler;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

/**
     * Contrast mode action
     * 
     */
class ActionContrastMode extends AbstractRibbonActionModel{

	JImagingViewer viewer;
	
    public ActionContrastMode(UITheme theme, JImagingViewer viewer) {
        super(theme, "Imaging.Tools.Contrast", "Imaging.Tools.Contrast");
        this.viewer = viewer;
        // Registration happens once for each action instance, before any action event can ask for
        // the handler.
        viewer.registerModeHandler(new ContrastModeHandler());
    }

    /**
     * The selection state is not checked here, so pressing and releasing the toggle send the same
     * request.
     */
    public void actionPerformed(ActionEvent event) {
        viewer.setCurrentProcessingModeHandler("Imaging.Tools.Contrast");
    }

    public boolean isToggle() {
        return true;
    }

    public boolean isEnabled(Dockable dockable) {
        if (dockable != null) {
            return dockable instanceof JImageViewPanel;
        } else {
            return false;
        }
    }
    
}
