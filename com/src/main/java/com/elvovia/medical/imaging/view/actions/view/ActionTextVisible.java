/*
 * Flips text visibility for each selected view that has a series and writes the new value to both
 * the series attributes and the current image's attributes, then repaints and notifies listeners.
 * The new value comes from the series state alone, so after one click series and image agree even
 * if they differed before. The public constructor uses NAME as the id, and the protected one lets
 * a subclass pass another id.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageSeriesAttributes;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Toggles the text overlay on each selected view.
 */
public class ActionTextVisible extends AbstractRibbonActionModel
{
  public static final String NAME = "Imaging.View.TextVisible";

  protected JImagingViewer viewer;


  public ActionTextVisible(UITheme theme, JImagingViewer viewer)
  {
    this(theme, viewer, NAME);
  }


  protected ActionTextVisible(UITheme theme, JImagingViewer viewer, String id)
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
      ArrayList<JImageView> viewSelection = contentSelection.getViewSelection();
      for(JImageView view : viewSelection)
      {
        ImageModel image = view.getCurrentImage();
        ImageSeries series = view.getSeries();

        // Views without a series are skipped.
        if (series != null)
        {
          // Set attributes
          ImageSeriesAttributes attribs = series.getAttributes();
          // The series attributes are filled from the current image the first time, before their
          // text state is read below.
          if (!attribs.isInitialized())
            attribs.initialize(image);

          // Toggle state
          boolean selected = !attribs.isTextVisible();

          // Apply state to attribute storage for series
          attribs.setTextVisible(selected);

          // Apply state to attributes of current image
          image.getAttributes().setTextVisible(selected);

          view.repaint();

          // Sent after the repaint, once per changed view, with the VISIBILITY kind.
          view.getViewer().fireCurrentImageChanged(this, view, CurrentImageChangedListener.VISIBILITY);
        }
      }
    }
  }


  @Override
  public boolean isEnabled(Dockable dockable)
  {
    ContentSelectionModel contentSelection = viewer.getContentSelection();
    // Same test as actionPerformed, so the action is disabled exactly when its loop would be
    // skipped.
    return contentSelection.getSelectionSize() != 0;
  }
}
