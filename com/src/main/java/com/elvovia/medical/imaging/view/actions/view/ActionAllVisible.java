/*
 * Ribbon action that, for every selected image view, turns text on and unhides the Measurements
 * and MPR annotation layers in the view's series attributes, then pushes those attributes onto the
 * current image. After each view is updated it is repainted and the viewer fires a visibility
 * change so listeners can react. The action is enabled only while the content selection is
 * non-empty.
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

public class ActionAllVisible extends AbstractRibbonActionModel
{
  /**
   * Serves as both the id and the second constructor argument of the ribbon model when the public
   * constructor is used.
   */
  public static final String NAME = "Imaging.View.AllVisible";

  protected JImagingViewer viewer;


  public ActionAllVisible(UITheme theme, JImagingViewer viewer)
  {
    this(theme, viewer, NAME);
  }


  protected ActionAllVisible(UITheme theme, JImagingViewer viewer, String id)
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

        // Set attributes to all visible
        ImageSeriesAttributes attribs = view.getSeries().getAttributes();
        // Series attributes are initialised from the current image only once; later clicks change
        // the stored state.
        if (!attribs.isInitialized())
          attribs.initialize(image);
        attribs.setTextVisible(true);
        attribs.setAnnotationLayerHidden("Measurements", false);
        attribs.setAnnotationLayerHidden("MPR", false);
        // The series-level settings show on screen only after being applied to the image the view
        // displays, so this must come before the repaint.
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
