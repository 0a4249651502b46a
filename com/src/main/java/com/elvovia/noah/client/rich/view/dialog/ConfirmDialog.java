package com.elvovia.noah.client.rich.view.dialog;

/**
 * Dialog whose result is a single flag: confirmed or cancelled.
 */
public interface ConfirmDialog
  extends InfoViewDialog
{ 
  /**
   * Sets a flag whether the dialog was confirmed by the user.
   * 
   * @param confirmed <code>true</code> to confirm the dialog, <code>false</code> to cancel it
   */
  public void setConfirmed(boolean confirmed);
  
  /**
   * Checks if the dialog was confirmed by the user.
   * 
   * @return <code>true</code> when confirmed, <code>false</code> otherwise
   */
  public boolean isConfirmed();
}
