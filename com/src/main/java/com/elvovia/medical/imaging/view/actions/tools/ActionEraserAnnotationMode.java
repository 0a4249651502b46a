/*
 * Ribbon toggle that switches the viewer into its shared annotation mode and hands that mode the
 * AnnotationEraser class as its tool. Deselecting the toggle passes null to the viewer in place of
 * a mode key. The action is offered only while an image view panel is the focused dockable.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.model.annotations.AnnotationEraser;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.mode.AnnotationModeHandler;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

/**
     * Toggle: Eraser annotation mode
     * 
     */
class ActionEraserAnnotationMode extends AbstractRibbonActionModel {

	JImagingViewer viewer;
	
    public ActionEraserAnnotationMode(UITheme theme, JImagingViewer viewer) {
        super(theme, "Imaging.Tools.Eraser", "Imaging.Tools.Eraser");
        this.viewer = viewer;
    }

    /**
     * When selected, the annotation mode key is made current first, then fetched and cast to
     * AnnotationModeHandler. Whatever the viewer holds under that key must be of that type, or the
     * cast throws. The handler is then given the eraser class and this action's name.
     */
    public void actionPerformed(ActionEvent event) {
        if (isSelected(event)) {
            viewer.setCurrentProcessingModeHandler("imaging.AnnotationMode");
            AnnotationModeHandler mh = (AnnotationModeHandler) viewer.getProcessingModeHandler("imaging.AnnotationMode");
            mh.setAnnotationClass(AnnotationEraser.class, "Imaging.Tools.Eraser");
        } else {
            viewer.setCurrentProcessingModeHandler(null);
        }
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
