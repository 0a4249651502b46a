package com.elvovia.noah.client.rich.view.directory;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.JInfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Component;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Shows the file system as a tree of directories inside an info view, built from the view spec in
 * createView. A file filter from the spec takes priority over its allow-files flag. Reading and
 * setting the selection work on the tree's path components: a selected directory is read back as a
 * File, and setting one builds the full path from the model root down. Folder icons come from the
 * client frame's theme and change with the expanded state. The tree exists only after createView
 * has run, so selection calls made earlier would fail.
 */
public class JDirectoryView
  extends JInfoView
{
  private static final long serialVersionUID = -5893061192256132033L;

  private JTree directoryTree;

  public JDirectoryView(
    InfoViewContainer viewContainer, InfoView parentView,
    int fontPointSizeDiff)
  {
    super(viewContainer, parentView, fontPointSizeDiff);
    
    setAllowHorizontalScroll(true);
    setAllowVerticalScroll(true);    
  }
  
  public File getSelectedDirectory()
  {
    // Returns null when nothing is selected or the selected component is not a File.
    Object selected = directoryTree.getLastSelectedPathComponent();
    return selected instanceof File ? (File)selected : null;
  }
  
  public void setSelectedDirectory(File file)
  {
    // Null or non-directory arguments leave the selection unchanged.
    if(file != null && file.isDirectory())
    {
      LinkedList<File> pathList = new LinkedList<File>();
      File currentFile = file;
      // Walks up to the file system root, adding each level at the front. For /home/user the list
      // becomes /, /home, /home/user. Each level is wrapped with an empty label so it can match
      // the nodes in the tree.
      do
      {
        pathList.addFirst(new DirectoryNode(currentFile));
        currentFile = currentFile.getParentFile();
      }
      while(currentFile != null);
      
      // One extra slot holds the model root, so /home/user yields a path of four elements.
      Object[] path = new Object[pathList.size() + 1];
      path[0] = ((DirectoryTreeModel)directoryTree.getModel()).getRoot();
      System.arraycopy(pathList.toArray(), 0, path, 1, path.length - 1);
      
      TreePath selectionPath = new TreePath(path);
      directoryTree.setSelectionPath(selectionPath);
      directoryTree.scrollPathToVisible(selectionPath);
    }
  }

  @Override
  protected void createHeader()
  {
    // a directory view has no header
  }

  @Override
  protected void createView()
  {
    super.createView();
    
    DirectoryViewSpec spec = (DirectoryViewSpec)getSpec();
    DirectoryTreeModel model;
    // The filter is passed on to the model in place of the allow-files flag.
    if(spec.getFileFilter() != null)
    {
      model =
        new DirectoryTreeModel(
          "/", FileTools.getFileSystemRoots(), spec.getFileFilter());
    }
    else
    {
      model =
        new DirectoryTreeModel(
          "/", FileTools.getFileSystemRoots(), spec.allowFiles());
    }
    directoryTree = new JTree(model);
    // The root "/" is hidden, so the file system roots appear as top-level entries.
    directoryTree.setRootVisible(false);
    directoryTree.setCellRenderer(new DirectoryCellRenderer());
    // Places the tree in the view pane that the scrolling set in the constructor applies to.
    setViewPane(directoryTree, false);
  }
  
  @Override
  protected Component getLastFocusedComponent()
  {
    // Keyboard focus returns to the tree.
    return directoryTree;
  }
  
  @Override
  public void onAction(ActionElement action)
    throws NoahException
  {
  }
  
  @Override
  public void updateView(RefreshEvent event)
  {
  }

  @Override
  public void updateHeader(RefreshEvent event)
  {
  }
  
  public class DirectoryCellRenderer
    extends DefaultTreeCellRenderer
  {
    private static final long serialVersionUID = 2872302491789510261L;
    
    @Override
    public Component getTreeCellRendererComponent(
      JTree tree, Object value, boolean sel,
      boolean expanded, boolean leaf, int row,
      boolean hasFocus)
    {
      // The superclass call sets the text, colors and selection look. Only the icon is replaced
      // afterwards.
      super.getTreeCellRendererComponent(
        tree, value, sel,
        expanded, leaf, row,
        hasFocus);
      // The icon is looked up from the theme on each call, keyed by whether the node is expanded.
      setIcon(
        UITools.createIcon(
          getViewContainer().getClientFrame()
            .getTheme()
            .getIconFile(
              expanded ?
                DirectoryViewSpec.DirectoryViewModeSpec.FOLDER_OPEN :
                DirectoryViewSpec.DirectoryViewModeSpec.FOLDER)));
      return this;
    }
  }
}
