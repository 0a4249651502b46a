/*
 * Entities service that can also hand out a service context to its callers.
 */
package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.common.NoahContext;

public interface NoahEntitiesService extends EntitiesService {

	public NoahContext createEntitiesServiceContext();

}
