/*
 * Provides a client-side proxy for an entity base held by a provider. Each supported call becomes
 * a message sent through ClientSessionContext.sendMessage, so every NoahContext passed in must be
 * a ClientSessionContext. Collections created or fetched from the server are wrapped in
 * RemoteEntityCollection objects and cached twice, by name and by UID, so a repeat lookup by
 * either key returns the same object without another message. Volatile collections, views and
 * unions come back already built in the reply and are not cached. Most administrative operations
 * throw UnsupportedOperationException, usually converted to NoahException.
 */
package com.elvovia.noah.entities.remote;

import com.elvovia.noah.client.ClientSessionContext;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionView;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.NoahEntityBase;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.spec.DataContainerSpec;
import com.elvovia.noah.entities.spec.EntityBaseBackupSpec;
import com.elvovia.noah.entities.spec.EntityBaseRestoreSpec;
import com.elvovia.noah.entities.spec.EntityBaseSpec;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;
import com.elvovia.noah.server.services.entities.EntitiesServicesProvider;

import java.util.HashMap;

public class RemoteEntityBase implements NoahEntityBase {

	int providerUID;
	String name;
	long uid;
	/**
	 * Cache keyed by collection name. Every put into it is paired with a put into
	 * entityCollectionUIDs for the same collection.
	 */
	HashMap<String, EntityCollection> entityCollections;
	/**
	 * Cache keyed by collection UID. For example, a second getEntityCollection call for UID 42
	 * returns the cached object with no message sent.
	 */
	HashMap<Long, EntityCollection> entityCollectionUIDs;
	
	String backupProcessName;
	String restoreProcessName;
	
	/**
	 * Both caches start empty. The backup and restore process names are fixed here and returned
	 * unchanged by their getters, with no server round trip.
	 */
	public RemoteEntityBase(int providerUID, String name, long uid, String backupProcessName, String restoreProcessName) {
		this.providerUID = providerUID;
		this.name = name;
		this.uid = uid;
		this.entityCollections = new HashMap<>();
		this.entityCollectionUIDs = new HashMap<>();
		
		this.backupProcessName = backupProcessName;
		this.restoreProcessName = restoreProcessName;
	}

	public String getInfoSourceName() {
		return name;
	}
	public long getUID() {
		return uid;
	}


	public final InfoSource getParentInfoSource(NoahContext ctx) throws NoahException {
		return null;
	}

	/**
	 * No local provider object exists here; only providerUID is kept, for addressing messages.
	 */
	public EntitiesServicesProvider getProvider() {
		return null;
	}

	public int getProviderUID() {
	  return providerUID;
	}


	/**
	 * The lock timeout is ignored on the client: the setter does nothing and the getter reports 0.
	 */
	public void setEntityLockTimeout(int lockTimeout) {}
	public int getEntityLockTimeout() { return 0; }

	/**
	 * These two throw the unchecked exception directly, since neither declares NoahException.
	 */
	public void setCheckpointPeriod(int cpInSecs) {
	  throw new UnsupportedOperationException();	  
	}
	public int getCheckpointPeriod() {
	  throw new UnsupportedOperationException();
	}
	public void checkpoint() throws NoahException {
    // Throwing and catching inside the method turns the unsupported call into a NoahException, the
    // checked type the method declares.
    try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }
	
	public String getLocation() throws NoahException {
	  try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }
	public EntityBaseSpec getSpec() throws NoahException {
	  try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }
	
	public void open(NoahContext ctx) throws NoahException {
	  try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }
	/**
	 * Always reports open; open and close themselves are unsupported here.
	 */
	public boolean isOpen() {
		return true;
	}
	public void close() throws NoahException {
	  try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }
	
	
	public void setMaxReliability(boolean flag) throws NoahException {
	  try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }

	public boolean getMaxReliability() throws NoahException {
	  try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }
	
	
	public void backup(NoahContext ctx, EntityBaseBackupSpec spec) throws NoahException {
		try {
			// Sends the backup request with the spec to the provider; errors go to
			// ctx.handleException.
			EntityBaseMessage q  = EntityBaseMessage.msgBackupEntityBase(providerUID, uid, spec);
			EntityBaseMessage a  = (EntityBaseMessage) ((ClientSessionContext) ctx).sendMessage(q);
		} catch(Exception e) {
			ctx.handleException(e);
		}
	}
	
	public void restore(NoahContext ctx, EntityBaseRestoreSpec spec) throws NoahException {
	  try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }
	
	public String getBackupProcessName(NoahContext ctx) throws NoahException {
		return backupProcessName;
	}

	public String getRestoreProcessName(NoahContext ctx) throws NoahException {
		return restoreProcessName;
	}

	
	public boolean isAuditTrailEnabled(NoahContext ctx) throws NoahException {
	  try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }
  public void setAuditTrailEnabled(NoahContext ctx, boolean flag) throws NoahException {
    try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }


	public void addEntityCollectionContainer(NoahContext ctx, String dbContainerName, DataContainerSpec spec) throws NoahException {
	  try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }
  public void resetCollectionSpec(NoahContext ctx, String collectionName, EntityCollectionSpec spec) throws NoahException {
    try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      throw NoahException.toNoahException(e);
    }
  }

	
	public EntityCollection createTempEntityCollection(NoahContext ctx, String collectionName, Class entityClass) throws NoahException {
		RemoteEntityCollection collection = null;
		try {
			// The server creates the collection and replies with its UID, constraints class name,
			// index names, and proxy and persistent flags.
			EntityCollectionMessage q  = EntityCollectionMessage.msgCreateTempEntityCollection(providerUID, uid, collectionName, entityClass);
			EntityCollectionMessage a  = (EntityCollectionMessage) ((ClientSessionContext) ctx).sendMessage(q);

		  // Class.forName needs the constraints class on the client's class path. A
		  // ClassNotFoundException falls to handleException, and nothing is cached.
		  Class constraintsClass = Class.forName(a.getConstraintsClassName());
      collection  = new RemoteEntityCollection(this, a.getCollectionUID(), collectionName, entityClass, constraintsClass, a.getIndexNames(), a.isProxyCollection(), a.isPersistent());


			// cache entity collection
			entityCollections.put(collectionName, collection);
  		entityCollectionUIDs.put(new Long(a.getCollectionUID()), collection);

		} catch(Exception e) {
			ctx.handleException(e);
		}
		// Returns null if any step failed and handleException returned instead of throwing.
		return collection;
	}


	public EntityCollection createEntityCollection(NoahContext ctx, EntityCollectionSpec spec) throws NoahException {
		RemoteEntityCollection collection = null;
		try {
			EntityCollectionMessage q  = EntityCollectionMessage.msgCreateEntityCollection(providerUID, uid, spec);
			EntityCollectionMessage a  = (EntityCollectionMessage) ((ClientSessionContext) ctx).sendMessage(q);

      Class constraintsClass = Class.forName(a.getConstraintsClassName());
      // The name and entity class come from the spec, not the reply; the UID, index names and
      // flags come from the server.
      collection  = new RemoteEntityCollection(this, a.getCollectionUID(), spec.getName(), spec.getEntityClass(), constraintsClass, a.getIndexNames(), a.isProxyCollection(), a.isPersistent());

			// cache entity collection
			entityCollections.put(spec.getName(), collection);
			entityCollectionUIDs.put(new Long(a.getCollectionUID()), collection);

		} catch(Exception e) {
			ctx.handleException(e);
		}
		return collection;
	}


	public EntityCollection createVolatileEntityCollection(NoahContext ctx, String collectionName, Class entityClass) throws NoahException {
		EntityCollection collection = null;
		try {
			// Volatile collections, views and unions come built in the reply's detail collection
			// and are not added to either cache, so later lookups of them go to the server.
			SpecialEntityCollectionMessage a  = SpecialEntityCollectionMessage.msgCreateVolatileEntityCollection(providerUID, uid, collectionName, entityClass);
			a  = (SpecialEntityCollectionMessage) ((ClientSessionContext) ctx).sendMessage(a);
			collection = a.getDetailCollection();
		} catch(Exception e) {
			ctx.handleException(e);
		}
		return collection;
	}

	
	public EntityCollectionView createEntityCollectionView(NoahContext ctx, String viewName, EntityCollection collection, EntityFindConstraints constraints) throws NoahException {
		EntityCollectionView view = null;
		try {
			// The local collection is sent as an EntityCollectionRef rather than as the object
			// itself.
			EntityCollectionRef collectionRef = new EntityCollectionRef(ctx, collection);
			SpecialEntityCollectionMessage a  = SpecialEntityCollectionMessage.msgCreateEntityCollectionView(providerUID, uid, viewName, collectionRef, constraints);
			a  = (SpecialEntityCollectionMessage) ((ClientSessionContext) ctx).sendMessage(a);
			// The cast requires the detail collection returned for a view request to be an
			// EntityCollectionView.
			view = (EntityCollectionView) a.getDetailCollection();
		} catch(Exception e) {
			ctx.handleException(e);
		}
		return view;
	}


	public EntityCollection createEntityCollectionUnion(NoahContext ctx, String name, EntityCollectionRef[] refs, Class entityClass) throws NoahException {
		EntityCollection collection = null;
		try {
	    SpecialEntityCollectionMessage a  = SpecialEntityCollectionMessage.msgCreateEntityCollectionUnion(providerUID, uid, name, refs, entityClass);

	    a  = (SpecialEntityCollectionMessage) ((ClientSessionContext) ctx).sendMessage(a);
	    collection = a.getDetailCollection();
		} catch(Exception e) {
			ctx.handleException(e);
		}
		return collection;
	}
	
	
	public EntityCollection getEntityCollection(NoahContext ctx, long collectionUID) throws NoahException {
		
		// Try cached entity collection
		Long uidKey = new Long(collectionUID);
		// A cache hit returns at once without contacting the server.
		EntityCollection collection = entityCollectionUIDs.get(uidKey);
		if (collection != null)
			return collection;
		
		try {
			EntityCollectionMessage q  = EntityCollectionMessage.msgGetEntityCollection(providerUID, uid, collectionUID);
			EntityCollectionMessage a  = (EntityCollectionMessage) ((ClientSessionContext) ctx).sendMessage(q);

			Class entityClass = Class.forName(a.getEntityClassName());
      Class constraintsClass = Class.forName(a.getConstraintsClassName());
			// Here the name comes from the reply, and the name cache is filled through
			// getInfoSourceName.
			collection  = new RemoteEntityCollection(this, collectionUID, a.getCollectionName(), entityClass, constraintsClass, a.getIndexNames(), a.isProxyCollection(), a.isPersistent());

			// cache entity collection
			entityCollections.put(collection.getInfoSourceName(), collection);
			entityCollectionUIDs.put(uidKey, collection);

		} catch(Exception e) {
			ctx.handleException(e);
		}
		return collection;
	}


	public EntityCollection getEntityCollection(NoahContext ctx, String entityCollectionName) throws NoahException {
		EntityCollection collection = entityCollections.get(entityCollectionName);
		if (collection != null)
			return collection;

		try {
			EntityCollectionMessage q  = EntityCollectionMessage.msgGetEntityCollection(providerUID, uid, entityCollectionName);
			EntityCollectionMessage a  = (EntityCollectionMessage) ((ClientSessionContext) ctx).sendMessage(q);

			// Long.MAX_VALUE in the reply means no collection has this name. Null is returned and
			// nothing is cached, so each retry sends another message.
			if (a.getCollectionUID() == Long.MAX_VALUE)
				return null;
			
			Class entityClass = Class.forName(a.getEntityClassName());
		  Class constraintsClass = Class.forName(a.getConstraintsClassName());
			collection = new RemoteEntityCollection(this, a.getCollectionUID(), entityCollectionName, entityClass, constraintsClass, a.getIndexNames(), a.isProxyCollection(), a.isPersistent());

			// cache entity collection
			entityCollections.put(entityCollectionName, collection);
  		entityCollectionUIDs.put(new Long(a.getCollectionUID()), collection);

		} catch(Exception e) {
			ctx.handleException(e);
		}
		return collection;
	}

	
	public String[] getEntityCollectionNames(NoahContext ctx) {
		String[] names = null;
		try {
			EntityCollectionMessage a = EntityCollectionMessage.msgGetEntityCollectionNames(providerUID, uid);
			a = (EntityCollectionMessage) ((ClientSessionContext) ctx).sendMessage(a);
			// Names are not cached, so each call asks the server. Failures are only logged, and
			// null is returned.
			names = a.getCollectionNames();
		} catch(Exception e) {
			ctx.logException(e);
		}
		return names;
	}

	
	public void setInternal(boolean isInternal) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Only the request is sent; failures are logged rather than raised, so callers get no error.
	 */
	public void updateReferringIndexes(NoahContext ctx, EntityCollectionRef ref, long newCollectionUID) {
		try {
			EntityBaseMessage a  = EntityBaseMessage.msgUpdateReferringIndexes(providerUID, uid, ref, newCollectionUID);
			((ClientSessionContext) ctx).sendMessage(a);
		} catch(Exception e) {
			ctx.logException(e);
		}	
	}
	
	public void synchronizeIndexes(NoahContext ctx) throws NoahException {
		try {
			// Unlike the other unsupported methods, this one hands the exception to
			// ctx.handleException instead of converting it.
			throw new UnsupportedOperationException();
		} catch(Exception e) {
			ctx.handleException(e);
		}	
	}
}
