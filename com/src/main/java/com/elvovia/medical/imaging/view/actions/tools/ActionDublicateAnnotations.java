/*
 * Ribbon button that asks the viewer's annotation selection to dublicate its selected annotations.
 * It is enabled only when a dockable is given and the selection is non-empty.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionDublicateAnnotations extends AbstractRibbonActionModel {

    JImagingViewer viewer;

    public static final String NAME = "Imaging.Tools.DublicateAnnotations";

    public ActionDublicateAnnotations(UITheme theme, JImagingViewer viewer) {
        super(theme, NAME, NAME);
        this.viewer = viewer;

    }

    public void actionPerformed(ActionEvent event) {

        // This is called directly rather than through runTask, and no ribbon refresh follows it,
        // unlike copy and cut.
        viewer.getAnnotationSelection().dublicateSelected();
    }

    public boolean isToggle() {
        return false;
    }

    public boolean isEnabled(Dockable dockable) {
        if (dockable != null) {
            return !viewer.getAnnotationSelection().isEmpty();
        } else {
            return false;
        }
    }
}
