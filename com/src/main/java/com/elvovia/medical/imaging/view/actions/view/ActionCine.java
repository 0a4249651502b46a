/*
 * Ribbon action that opens a new image panel with a cine layout while any content is selected,
 * numbering panels from a counter held by this action instance.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.processors.cine.ImageViewCineLayout;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionCine extends AbstractRibbonActionModel
{
  public static final String NAME = "Imaging.View.Cine";

  protected JImagingViewer viewer;
  /**
   * Next cine number, post-incremented on each successful click, so the first panel is titled
   * "Cine 1" with id "CINE1" and the next "Cine 2".
   */
  protected int counter;


  public ActionCine(UITheme theme, JImagingViewer viewer)
  {
    this(theme, viewer, NAME);
  }


  protected ActionCine(UITheme theme, JImagingViewer viewer, String id)
  {
    super(theme, id, id);
    this.viewer = viewer;
    this.counter = 1;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // With an empty selection nothing happens and the counter is not advanced.
    if (!viewer.getContentSelection().isEmpty())
    {
      int nextCineNr = counter++;
      viewer.createImagePanel("Cine " + nextCineNr, "CINE" + nextCineNr,
                              new ImageViewCineLayout(), true);
    }
  }

  @Override
  public boolean isEnabled(Dockable dockable)
  {
    return !viewer.getContentSelection().isEmpty();
  }
}
