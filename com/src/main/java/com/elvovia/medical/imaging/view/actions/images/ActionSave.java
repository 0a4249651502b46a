/*
 * Ribbon action that saves whatever is currently selected in the viewer. It wraps the content
 * selection in an ImageSaver job and hands that job to the viewer to run.
 */
package com.elvovia.medical.imaging.view.actions.images;

import com.elvovia.medical.imaging.model.ImageSaver;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionSave extends AbstractRibbonActionModel {

    public static final String NAME = "Imaging.Images.Save";

    JImagingViewer viewer;

    public ActionSave(UITheme theme, JImagingViewer viewer) {
        super(theme, ActionSave.NAME, ActionSave.NAME);
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            ImageSaver job = new ImageSaver();
            job.addSelection(viewer.getContentSelection());
            viewer.runJob(job);
        } catch (Exception ex) {
            // A failure while building or starting the job shows an alert whose only argument is
            // the exception message.
            viewer.alert("PTS0024", new String[] { ex.getMessage() });
        }
    }

    @Override
    public boolean isEnabled(Dockable target) {
        // Always enabled, even when the selection is empty.
        return true;
    }
}
