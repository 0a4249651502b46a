/*
 * Ribbon action and static helper that create a new image panel in the viewer with no layout
 * given, named from a localised title and the viewer's next panel number.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;

import java.awt.event.ActionEvent;

public class ActionNewImagePanel extends AbstractRibbonActionModel
{
  public final static String NAME = "Imaging.View.Layout.NewImagePanel";

  JImagingViewer viewer;

  /**
   * With panel number 3 the title is the localised text plus " 3" and the id is "Images3"; null is
   * passed for the layout and the created panel is returned.
   */
  public static JImageViewPanel create(JImagingViewer viewer)
  {
    int panelNr = viewer.getNextImagePanelNumber();
    String text = StringDictionary.getInstance().getString(
       "Imaging.View.ImagePanelTitle");
    return viewer.createImagePanel(text + ' ' + panelNr,
       "Images" + panelNr, null, true);
  }

  public ActionNewImagePanel(UITheme theme, JImagingViewer viewer)
  {
    super(theme, NAME, NAME);
    this.viewer = viewer;
  }


  @Override
  public void actionPerformed(ActionEvent event)
  {
    create(viewer);
  }
}
