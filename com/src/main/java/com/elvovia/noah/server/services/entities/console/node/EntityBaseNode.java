/*
 * Tree node for one entity base that builds its folder and collection hierarchy while being
 * constructed. Each collection name is split on dots: leading segments become folder nodes shared
 * between names, and the last segment becomes a collection leaf. Its detail view is the console's
 * base properties panel, opened on the wrapped base.
 */
package com.elvovia.noah.server.services.entities.console.node;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.services.entities.console.JEntitiesConsole;
import com.elvovia.noah.server.services.entities.console.base.JBaseProperties;

import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JComponent;

public class EntityBaseNode extends EntitiesNode {

  EntityBase base;

  public EntityBaseNode(NoahContext ctx, ProviderNode parent, EntityBase base) {
    // The info source name is used as both name and title; buildNodes runs after the field is set
    // because it reads this.base.
    super(ctx, parent, base.getInfoSourceName(), base.getInfoSourceName());
    this.base = base;
    buildNodes(ctx);
  }

  protected void buildNodes(NoahContext ctx) {
    EntityBase base = this.base;
    String[] collNames = base.getEntityCollectionNames(ctx);

    // folder nodes keyed by their dotted path prefix
    HashMap nodes = new HashMap();
    int count = collNames.length;
    for (int i = 0; i < count; i++) {

      EntitiesNode node = this;
      // The folder key grows by a dot and a segment each step, e.g. a.b.c produces the keys .a and
      // then .a.b.
      String path = "";
      // StringTokenizer skips empty segments, so a..b nests like a.b, a name without dots becomes
      // a direct child of this node, and an empty name adds nothing.
      StringTokenizer tokens = new StringTokenizer(collNames[i], ".");

      while (tokens.hasMoreTokens()) {
        String token = tokens.nextToken();

        // The last token names the collection, but the lookup uses the full dotted name. A lookup
        // that fails is logged; a failed or null lookup leaves the collection out of the tree.
        if (!tokens.hasMoreTokens()) {
          EntityCollection coll = null;
          try {
            coll = base.getEntityCollection(ctx, collNames[i]);
          } catch (Exception e) {
            ctx.logException(e);
          }
          if (coll != null) {
            node.addChild(new CollectionNode(ctx, node, token, coll));
          }
        } else {
          path = path + "." + token;
          // Looking up an existing folder merges names that share a prefix: a.b.x and a.b.y both
          // end up under the same a and b folders.
          EntitiesNode child = (EntitiesNode) nodes.get(path);
          if (child == null) {
            child = new CollectionFolderNode(ctx, node, token, token);
            node.addChild(child);
            nodes.put(path, child);
          }
          // Descend so that the next segment is added beneath this folder.
          node = child;
        }
      }
    }
  }

  public JComponent getDetailView(JEntitiesConsole console) {
    JBaseProperties propertiesView = console.getBaseView();
    propertiesView.open(console.getContainer().getClientContext(), base);
    return propertiesView;
  }
}
