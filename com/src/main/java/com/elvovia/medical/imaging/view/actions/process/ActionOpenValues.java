/*
 * Asks the viewer to open its values display; the class adds no enabled check of its own.
 */
package com.elvovia.medical.imaging.view.actions.process;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.event.ActionEvent;

public class ActionOpenValues extends AbstractRibbonActionModel {

    public static final String NAME = "Imaging.Process.OpenValues";

    JImagingViewer viewer;

    public ActionOpenValues(UITheme theme, JImagingViewer viewer) {
        // The same key serves as both names passed to the ribbon base.
        super(theme, NAME, NAME);
        this.viewer = viewer;
    }
    public void actionPerformed(ActionEvent actionevent) {
        viewer.openValues();
    }
}
