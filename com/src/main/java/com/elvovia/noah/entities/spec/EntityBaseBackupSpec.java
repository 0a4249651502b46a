/*
 * Names a backup of one entity base and the collections to include in it. The base is kept by
 * provider UID and base UID so it can be found again through the entities service when the
 * transient reference is lost in serialization. Collections are added one at a time or as all
 * persistent ones, kept in insertion order with a name index that blocks duplicates, and
 * ProcessParameters carries a spec into a server process.
 */
package com.elvovia.noah.entities.spec;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.server.services.process.ServerProcessParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class EntityBaseBackupSpec implements Serializable {

	String name;
	/**
	 * Transient, so null after deserialization; getEntityBase restores it on first use.
	 */
	transient EntityBase base;
	int baseProviderUID;
	long baseUID;
	ArrayList<EntityCollectionRef> collections;
	HashMap<String,EntityCollectionRef> collectionsIndex;
	
	/**
	 * base must be non-null, since its UIDs are read at once.
	 */
	public EntityBaseBackupSpec(String name, EntityBase base) {
		this.name = name;
		this.base = base;
		this.baseProviderUID = base.getProviderUID(); 
		this.baseUID = base.getUID();
		collections = new ArrayList<EntityCollectionRef>(5);
		collectionsIndex = new HashMap<String, EntityCollectionRef>();
	}

	public String getName() {
		return name;
	}
	
	public EntityBase getEntityBase(NoahContext cntx) throws NoahException {
		if (base == null)
			base = cntx.getNode().getEntitiesService().getEntityBase(baseProviderUID, baseUID);
		return base;
	}
	
	public void addEntityCollection(NoahContext cntx, String collectionName) throws NoahException {
		addEntityCollection(cntx, getEntityBase(cntx).getEntityCollection(cntx, collectionName));
	}
	
	public void addEntityCollection(NoahContext cntx, EntityCollection collection) throws NoahException {
		EntityBase base;
		EntityBase collectionBase;
		EntityCollectionRef ref;

		base = getEntityBase(cntx);
		collectionBase = collection.getEntityBase(cntx);
		// Collections of a different base, compared by provider UID and base UID, are skipped
		// without error.
		if (collectionBase.getProviderUID() != base.getProviderUID() || collectionBase.getUID() != base.getUID())
			return;
		// A second collection with the same info source name is ignored, so each name appears once
		// in collections.
		if (collectionsIndex.containsKey(collection.getInfoSourceName()))
			return;
		ref = collection.getCollectionRef(cntx);
		collections.add(ref);
		collectionsIndex.put(collection.getInfoSourceName(), ref);
	}
	
	public void addAllEntityCollections(NoahContext cntx) throws NoahException {
		String names[];
		EntityBase base;
		EntityCollection collection;
		
		base = getEntityBase(cntx);
		names = base.getEntityCollectionNames(cntx);
		for (String name : names) {
			collection = base.getEntityCollection(cntx, name);
			// Non-persistent collections are left out of the backup.
			if (!collection.isPersistent(cntx))
				continue;
			addEntityCollection(cntx, collection);
		}
	}
	
	/**
	 * An unknown name does nothing; the key is the info source name used when the collection was
	 * added.
	 */
	public void removeEntityCollection(NoahContext cntx, String collectionName) {
		EntityCollectionRef ref;
		
		ref = collectionsIndex.get(collectionName);
		if (ref != null) {			
			collectionsIndex.remove(collectionName);
			collections.remove(ref);
		}
	}
	
	/**
	 * Copies the list into a new array in insertion order, so changing the array leaves the spec
	 * unchanged.
	 */
	public EntityCollectionRef[] getEntityCollections() {
		int count;
		EntityCollectionRef table[];
		
		count = collections.size();
		table = new EntityCollectionRef[count];
		for (int i = 0; i < count; i++) {
			table[i] = collections.get(i);
		}
		return table;
	}

	public static class ProcessParameters extends ServerProcessParameters {

		private static final long serialVersionUID = -1313770419918260916L;

		EntityBaseBackupSpec backupSpec;
		
		public ProcessParameters(NoahContext cntx, EntityBaseBackupSpec backupSpec) throws NoahException {
			super(cntx);
			this.backupSpec = backupSpec;
		}
		
		public EntityBaseBackupSpec getBackupSpec() {
			return backupSpec;
		}
		
	}
	
}
