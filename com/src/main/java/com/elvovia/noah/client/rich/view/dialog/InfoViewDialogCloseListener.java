package com.elvovia.noah.client.rich.view.dialog;

import java.util.EventListener;

/**
 * A close listener for info view dialogs.
 * 
 */
public interface InfoViewDialogCloseListener
  extends EventListener
{
  /**
   * The closing dialog is passed in, so one listener can serve several dialogs.
   */
  public void dialogCloses(InfoViewDialog dialog);
}
