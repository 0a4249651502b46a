/*
 * Refreshes the model of the current view in the viewer's content selection, passing true to
 * refreshModel. It is enabled only while that selection holds at least one item.
 */
package com.elvovia.medical.imaging.view.actions.process;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionSegmentation extends AbstractRibbonActionModel {

    public static final String NAME = "Imaging.View.Segmentation";

    protected JImagingViewer viewer;
    public ActionSegmentation(UITheme theme, JImagingViewer viewer) {
        super(theme, NAME, NAME);
        this.viewer = viewer;
    }
    public void actionPerformed(ActionEvent actionevent) {
        JImageView view = viewer.getContentSelection().getCurrentView();
        DicomImageModel dicomimageitemmodel = (DicomImageModel)view.getCurrentImage();
        view.refreshModel(true);
    }
    public boolean isEnabled(Dockable dockable) {
        // A selection size of zero disables the action; any other size enables it.
        return viewer.getContentSelection().getSelectionSize() != 0;
    }

}
