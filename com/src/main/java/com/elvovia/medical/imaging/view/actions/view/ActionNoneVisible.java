/*
 * Ribbon action that, for every selected image view, turns text off and hides the Measurements and
 * MPR annotation layers in the view's series attributes, then applies those attributes to the
 * current image. Each view is repainted and the viewer fires a visibility change afterwards. The
 * action is enabled only while the selection is non-empty.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeriesAttributes;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionNoneVisible extends AbstractRibbonActionModel
{
  public static final String NAME = "Imaging.View.NoneVisible";

  protected JImagingViewer viewer;


  public ActionNoneVisible(UITheme theme, JImagingViewer viewer)
  {
    this(theme, viewer, NAME);
  }


  protected ActionNoneVisible(UITheme theme, JImagingViewer viewer, String id)
  {
    super(theme, id, id);
    this.viewer = viewer;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    ContentSelectionModel contentSelection = viewer.getContentSelection();

    if (contentSelection.getSelectionSize() != 0)
    {
      for(JImageView view : contentSelection.getViewSelection())
      {
        ImageModel image = view.getCurrentImage();

        // Set attributes to turn off everything
        ImageSeriesAttributes attribs = view.getSeries().getAttributes();
        // Attributes are initialised from the current image only on first use, so the settings
        // below modify a prepared state.
        if (!attribs.isInitialized())
          attribs.initialize(image);
        attribs.setTextVisible(false);
        attribs.setAnnotationLayerHidden("Measurements", true);
        attribs.setAnnotationLayerHidden("MPR", true);
        // Series settings reach the displayed image only once applied to it, which must happen
        // before the repaint.
        attribs.applyTo(view.getCurrentImage());

        view.repaint();
        view.getViewer().fireCurrentImageChanged(this, view, CurrentImageChangedListener.VISIBILITY);
      }
    }
  }


  @Override
  public boolean isEnabled(Dockable dockable)
  {
    ContentSelectionModel contentSelection = viewer.getContentSelection();
    return contentSelection.getSelectionSize() != 0;
  }
}
