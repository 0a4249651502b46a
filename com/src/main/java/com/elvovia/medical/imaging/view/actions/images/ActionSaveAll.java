/*
 * Ribbon action that saves every series shown in any of the viewer's image panels. It collects
 * those series into one ImageSaver job and runs it through the viewer.
 */
package com.elvovia.medical.imaging.view.actions.images;

import com.elvovia.medical.imaging.model.ImageSaver;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class ActionSaveAll extends AbstractRibbonActionModel {

    public static final String NAME = "Imaging.Images.SaveAll";

    JImagingViewer viewer;

    public ActionSaveAll(UITheme theme, JImagingViewer viewer) {
        super(theme, ActionSaveAll.NAME, ActionSaveAll.NAME);
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            ImageSaver job = new ImageSaver();
            // The iterator is raw, so each element must be cast to JImageViewPanel.
            Iterator panels = viewer.getImagePanels().iterator();
            while (panels.hasNext()) {
                JImageViewPanel panel = (JImageViewPanel)panels.next();
                // getImageViews(true) gives the views of each panel's layout, and addSeries is
                // called once per view, so a series shown in two views is passed in twice.
                for (JImageView child : panel.getViewLayout().getImageViews(true)) {
                    job.addSeries(child.getSeries());
                }
            }
            viewer.runJob(job);
        } catch (Exception ex) {
            // Any exception shows the same alert as ActionSave, carrying the exception message.
            viewer.alert("PTS0024", new String[] { ex.getMessage() });
        }
    }

    @Override
    public boolean isEnabled(Dockable target) {
        // Always enabled, even when no panels are open.
        return true;
    }
}
