/*
 * Ribbon button that mirrors each selected image view vertically. For every view in the viewer's
 * content selection, it flips the transformation kept in the series attributes and applies those
 * attributes to the view's current image. It then refreshes the view and fires a TRANSFORM
 * current-image event. The button is enabled whenever the content selection is non-empty.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageTransformation;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class ActionFlipVertical extends AbstractRibbonActionModel{

    protected JImagingViewer viewer;

    public final static String NAME = "Imaging.Tools.FlipVertical";
    public ActionFlipVertical(UITheme theme, JImagingViewer viewer) {
        this(theme, viewer, NAME);
    }

    /**
     * The protected constructor lets a subclass reuse this behaviour under another action name.
     */
    protected ActionFlipVertical(UITheme theme, JImagingViewer viewer, String name) {
        super(theme, name, name);
        this.viewer = viewer;
    }

    public void actionPerformed(ActionEvent event) {
        ContentSelectionModel csm = viewer.getContentSelection();
        if (csm.getSelectionSize() != 0) {
            Iterator<JImageView> i = csm.getViewSelection().iterator();
            while (i.hasNext()) {
                JImageView view = i.next();
                ImageSeries series = view.getSeries();
                // A view that shows no series is skipped, and the remaining selected views are
                // still processed.
                if (series == null)
                    continue;
                ImageTransformation imt = series.getAttributes().getTransformation();
                imt.flipVertical();
                // The steps run in order: the transformation is changed, then applied to the
                // current image, then the view is refreshed, and only then are listeners told.
                series.getAttributes().applyTo(view.getCurrentImage());
                view.refreshModel(true);
                view.getViewer().fireCurrentImageChanged(this, view, CurrentImageChangedListener.TRANSFORM);
            }
        }
    }

    /**
     * The dockable argument is ignored. Only the size of the content selection decides whether the
     * button is enabled.
     */
    public boolean isEnabled(Dockable dockable) {
        ContentSelectionModel csm =  viewer.getContentSelection();
        return csm.getSelectionSize() != 0;
    }
}
