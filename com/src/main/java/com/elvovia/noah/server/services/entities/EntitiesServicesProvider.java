/*
 * Contract for one storage provider behind the entities service, identified by a name and a
 * numeric UID that the local service uses as its slot index. It is started and stopped with the
 * service, and it creates, indexes and lists its own entity bases.
 */
package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.spec.EntityBaseSpec;

public interface EntitiesServicesProvider {
	public String getName();
	public int getUID();
	public EntitiesService getService();
	
	public void start() throws NoahException;
	public void stop() throws NoahException;

	public EntityBase createEntityBase(EntityBaseSpec spec) throws NoahException;
	
	public EntityBase getEntityBase(String basename);
	public EntityBase getEntityBase(long uid);
	public String[] getEntityBaseNames();
	
}
