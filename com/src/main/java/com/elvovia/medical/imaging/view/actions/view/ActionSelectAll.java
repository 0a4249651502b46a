/*
 * Ribbon action that selects every image view in the current image panel and then refreshes the
 * viewer's synchronization settings. It is enabled only when the viewer's current dockable view is
 * an image panel.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

/**
 * Select all image views
 */
public class ActionSelectAll extends AbstractRibbonActionModel
{
  public static final String NAME = "Imaging.View.SelectAll";

  protected JImagingViewer viewer;


  public ActionSelectAll(UITheme theme, JImagingViewer viewer)
  {
    this(theme, viewer, NAME);
  }


  protected ActionSelectAll(UITheme theme, JImagingViewer viewer, String id)
  {
    super(theme, id, id);
    this.viewer = viewer;
  }


  /**
   * Returns the viewer's current view when it is an image panel, and null for any other view or
   * none.
   */
  protected JImageViewPanel getCurrentPanel()
  {
    JDockableView view = viewer.getCurrentView();
    return view instanceof JImageViewPanel ? (JImageViewPanel)view : null;
  }


  @Override
  public void actionPerformed(ActionEvent e)
  {
    JImageViewPanel panel = getCurrentPanel();
    // Sync settings are refreshed below even when no image panel is current.
    if (panel != null)
      panel.getViewLayout().selectAllViews();

    // Synchronize views
    viewer.getSynchronizationManager().refreshSyncSettings();
  }


  @Override
  public boolean isEnabled(Dockable dockable)
  {
    return getCurrentPanel() != null;
  }
}
