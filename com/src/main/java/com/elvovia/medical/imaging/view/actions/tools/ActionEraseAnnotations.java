/*
 * Ribbon button that erases the selected annotations through the viewer's annotation selection and
 * then refreshes the ribbons.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionEraseAnnotations extends AbstractRibbonActionModel{

	JImagingViewer viewer;
	
	public static final String NAME = "Imaging.Tools.EraseAnnotations";
	
    public ActionEraseAnnotations(UITheme theme, JImagingViewer viewer) {
        super(theme, NAME, NAME);
        this.viewer = viewer;
    }

    public void actionPerformed(ActionEvent event) {
    	
				// Ribbons are refreshed afterwards so that buttons tied to a non-empty selection,
				// such as copy, cut and dublicate, can check their state again.
				viewer.getAnnotationSelection().eraseSelected(viewer);
				viewer.refreshRibbons(null);
    	
    }

    public boolean isToggle() {
        return false;
    }

    public boolean isEnabled(Dockable dockable) {
        // Unlike copy and cut, this button is enabled whenever an image view panel is focused, so
        // eraseSelected can be reached with an empty selection.
        if (dockable != null) {
            return dockable instanceof JImageViewPanel;
        } else {
            return false;
        }
    }

}
