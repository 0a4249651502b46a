/*
 * Builds a flip-angle map from the image shown in the selected view and opens it in a new image
 * panel. The counter numbers each panel, so the first click yields the title FlipAngle-Map 1 with
 * key AFMAP1 and the next FlipAngle-Map 2 with AFMAP2. Both isEnabled and actionPerformed require
 * a selected view.
 */
package com.elvovia.medical.imaging.view.actions.process;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.processors.maps.ImageViewFlipAngleLayout;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionFlipAngleMap extends AbstractRibbonActionModel {

    public static final String NAME = "Imaging.Process.FlipAngleMap";

    protected JImagingViewer viewer;
    protected int counter;

    public ActionFlipAngleMap(UITheme theme, JImagingViewer viewer) {
        this(theme, viewer, NAME);
    }
    /**
     * Takes the action name separately so a subclass can reuse this behaviour under another name;
     * the public constructor passes NAME.
     */
    protected ActionFlipAngleMap(UITheme theme, JImagingViewer viewer, String name) {
        super(theme, name, name);
        this.viewer = viewer;
        counter = 1;
    }
    public void actionPerformed(ActionEvent actionevent) {
        JImageView view = viewer.getSelectedView();
        if(view!=null) {
            // The counter advances before the panel is built, so a failed attempt still uses up
            // its number and the next panel skips it.
            int seq = counter++;
            NoahContext context = viewer.getClientContext();
            try {
                DicomImageModel image = (DicomImageModel)view.getCurrentImage();
                viewer.createImagePanel("FlipAngle-Map "+seq, "AFMAP"+seq, new ImageViewFlipAngleLayout(context,image), true);
            } catch(Exception exception) {
                context.logException(exception);
            }
        }
    }

    public boolean isEnabled(Dockable dockable) {
        return viewer.getSelectedView() != null;
    }
}
