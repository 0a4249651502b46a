package com.elvovia.noah.client.rich.view.dialog;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;

/**
 * This dialog is a general means to display an info view
 * from which the user has to select one item.
 * 
 */
public interface ConfirmActionDialog
  extends ConfirmDialog
{
  /**
   * Shows the contents over the opener. The outcome is read through isConfirmed.
   */
  public void open(InfoView opener, InfoViewsContents contents);
}
