/*
 * Ribbon action that switches the current image panel's grid to a fixed number of rows and
 * columns. Its label is built from the two counts, for example 2 and 3 give "2X3". Its icon is
 * drawn from those counts at the size of the first ribbon's buttons, with a theme overlay.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.view.ImageViewGridLayout;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.tools.UITools;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class ActionLayout extends AbstractRibbonActionModel
{
  JImagingViewer viewer;
  int rows;
  int cols;


  public ActionLayout(UITheme theme, JImagingViewer viewer, int rows, int cols)
  {
    super(theme, rows + "X" + cols, null);
    this.viewer = viewer;
    this.rows = rows;
    this.cols = cols;

    // Button size is read from ribbon 0 at construction, so that ribbon must exist before this
    // action is created.
    int w = viewer.getRibbon(0).getButtonWidth();
    int h = viewer.getRibbon(0).getButtonHeight();
    ImageIcon overlay = UITools.createIcon(theme.
       getIconFile("Imaging.View.LayoutImageView"));
    icon = UITools.iconToImageIcon(new ImageLayoutIcon(rows, cols,
                                                       w, h, overlay));
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    JImageViewPanel panel = viewer.getCurrentImageViewPanel();
    if (panel != null)
    {
      // The cast assumes the panel's layout is an ImageViewGridLayout; any other layout type
      // throws ClassCastException here.
      ImageViewGridLayout layout = (ImageViewGridLayout) panel.getViewLayout();
      layout.setImagesLayout(rows, cols);
    }
  }

  @Override
  public boolean isEnabled(Dockable dockable)
  {
    return viewer.getCurrentImageViewPanel() != null;
  }
}
