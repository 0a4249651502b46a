package com.elvovia.noah.client.rich.view.directory;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The folders (and, where allowed, files) below a set of roots. The root of the model is a label;
 * every other node is a DirectoryNode. Folders are listed once, when first opened.
 */
public class DirectoryTreeModel
  implements TreeModel
{
  String rootLabel;
  File[] roots;
  FileFilter filter;
  HashMap<Object, DirectoryNode[]> children = new HashMap<Object, DirectoryNode[]>();

  /**
   * Folders are always listed; other files only when the filter accepts them.
   */
  public DirectoryTreeModel(String rootLabel, File[] roots, FileFilter filter)
  {
    this.rootLabel = rootLabel;
    this.roots = roots;
    this.filter = filter;
  }

  public DirectoryTreeModel(String rootLabel, File[] roots, final boolean allowFiles)
  {
    this(rootLabel, roots, new FileFilter() {
      public boolean accept(File file)
      {
        return allowFiles;
      }
    });
  }

  protected DirectoryNode[] getChildren(Object parent)
  {
    DirectoryNode[] nodes = children.get(parent);
    if(nodes == null)
    {
      if(parent == rootLabel)
      {
        nodes = new DirectoryNode[roots.length];
        for(int i = 0; i < roots.length; i++)
          nodes[i] = new DirectoryNode(roots[i], true);
      }
      else
      {
        File[] files = ((File)parent).listFiles(new FileFilter() {
          public boolean accept(File file)
          {
            return file.isDirectory() || filter.accept(file);
          }
        });
        if(files == null)
          files = new File[0];
        Arrays.sort(files);
        nodes = new DirectoryNode[files.length];
        for(int i = 0; i < files.length; i++)
          nodes[i] = new DirectoryNode(files[i]);
      }
      children.put(parent, nodes);
    }
    return nodes;
  }

  public Object getRoot()
  {
    return rootLabel;
  }

  public Object getChild(Object parent, int index)
  {
    return getChildren(parent)[index];
  }

  public int getChildCount(Object parent)
  {
    return isLeaf(parent) ? 0 : getChildren(parent).length;
  }

  public boolean isLeaf(Object node)
  {
    return node != rootLabel && !((File)node).isDirectory();
  }

  public int getIndexOfChild(Object parent, Object child)
  {
    return Arrays.asList(getChildren(parent)).indexOf(child);
  }

  /**
   * The tree cannot be edited and never changes, so no listener is ever told anything.
   */
  public void valueForPathChanged(TreePath path, Object newValue)
  {
  }

  public void addTreeModelListener(TreeModelListener listener)
  {
  }

  public void removeTreeModelListener(TreeModelListener listener)
  {
  }
}
