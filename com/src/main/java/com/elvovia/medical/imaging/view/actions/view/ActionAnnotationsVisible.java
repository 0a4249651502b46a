/*
 * Ribbon action that flips the hidden state of one named annotation layer for every selected image
 * view. The layer name comes from setLayerToHide. The same toggle is made on both the series
 * attributes and the current image's attributes, so the two stay in step as long as they started
 * equal. Each view is then repainted and a visibility change is fired. The action is enabled only
 * with a non-empty selection.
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

public class ActionAnnotationsVisible extends AbstractRibbonActionModel
{
  /**
   * Ids for the measurements and MPR variants; the constructor is protected, so the id is supplied
   * by a subclass or by code in the same package.
   */
  public static final String NAME1 = "Imaging.View.AnnotationsMeasurementsVisible";
  public static final String NAME2 = "Imaging.View.AnnotationsMprVisible";

  /**
   * Must be set before actionPerformed runs; it is passed unchanged to both toggle calls.
   */
  String layerToHide;
  protected JImagingViewer viewer;


  protected ActionAnnotationsVisible(UITheme theme, JImagingViewer viewer, String id)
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

        // Set attributes to toggle layer visibility

        ImageSeriesAttributes attribs = view.getSeries().getAttributes();
        if (!attribs.isInitialized())
          attribs.initialize(image);

        attribs.toggleAnnotationLayerHidden(layerToHide);
        // apply attributes
        image.getAttributes().toggleAnnotationLayerHidden(layerToHide);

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


  public String getLayerToHide()
  {
    return layerToHide;
  }


  public void setLayerToHide(String layerToHide)
  {
    this.layerToHide = layerToHide;
  }
}
