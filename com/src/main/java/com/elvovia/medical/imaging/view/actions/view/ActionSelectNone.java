/*
 * Ribbon action that clears the viewer's content selection, repaints the views that were selected,
 * and then refreshes synchronization settings. The clearing step is also exposed as a static
 * method. The action is enabled only when the current view is an image panel.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Deselect all image views
 */
public class ActionSelectNone extends AbstractRibbonActionModel
{
  public static final String NAME = "Imaging.View.SelectNone";

  protected JImagingViewer viewer;


  /**
   * Clears the whole content selection, not just the current panel, and repaints each formerly
   * selected view so it redraws in its unselected state.
   */
  public static void execute(JImagingViewer viewer)
  {
    ContentSelectionModel cs = viewer.getContentSelection();

    // Read before clearSelection because the repaint loop needs the views that were selected.
    ArrayList<JImageView> viewSelection = cs.getViewSelection();
    cs.clearSelection();

    // Repaint views
    for(JImageView view : viewSelection)
    {
      view.repaint();
    }
  }


  public ActionSelectNone(UITheme theme, JImagingViewer viewer)
  {
    this(theme, viewer, NAME);
  }


  protected ActionSelectNone(UITheme theme, JImagingViewer viewer, String id)
  {
    super(theme, id, id);
    this.viewer = viewer;
  }


  protected JImageViewPanel getCurrentPanel()
  {
    JDockableView view = viewer.getCurrentView();
    return view instanceof JImageViewPanel ? (JImageViewPanel)view : null;
  }


  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The panel only gates the clear; synchronization is refreshed whether or not a panel is
    // current.
    JImageViewPanel panel = getCurrentPanel();

    // Empty selection
    if (panel != null)
      execute(viewer);

    // Synchronize
    viewer.getSynchronizationManager().refreshSyncSettings();
  }


  @Override
  public boolean isEnabled(Dockable dockable)
  {
    return getCurrentPanel() != null;
  }
}
