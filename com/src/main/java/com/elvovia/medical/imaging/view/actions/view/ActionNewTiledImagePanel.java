/*
 * Ribbon action that opens a new image panel with a tiled grid layout on every click, numbering
 * panels from a counter held by this action instance.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;

import java.awt.event.ActionEvent;

class ActionNewTiledImagePanel extends AbstractRibbonActionModel
{
  JImagingViewer viewer;
  int counter;


  public ActionNewTiledImagePanel(UITheme theme, JImagingViewer viewer)
  {
    super(theme, "Imaging.View.Layout.NewTiledImagePanel",
          "Imaging.View.Layout.NewTiledImagePanel");
    this.viewer = viewer;
    counter = 1;
  }


  @Override
  public void actionPerformed(ActionEvent event)
  {
    // Post-increment: the first click yields a title of the localised text plus " 1" and the id
    // "Tiled1", the second uses 2.
    int nextTiledPanelNr = counter++;
    String text = StringDictionary.getInstance().getString(
       "Imaging.View.ImageTiledPanelTitle");

    viewer.createImagePanel(text + ' ' + nextTiledPanelNr,
                            "Tiled" + nextTiledPanelNr,
                            new ImageViewTiledGridLayout(), true);
  }
}
