/*
 * Carries a node's identity, home folder, debug flag and custom settings. NoahApplicationNode
 * clones it on construction and then reads and updates its own copy.
 */
package com.elvovia.noah.common;

import java.io.File;
import java.io.Serializable;

public class ApplicationNodeConfig
  implements Serializable, Cloneable
{
  private static final long serialVersionUID = 1038627152293485210L;
  String nodeName;
  String nodeDescription;
  String nodeVersion;
  String nodeCopyright;
  File homeFolder;
  boolean inDebugMode;
  /**
   * Set only by the constructor; there is no setter.
   */
  ApplicationNodeCustomConfig customConfig;

  public ApplicationNodeConfig(ApplicationNodeCustomConfig customConfig)
  {
    this.customConfig = customConfig;
  }

  public File getHomeFolder() {
    return this.homeFolder;
  }

  public void setHomeFolder(File homeFolder) {
    this.homeFolder = homeFolder;
  }

  public String getNodeName() {
    return this.nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  public String getNodeVersion() {
    return this.nodeVersion;
  }

  public void setNodeVersion(String version) {
    this.nodeVersion = version;
  }

  public boolean isInDebugMode() {
    return this.inDebugMode;
  }

  public void setInDebugMode(boolean inDebugMode) {
    this.inDebugMode = inDebugMode;
  }

  public String getNodeCopyright() {
    return this.nodeCopyright;
  }

  public void setNodeCopyright(String nodeCopyright) {
    this.nodeCopyright = nodeCopyright;
  }

  /**
   * Object.clone makes a shallow copy, so the copy shares the same home folder and custom config
   * objects. Because this class implements Cloneable, the catch branch is not reached by the plain
   * super.clone call.
   */
  public ApplicationNodeConfig clone()
  {
    try {
      return (ApplicationNodeConfig)super.clone();
    }
    catch (Exception e)
    {
      throw new InternalError("ApplicationNodeConfig.clone()");
    }
  }

  public String getNodeDescription() {
    return this.nodeDescription;
  }

  public void setNodeDescription(String nodeDescription) {
    this.nodeDescription = nodeDescription;
  }

  public ApplicationNodeCustomConfig getCustomConfig() {
    return this.customConfig;
  }
}
