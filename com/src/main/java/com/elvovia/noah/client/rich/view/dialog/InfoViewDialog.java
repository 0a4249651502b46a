package com.elvovia.noah.client.rich.view.dialog;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

/**
 * Interface for an info view dialog.
 * 
 */
public interface InfoViewDialog
  extends ClientFrame
{
  /**
   * Adds a dialog close listener. When the dialog will be closed,
   * the listener will be informed.
   * 
   * @param closeListener the listener
   */
  public void addCloseListener(InfoViewDialogCloseListener closeListener);
  
  /**
   * Removes a dialog close listener
   * 
   * @param closeListener the listener
   */
  public void removeCloseListener(InfoViewDialogCloseListener closeListener);
  
  /**
   * Frame the dialog places itself against. JDirectoryDialog reads its screen width and height
   * from this to centre itself. The dialog also extends ClientFrame, so this is a separate
   * accessor and is not assumed to return the dialog itself.
   */
  public ClientFrame getClientFrame();
  
  /**
   * Returns the view that opened this dialog.  
   * 
   * @return the opener
   */
  public InfoView getOpener();
  
  /**
   * Returns the top view container over which the view will make requests to the info manager.
   * 
   * @return the container
   */
  public InfoViewContainer getTopViewContainer();
  
  /**
   * Returns the bottom view container over which the view will make requests to the info manager.
   * 
   * @return the container
   */
  public InfoViewContainer getBottomViewContainer();
  
  /**
   * Sets the title of the dialog.
   * 
   * @param title the title
   */
  public void setTitle(String title);
  
  /**
   * Optimizes the size of the dialog. When called, the dialog simply will resize to
   * fit the contents.
   */
  public void adjustBounds();
  
  /**
   * Cancels the dialog. This will call the function onCancel() of the top view of the dialog.
   * When onCancel() returned <code>true</code>, the dialog will close.
   */
  public void cancel();
  
  /**
   * Closes the dialog.
   */
  public void closeDialog();
  
  /**
   * Sends a key event to the dialog. The event might be processed by the dialog
   * or returned back to the opening frame to be processed there.
   * <p>
   * When processed by the dialog, it is first checked if the dialog could be closed
   * by <code>onCancel</code>. In case an active field wants to handle events by itself
   * it will call this function with no event to signal that its events should not be
   * further processed by the dialog.
   * 
   * @param keyEvent the event or <code>null</code>
   * @return <code>true</code> if the event could be processed, <code>false</code> if it should be returned to the opening dialog
   */
  public boolean onKeyEvent(KeyEvent keyEvent);
  
  /**
   * Sends a user event to the dialog. The event will be processed by the top info view
   * 
   * @param userEvent the event
   */
  public void onUserEvent(AWTEvent userEvent);

  /**
   * Gets the default margin that should be applied by a view in the dialog.
   * 
   * @return the size
   */
  public Dimension getMargin();
  
  /**
   * Sets the default margin to be applied by a view in the dialog.
   * 
   * @param margin the size
   */
  public void setMargin(Dimension margin);
}
