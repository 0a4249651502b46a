/*
 * Contract for the entity service: creating an entity base from a spec, finding one by provider
 * number and either base name or base UID, listing a provider's base names, and a default
 * transaction timeout in seconds.
 */
package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.spec.EntityBaseSpec;
import com.elvovia.noah.server.services.Service;

public interface EntitiesService extends Service {
	
	public EntityBase createEntityBase(EntityBaseSpec spec) throws NoahException;
	public EntityBase getEntityBase(int provider, String name) throws NoahException;
	public EntityBase getEntityBase(int provider, long uid) throws NoahException;
	public String[] getEntityBaseNames(int providerUID);
	
	void setTransactionTimeout(int seconds);
	public int getTransactionTimeout();
	
}
