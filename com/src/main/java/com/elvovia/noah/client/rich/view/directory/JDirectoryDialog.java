package com.elvovia.noah.client.rich.view.directory;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JConfirmSelectionDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;

import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileFilter;

import javax.swing.SwingUtilities;

/**
 * Shows a directory chooser as a confirm-selection dialog. Both public open methods build a fresh
 * directory view spec, one setting whether files are allowed and the other setting a file filter,
 * then share a protected open. That method hides messages, centers a fixed 400 by 300 area on the
 * screen, and queues the default directory for selection once the view exists. After the dialog
 * ends, the chosen directory can be read, but only when the user confirmed.
 */
public class JDirectoryDialog
  extends JConfirmSelectionDialog
{
  private static final long serialVersionUID = 3231825531897993738L;
  
  public JDirectoryDialog(ClientFrame clientFrame, String title)
    throws HeadlessException
  {
    super(clientFrame, title);
  }
  
  public JDirectoryDialog(InfoViewDialog clientFrame, String title)
    throws HeadlessException
  {
    super(clientFrame, title);
  }
  
  public void open(
    InfoView opener,
    final File defaultDirectory,
    boolean allowFiles)
  {
    DirectoryViewSpec spec = new DirectoryViewSpec();
    spec.setAllowFiles(allowFiles);
    open(opener, defaultDirectory, spec);
  }
  
  public void open(
    InfoView opener,
    final File defaultDirectory,
    FileFilter fileFilter)
  {
    DirectoryViewSpec spec = new DirectoryViewSpec();
    spec.setFileFilter(fileFilter);
    open(opener, defaultDirectory, spec);
  }
    
  protected void open(
    InfoView opener,
    final File defaultDirectory,
    DirectoryViewSpec spec)
  {
    InfoViewsContents contents = new InfoViewsContents(spec);
    contents.setShowMessages(false);
    
    ClientFrame parent = getClientFrame();
    int squareWidth = 400;
    int squareHeight = 300;
    // With a 1280 by 1024 screen this gives x = (1280 - 400) / 2 = 440 and y = (1024 - 300) / 2 =
    // 362.
    int x = (parent.getScreenWidth() - squareWidth) / 2;
    int y = (parent.getScreenHeight() - squareHeight) / 2;
    
    Rectangle rect =
      new Rectangle(
        x, y,
        squareWidth, squareHeight);
    
    // Deferred with invokeLater so it runs after super.open below has created the directory view.
    // A null or non-directory default is ignored by the view.
    SwingUtilities.invokeLater(new Runnable() { public void run() {
      setSelectedDirectory(defaultDirectory);
    }});
    super.open(opener, contents, rect);
  }
  
  public File getSelectedDirectory()
  {
    // A cancelled dialog yields null even if a directory was highlighted.
    if(isConfirmed())
    {
      // The directory view is expected as the first view of the top container, and the cast
      // depends on it.
      JDirectoryView view =
        (JDirectoryView)
          getTopViewContainer().getViewAt(null, 0);
      
      return
        view != null ?
          view.getSelectedDirectory() :
          null;      
    }
    return null;
  }
  
  /**
   * Does nothing if the top container holds no view yet.
   */
  public void setSelectedDirectory(File selectedDirectory)
  {
    JDirectoryView view =      
      (JDirectoryView)
        getTopViewContainer().getViewAt(null, 0);
    if(view != null)
    {
      view.setSelectedDirectory(selectedDirectory);
    }
  }
}
