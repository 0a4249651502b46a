/*
 * Leaf tree node wrapping one entity collection. Its title comes from the collection, and its
 * detail view is the console's collection properties panel, opened with the console container's
 * client context.
 */
package com.elvovia.noah.server.services.entities.console.node;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.services.entities.console.JEntitiesConsole;
import com.elvovia.noah.server.services.entities.console.collection.JCollectionProperties;

import javax.swing.JComponent;

public class CollectionNode extends EntitiesNode {

  EntityCollection collection;

  public CollectionNode(NoahContext context, EntitiesNode parent, String name, EntityCollection coll) {
    super(context, parent, name, coll.getTitle());
    collection = coll;
  }

  /**
   * A collection never holds sub-nodes in this tree.
   */
  public boolean getAllowsChildren() {
    return false;
  }

  public JComponent getDetailView(JEntitiesConsole console) {
    JCollectionProperties propertiesView = console.getCollectionView();
    propertiesView.open(console.getContainer().getClientContext(), collection);
    return propertiesView;
  }

  /**
   * The label joins the last dotted segment of the collection's name with the collection's title,
   * e.g. orders (Customer Orders).
   */
  public String toString() {
    return name + " (" + title + ")";
  }
}
