package com.elvovia.noah.client.rich.view.dialog;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.entities.Entity;

/**
 * This dialog is a general means to display an info view
 * from which the user has to select one or more entities.
 * 
 */
public interface EntitySelectionDialog
  extends InfoViewDialog
{
  /**
   * Single-entity accessor. The array form serves when multiple selections are allowed.
   */
  public Entity getSelectedEntity();
  public Entity[] getSelectedEntities();
  
  public void setSelectedEntity(Entity entity);
  public void setSelectedEntities(Entity[] entities);

  public void open(InfoView opener, InfoViewsContents contents);
  /**
   * Same as the two-argument open, but the given entity is preselected.
   */
  public void open(InfoView opener, InfoViewsContents contents, Entity selectedEntity);

  public void setAllowsMultipleSelections(boolean allowsMultipleSelections);
  public boolean allowsMultipleSelections();
}
