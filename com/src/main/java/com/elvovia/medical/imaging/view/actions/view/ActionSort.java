/*
 * Ribbon action that reorders the images of each selected view's series with one comparator and
 * refreshes the views. The nested menu model builds these actions on demand. It gathers the
 * sorting comparators offered by the current image of every selected view for the chosen
 * direction, drops duplicates, and wraps each in its own ActionSort. Menu contents therefore
 * follow the selection at the moment the menu is asked for its actions.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.medical.imaging.view.ribbon.RibbonActionModel;
import com.elvovia.medical.imaging.view.ribbon.RibbonMenuActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Action to sort view series
 */
public class ActionSort extends AbstractRibbonActionModel
{
  protected JImagingViewer viewer;
  ImageSeries.ImageComparator comparator;


  public ActionSort(UITheme theme, JImagingViewer viewer,
                    ImageSeries.ImageComparator comparator)
  {
    // The label key is "Label." plus the comparator name, so a name of X gives "Label.X"; no
    // second id is passed.
    super(theme, "Label." + comparator.getName(), null);
    this.viewer = viewer;
    this.comparator = comparator;
  }


  @Override
  public void actionPerformed(ActionEvent e)
  {
    ContentSelectionModel contentSelection = viewer.getContentSelection();

    if (contentSelection.getSelectionSize() != 0)
    {
      for(JImageView view : contentSelection.getViewSelection())
      {
        ImageSeries series = view.getSeries();
        // Views without a series are skipped rather than stopping the loop.
        if (series == null)
          continue;
        series.sortImages(comparator);
        // Refresh after sorting so the view shows the new image order.
        view.refreshModel(true);
      }
    }
  }

  @Override
  public boolean isEnabled(Dockable dockable)
  {
    ContentSelectionModel contentSelection = viewer.getContentSelection();
    return contentSelection.getSelectionSize() != 0;
  }



  // Sub-classes

  public static class MenuActionModel extends RibbonMenuActionModel
  {
    /**
     * Selects both the menu id and which direction's comparators the images supply.
     */
    boolean ascending;


    public MenuActionModel(JImagingViewer viewer, boolean ascending)
    {
      super(viewer, ascending ? "Imaging.View.SortAscending" :
                                "Imaging.View.SortDescending",
            ascending ? "Imaging.View.SortAscending" :
                        "Imaging.View.SortDescending",
            null);
      this.ascending = ascending;
    }


    @Override
    protected RibbonActionModel[] getActions()
    {
      ContentSelectionModel contentSelection = viewer.getContentSelection();
      // Returns null, not an empty array, when nothing is selected; with views selected but no
      // comparators found, the array is empty.
      if (contentSelection.isEmpty())
        return null;

      // Get comparators from views
      ArrayList list = new ArrayList<ImageSeries.ImageComparator>(10);
      for(JImageView view : contentSelection.getViewSelection())
      {
        ImageModel image = view.getCurrentImage();
        if (image == null)
          continue;
        // Assumes every current image is a DicomImageModel; any other image type throws
        // ClassCastException.
        ImageSeries.ImageComparator[] comparators =
           ((DicomImageModel)image).getSortingComparators(ascending);
        for(ImageSeries.ImageComparator comparator : comparators)
        {
          // Duplicates are detected with the comparators' equals, so a comparator offered by
          // several views yields one action.
          if (!list.contains(comparator))
            list.add(comparator);
        }
      }

      int size = list.size();
      RibbonActionModel[] actions = new RibbonActionModel[size];
      for(int i=0; i < size; i++)
      {
        actions[i] = new ActionSort(viewer.getTheme(), viewer,
                                    (ImageSeries.ImageComparator)list.get(i));
      }

      return actions;
    }
  }
}
