/*
 * Ribbon toggle for pan mode. The constructor registers a fresh PanModeHandler with the viewer,
 * and each action event asks the viewer to make current the handler named by the same string that
 * is passed to super.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.mode.PanModeHandler;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

    /**
     * Toggle: Pan mode
     * 
     */
    class ActionPanMode extends AbstractRibbonActionModel{

    	JImagingViewer viewer;
    	
        public ActionPanMode(UITheme theme, JImagingViewer viewer) {
            super(theme, "Imaging.Tools.Pan", "Imaging.Tools.Pan");
            this.viewer = viewer;
            // Registration happens once for each action instance, before any action event can ask
            // for the handler.
            viewer.registerModeHandler(new PanModeHandler());
        }

        public void actionPerformed(ActionEvent event) {
            // The selection state is not checked here, so pressing and releasing the toggle send
            // the same request.
            viewer.setCurrentProcessingModeHandler("Imaging.Tools.Pan");
        }

        public boolean isToggle() {
            return true;
        }

        /**
         * A null dockable or any dockable other than an image view panel disables the toggle.
         */
        public boolean isEnabled(Dockable dockable) {
            if (dockable != null) {
                return dockable instanceof JImageViewPanel;
            } else {
                return false;
            }
        }
        
    }
