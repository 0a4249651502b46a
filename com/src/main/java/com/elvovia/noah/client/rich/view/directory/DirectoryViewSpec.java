/*
 * Describes the directory chooser view. It holds whether files may be shown and an optional file
 * filter, which the directory view reads when it builds its tree model. The no-argument
 * constructor also registers one "default" mode whose bottom action bar offers a confirm and a
 * cancel button. It also defines the icon keys the directory tree uses for closed and open
 * folders.
 */
package com.elvovia.noah.client.rich.view.directory;

import com.elvovia.noah.client.rich.view.collection.actions.CancelButton;
import com.elvovia.noah.client.rich.view.collection.actions.ConfirmButton;
import com.elvovia.noah.client.spec.view.AbstractInfoViewSpec;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;

import java.io.FileFilter;

public class DirectoryViewSpec
  extends AbstractInfoViewSpec
{
  private static final long serialVersionUID = 2010985081359596522L;
  
  /**
   * Defaults to false. The directory view uses it only when no file filter is set.
   */
  boolean allowFiles;
  FileFilter fileFilter;

  public DirectoryViewSpec()
  {
    super("DirectoryViewSpec");
    addModeSpec(new DirectoryViewModeSpec(this, "default"));
  }

  /**
   * Unlike the no-argument constructor, this one adds no mode spec.
   */
  public DirectoryViewSpec(String name, String title)
  {
    super(name, title);
  }

  public boolean allowFiles()
  {
    return allowFiles;
  }

  public void setAllowFiles(boolean allowFiles)
  {
    this.allowFiles = allowFiles;
  }

  public FileFilter getFileFilter()
  {
    return fileFilter;
  }

  public void setFileFilter(FileFilter fileFilter)
  {
    this.fileFilter = fileFilter;
  }

  public static class DirectoryViewModeSpec
    extends InfoViewModeSpec
  {
    private static final long serialVersionUID = -7024009438063575175L;

    /**
     * Theme icon keys. The directory cell renderer picks FOLDER_OPEN for expanded nodes and FOLDER
     * otherwise.
     */
    public static final String FOLDER = "DirectoryFolder";
    public static final String FOLDER_OPEN = "DirectoryFolderOpen";

    public DirectoryViewModeSpec(InfoViewSpec infoViewSpec, String name)
    {
      super(infoViewSpec, name);
      // Runs during construction, after the superclass constructor, so the bottom action bar is
      // already available.
      createActions();
    }

    @SuppressWarnings("unchecked")
    protected void createActions()
    {
      ActionBarSpec actionBar = getBottomActionBar();
      // Clearing first replaces whatever the bar held, so running this again does not duplicate
      // the buttons.
      actionBar.removeAllActions();

      ActionButtonSpec action = new ActionButtonSpec("SelectEntity", ConfirmButton.class);
      actionBar.addAction(action, true);
      
      action = new ActionButtonSpec("Cancel", CancelButton.class);
      actionBar.addAction(action);
    }
  }
}
