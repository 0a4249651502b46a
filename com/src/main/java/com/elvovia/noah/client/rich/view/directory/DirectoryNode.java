package com.elvovia.noah.client.rich.view.directory;

import java.io.File;

public class DirectoryNode
  extends File
{
  private static final long serialVersionUID = -23125432816896240L;
  
  boolean fullPath;
  String label;
  
  public DirectoryNode(File parent, boolean fullPath, String label)
  {
    // The empty child name gives this node the parent's own path. The node adds only a label and a
    // display mode.
    super(parent, "");
    this.fullPath = fullPath;
    this.label = label == null ? "" : label;
  }
  
  public DirectoryNode(File parent, boolean fullPath)
  {
    this(parent, fullPath, "");
  }
  
  public DirectoryNode(File parent)
  {
    this(parent, false, "");
  }
  
  @Override
  public boolean equals(Object object)
  {
    if(object instanceof DirectoryNode)
    {
      DirectoryNode dirNode = (DirectoryNode)object;
      // Two nodes are equal only when both their paths and their labels match. hashCode uses
      // the path alone, so it also agrees with plain File nodes.
      return super.equals(object) && label.equals(dirNode.label);
    }
    return super.equals(object);
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
    
  public String getLabel()
  {
    return label;
  }
  
  @Override
  public String toString()
  {
    if(fullPath)
    {
      // The label is appended directly, with no separator.
      return getPath() + label;
    }
    else
    {
      return getName() + label;
    }
  }
}
