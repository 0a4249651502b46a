/*
 * Root node of the entities tree for one provider index. It asks the entities service for that
 * provider's base names and adds a base node for each, and its detail view is a fixed HTML label.
 */
package com.elvovia.noah.server.services.entities.console.node;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.server.services.entities.EntitiesService;

public class ProviderNode extends EntitiesNode {

  public ProviderNode(NoahContext context, int providerIndex) {
    super(context, null, "EntityBases", "EntityBases");

    EntitiesService service = context.getNode().getEntitiesService();

    String[] baseNames = service.getEntityBaseNames(providerIndex);
    // A null name array leaves the root without children.
    if (baseNames != null) {
      for (int i = 0, n = baseNames.length; i < n; i++) {
        try {
          EntityBase base = service.getEntityBase(providerIndex, baseNames[i]);
          addChild(new EntityBaseNode(context, this, base));
        } catch (Throwable e) {
          context.logException(e);
        }
      }
    }
    setDetailView("<html><b>EntityBases</b></html>");
  }
}
