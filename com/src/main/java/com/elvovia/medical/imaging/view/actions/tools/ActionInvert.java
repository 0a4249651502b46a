/*
 * Ribbon button that toggles grey-level inversion for each selected image view. For every view in
 * the content selection, it flips the inverted flag on the series attributes' transformation and
 * resets the window LUT of every image in that series. It then applies the attributes to the
 * current image, refreshes the view and fires a TRANSFORM event. The button is enabled whenever
 * the content selection is non-empty.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.model.ImageModel;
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

public class ActionInvert extends AbstractRibbonActionModel{

	protected JImagingViewer viewer;
	
	public final static String NAME = "Imaging.Tools.Invert";
	
    public ActionInvert(UITheme theme, JImagingViewer viewer) {
        this(theme, viewer, NAME);
    }

    /**
     * The protected constructor lets a subclass reuse this behaviour under another action name.
     */
    protected ActionInvert(UITheme theme, JImagingViewer viewer, String name) {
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
                // The flag is negated rather than set, so a non-inverted series becomes inverted,
                // and pressing the button a second time restores the original state.
                imt.setInverted(!imt.isInverted());
                // resetWindowLUT is called on all images the series returns, not only the one on
                // screen, before the attributes are applied to the current image.
                Iterator<ImageModel> imgs = series.getAllImages().iterator();
                while (imgs.hasNext()) {
                    ImageModel img = imgs.next();
                    img.resetWindowLUT();
                }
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
