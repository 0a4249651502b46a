/*
 * Ribbon action that sets the window center and width of each selected view's current image from
 * one preset and refreshes the view. The nested menu model builds these actions on demand. It lets
 * every selected view add its available presets to one shared list and wraps each list entry in an
 * ActionWindowPreset, so the menu follows the selection when asked for its actions.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageWindowPreset;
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
 * Action to apply window preset
 */
public class ActionWindowPreset extends AbstractRibbonActionModel
{
  protected JImagingViewer viewer;
  ImageWindowPreset preset;


  public ActionWindowPreset(UITheme theme, JImagingViewer viewer,
                            ImageWindowPreset preset)
  {
    // The preset's name is the label key; no second id is passed.
    super(theme, preset.getName(), null);
    this.viewer = viewer;
    this.preset = preset;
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
        // Views showing no image are skipped; the rest get the preset's center and width, in that
        // argument order.
        if (image == null)
          continue;
        image.setWindow(preset.getWindowCenter(), preset.getWindowWidth());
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
    public MenuActionModel(JImagingViewer viewer)
    {
      super(viewer, "Imaging.View.WindowPresets",
            "Imaging.View.WindowPresets",
            null);
    }


    @Override
    protected RibbonActionModel[] getActions()
    {
      ContentSelectionModel contentSelection = viewer.getContentSelection();
      // Returns null when nothing is selected; an empty array results when views are selected but
      // offer no presets.
      if (contentSelection.isEmpty())
        return null;

      // Get window presets from views
      ArrayList list = new ArrayList<ImageWindowPreset>(10);
      for(JImageView view : contentSelection.getViewSelection())
      {
        // Each call appends to the same list, so presets from all selected views end up in one
        // menu.
        ImageWindowPreset.getAvailableWindowPresets(view, list);
      }

      int size = list.size();
      RibbonActionModel[] actions = new RibbonActionModel[size];
      for(int i=0; i < size; i++)
      {
        actions[i] = new ActionWindowPreset(viewer.getTheme(), viewer,
                                            (ImageWindowPreset)list.get(i));
      }

      return actions;
    }
  }
}
