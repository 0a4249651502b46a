/*
 * Tree node for a folder level in the dotted collection names under an entity base; its detail
 * view is the console's folder panel, opened on this node.
 */
package com.elvovia.noah.server.services.entities.console.node;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.server.services.entities.console.JEntitiesConsole;
import com.elvovia.noah.server.services.entities.console.JFolderProperties;

import javax.swing.JComponent;

public class CollectionFolderNode extends EntitiesNode {

  public CollectionFolderNode(NoahContext context, EntitiesNode parent, String name, String title) {
    super(context, parent, name, title);
  }

  /**
   * Returns the panel supplied by the console after opening it on this node, so it shows whichever
   * folder node asked last.
   */
  public JComponent getDetailView(JEntitiesConsole console) {
    JFolderProperties folderView = console.getFolderView();
    folderView.open(this);
    return folderView;
  }
}
