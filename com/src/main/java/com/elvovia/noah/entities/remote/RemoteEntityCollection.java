/*
 * A client-side entity collection that sends nearly every query and change to a remote provider as
 * a message. Each remote call builds an EntityCollectionMessage, FindEntitiesMessage or
 * EntityMessage. The message is addressed by the provider UID, the entity base UID from the
 * context and this collection's UID. It is sent through the context as a ClientSessionContext, and
 * the result is read from the reply object. Find sets from a reply are bound to this collection,
 * and returned entities are rebound to it, before the caller gets them. Index specs, the
 * constraints class and the persistence and proxy flags are held locally. The context's read cache
 * serves getEntity, and every put, update and remove clears that cache first.
 */
package com.elvovia.noah.entities.remote;

import com.elvovia.noah.client.ClientSessionContext;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.NodeContext;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.EntityCollectionUpdateAgent;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.NoahEntityCollection;
import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.find.ValuesTable;
import com.elvovia.noah.entities.ref.ReferentialConstraint;
import com.elvovia.noah.entities.remote.find.FindEntitiesMessage;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;

public class RemoteEntityCollection extends NoahEntityCollection {

	private static final long serialVersionUID = 3316484486864011515L;

	/**
	 * Taken from the base at construction. It is the first address part of every message this
	 * class sends and of every read cache key it uses.
	 */
	int providerUID;
	/**
	 * Returned as is by getConstraintsClass, with no round trip to the provider.
	 */
	Class constraintsClass;
	/**
	 * Fixed at construction. getIndexes and hasIndexOn read only this array, and the
	 * createEntityIndex methods never add to it.
	 */
	EntityCollectionIndexSpec[] indexSpecs;

	/**
	 * One invoker per collection, used to rebind entities that arrive in replies to this
	 * collection.
	 */
	EntityInvoker entityInvoker;

	/**
	 * Reported by isProxyCollection and isPersistent straight from these fields, without asking
	 * the provider.
	 */
	boolean isProxyCollection;
	boolean isPersistent;

	/**
	 * The base supplies the provider UID. The id, name and entity class go to the superclass.
	 */
	protected RemoteEntityCollection(RemoteEntityBase base,
			long id, String name, Class entityClass,
			Class constraintsClass,
			EntityCollectionIndexSpec[] indexSpecs,
			boolean isProxyCollection, boolean isPersistent) {
		super(base, id, name, entityClass);

		this.providerUID = base.getProviderUID();
		this.constraintsClass = constraintsClass;
		this.indexSpecs = indexSpecs;

		entityInvoker = new EntityInvoker();

		this.isProxyCollection = isProxyCollection;
		this.isPersistent = isPersistent;
	}

	public EntityCollectionSpec getSpec(NoahContext context)
			throws NoahException {
		// When the context yields no entity base, the method returns null and sends nothing;
		// otherwise the spec comes from a round trip each call.
		EntityBase base = getEntityBase(context);
		if (base != null) {
			EntityCollectionMessage msg = EntityCollectionMessage
					.msgGetCollectionSpec(providerUID, base.getUID(), getUID());
			// The context must be a ClientSessionContext, or the cast throws ClassCastException.
			// The reply object replaces the request in msg.
			msg = (EntityCollectionMessage) ((ClientSessionContext) context)
					.sendMessage(msg);
			return msg.getSpec();
		}
		return null;
	}

	public TextSearchSpec getTextSearchSpec(NoahContext context, String fieldName)
			throws NoahException {
		// Unsupported here. The exception goes to context.handleException, and if that returns
		// normally the caller gets null.
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			context.handleException(e);
			return null;
		}
	}

	public void createEntityIndex(NoahContext context, String fieldName,
			TextSearchSpec indexSpec) throws NoahException {
		// Always fails: the UnsupportedOperationException is wrapped by
		// NoahException.toNoahException and thrown to the caller.
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			throw NoahException.toNoahException(e);
		}
	}

	public void createEntityIndex(NoahContext context, String fieldName,
			boolean unique) throws NoahException {
		// Fails the same way as the text index overload, with a NoahException.
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			throw NoahException.toNoahException(e);
		}
	}

	public void createEntityIndex(NoahContext context, String[] fieldNames,
			boolean unique) throws NoahException {
		// Fails the same way for compound indexes.
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			throw NoahException.toNoahException(e);
		}
	}

	/**
	 * Returns the array held by this collection, not a copy, so changes the caller makes to it
	 * show here too. The context is not used.
	 */
	public final EntityCollectionIndexSpec[] getIndexes(NoahContext context)
			throws NoahException {
		return indexSpecs;
	}

	public boolean hasIndexOn(NoahContext context, String fieldName)
			throws NoahException {
		int indexCount = indexSpecs.length;
		for (int i = 0; i < indexCount; i++) {
			String[] indexFieldNames = indexSpecs[i].getFieldNames();
			// Only single-field indexes count. An index on {"name", "age"} has length 2 and does
			// not match "name", so the result is false even though that field leads a compound
			// index.
			if (indexFieldNames.length == 1
					&& indexFieldNames[0].equals(fieldName))
				return true;
		}
		return false;
	}
	
	public Object[] findValuesHole(NoahContext context, String fieldName,
			Object value, int holeType) throws NoahException {
		EntityBase base = getEntityBase(context);
		if (base != null) {
			// Field, value and hole type go to the provider unchanged, and the reply's bounds
			// array is returned. With no entity base the result is null and nothing is sent.
			EntityCollectionMessage msg = EntityCollectionMessage
					.msgFindValuesHole(providerUID, base.getUID(), getUID(), fieldName,
							value, holeType);
			msg = (EntityCollectionMessage) ((ClientSessionContext) context)
					.sendMessage(msg);
			return msg.getValuesHoleBounds();
		}
		return null;
	}

	public boolean isPersistent(NoahContext context) throws NoahException {
		return isPersistent;
	}

	public void addReferentialConstraint(NoahContext context,
			ReferentialConstraint refConstraint) throws NoahException {
		// Unsupported. The exception goes to context.handleException, and the method returns
		// normally if that does.
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	public ReferentialConstraint[] getReferentialConstraints(
			NoahContext context) throws NoahException {
		EntityBase base = getEntityBase(context);
		if (base != null) {
			// Read from the provider on each call; no local copy is kept.
			EntityCollectionMessage msg = EntityCollectionMessage
					.msgGetRefConstraints(providerUID, base.getUID(), getUID());
			msg = (EntityCollectionMessage) ((ClientSessionContext) context)
					.sendMessage(msg);
			return msg.getRefConstraints();
		}
		return null;
	}

	public EntityFindSet getEntities(NoahContext context, int queryHints)
			throws NoahException {
		int providerUID = this.providerUID;
		// From here on, getUID is called on the base directly, so the context must yield an entity
		// base or the call throws NullPointerException.
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		FindEntitiesMessage msg = FindEntitiesMessage.msgGetEntities(
				providerUID, baseUID, collectionUID, queryHints);
		msg = (FindEntitiesMessage) ((ClientSessionContext) context)
				.sendMessage(msg);
		EntityFindSet entitySet = msg.getEntities();
		// The set from the reply is bound to the context and this collection before it is
		// returned, as is every find set in this class.
		entitySet.bind(context, this);
		return entitySet;
	}

	public EntityFindSet getEntities(NoahContext context, int pageSize,
			int pageOffset, int pageIndex, boolean useCache)
			throws NoahException {
		int providerUID = this.providerUID;
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		// This is the paged variant: page size, offset, index and the cache flag reach the
		// provider unchanged.
		FindEntitiesMessage msg = FindEntitiesMessage.msgGetEntities(
				providerUID, baseUID, collectionUID, pageSize, pageOffset,
				pageIndex, useCache);
		msg = (FindEntitiesMessage) ((ClientSessionContext) context)
				.sendMessage(msg);
		EntityFindSet set = msg.getEntities();
		set.bind(context, this);
		return set;
	}

	public Entity[] getEntities(NoahContext context, long[] uids)
			throws NoahException {
		int providerUID = this.providerUID;
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		FindEntitiesMessage msg = FindEntitiesMessage.msgGetEntities(
				providerUID, baseUID, collectionUID, uids);
		msg = (FindEntitiesMessage) ((ClientSessionContext) context)
				.sendMessage(msg);
		Entity[] entityTable = msg.getEntityTable();
		int entityCount = entityTable.length;
		// Each entity in the reply table is rebound to this collection in turn. An empty table
		// skips the loop and comes back empty.
		for (int e = 0; e < entityCount; e++)
			entityInvoker.rebindEntity(entityTable[e], this);
		return entityTable;
	}

	public ValuesTable getValues(NoahContext context, String[] fieldNames,
			EntityCollectionSorting sortingSpec, long[] uids)
			throws NoahException {
		int providerUID = this.providerUID;
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		FindEntitiesMessage msg = FindEntitiesMessage.msgGetValues(providerUID,
				baseUID, collectionUID, fieldNames, sortingSpec, uids);
		msg = (FindEntitiesMessage) ((ClientSessionContext) context)
				.sendMessage(msg);
		// Returned as the reply holds it; unlike the find sets, this table is not bound.
		return msg.getValuesTable();
	}

	public ValuesFindSet getValues(NoahContext context, String[] fieldNames,
			int pageSize, int pageOffset, int pageIndex, boolean useCache)
			throws NoahException {
		int providerUID = this.providerUID;
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		FindEntitiesMessage msg = FindEntitiesMessage.msgGetValues(providerUID,
				baseUID, collectionUID, fieldNames, pageSize, pageOffset, pageIndex,
				useCache);
		msg = (FindEntitiesMessage) ((ClientSessionContext) context)
				.sendMessage(msg);
		// Paged values set, bound like the entity sets.
		ValuesFindSet set = msg.getValues();
		set.bind(context, this);
		return set;
	}

	public Class getConstraintsClass(NoahContext context) throws NoahException {
		return constraintsClass;
	}

	/**
	 * Synchronized on this collection, so two threads running this overload on one collection send
	 * their messages one at a time. The other find methods in this class are not synchronized.
	 */
	public synchronized EntityFindSet findEntities(NoahContext context,
			EntityFindConstraints constraints, int queryHints)
			throws NoahException {
		int providerUID = this.providerUID;
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		FindEntitiesMessage msg = FindEntitiesMessage.msgFindEntities(
				providerUID, baseUID, collectionUID, constraints, queryHints);
		msg = (FindEntitiesMessage) ((ClientSessionContext) context)
				.sendMessage(msg);
		EntityFindSet set = msg.getEntities();
		set.bind(context, this);
		return set;
	}

	public EntityFindSet findEntities(NoahContext context,
			EntityFindConstraints constraints, int pageSize, int pageOffset,
			int pageIndex, boolean useCache) throws NoahException {
		int providerUID = this.providerUID;
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		FindEntitiesMessage msg = FindEntitiesMessage.msgFindEntities(
				providerUID, baseUID, collectionUID, constraints, pageSize,
				pageOffset, pageIndex, useCache);
		msg = (FindEntitiesMessage) ((ClientSessionContext) context)
				.sendMessage(msg);
		EntityFindSet set = msg.getEntities();
		set.bind(context, this);
		return set;
	}

	public ValuesFindSet findValues(NoahContext context, String[] fieldNames,
			EntityFindConstraints constraints, int queryHints)
			throws NoahException {
		int providerUID = this.providerUID;
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		// Only the listed field names are requested for the entities matching the constraints.
		FindEntitiesMessage msg = FindEntitiesMessage.msgFindValues(
				providerUID, baseUID, collectionUID, fieldNames, constraints,
				queryHints);
		msg = (FindEntitiesMessage) ((ClientSessionContext) context)
				.sendMessage(msg);
		ValuesFindSet set = msg.getValues();
		set.bind(context, this);
		return set;
	}

	public ValuesFindSet findValues(NoahContext context, String[] fieldNames,
			EntityFindConstraints constraints, int pageSize, int pageOffset,
			int pageIndex, boolean useCache) throws NoahException {
		int providerUID = this.providerUID;
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		FindEntitiesMessage msg = FindEntitiesMessage.msgFindValues(
				providerUID, baseUID, collectionUID, fieldNames, constraints,
				pageSize, pageOffset, pageIndex, useCache);
		msg = (FindEntitiesMessage) ((ClientSessionContext) context)
				.sendMessage(msg);
		ValuesFindSet set = msg.getValues();
		set.bind(context, this);
		return set;
	}

	public int getSize(NoahContext context) throws NoahException {
		int size = 0;
		// Any exception is converted by NoahException.toNoahException, including a failed cast or
		// a missing entity base, so callers see only NoahException.
		try {
			int providerUID = this.providerUID;
			long baseUID = getEntityBase(context).getUID();
			long collectionUID = getUID();

			FindEntitiesMessage msg = FindEntitiesMessage.msgGetSize(
					providerUID, baseUID, collectionUID);
			msg = (FindEntitiesMessage) ((ClientSessionContext) context)
					.sendMessage(msg);
			size = msg.getTotalSize();
		} catch (Exception e) {
			throw NoahException.toNoahException(e);
		}
		return size;
	}

	public boolean isValidUID(NoahContext context, long uid)
			throws NoahException {
		int providerUID = this.providerUID;
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		// Validity is decided by the provider; neither the index specs nor the read cache is
		// consulted.
		EntityMessage msg = EntityMessage.msgIsValidUID(providerUID, baseUID,
				collectionUID, uid);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
		return msg.isValidUID();
	}

	public boolean isProxyCollection() {
		return isProxyCollection;
	}

	public Entity getActualEntity(NoahContext context, long uid)
			throws NoahException {
		int providerUID = this.providerUID;
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();

		// Bypasses the read cache: nothing is looked up or stored. A null entity is returned as
		// is, without rebinding.
		EntityMessage msg = EntityMessage.msgGetActualEntity(providerUID,
				baseUID, collectionUID, uid);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
		Entity entity = msg.getEntity();
		if (entity != null)
			entityInvoker.rebindEntity(entity, this);
		return entity;
	}

	/**
	 * The read cache is consulted whatever useCache says; useCache only travels to the provider in
	 * the message.
	 */
	public Entity getEntity(NoahContext context, long uid, boolean useCache)
			throws NoahException {
		// read cache lookup
		long baseUID = getEntityBase(context).getUID();
		long collectionUID = getUID();
		Entity entity;
		// This lookup uses the providerUID field, because the local copy is declared further down;
		// both hold the same value.
		entity = ((NodeContext) context).getReadCache(providerUID,
				baseUID, collectionUID, uid);
		if (entity != null) {
			// A cached entry counts only if its own UID equals the requested uid. Otherwise, or on
			// a miss, the call goes to the provider.
			if (entity.getUID() == uid)
				return entity;
		}

		// from server
		int providerUID = this.providerUID;
		EntityMessage msg = EntityMessage.msgGetEntity(providerUID,
				getEntityBase(context).getUID(), getUID(), uid, useCache);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
		entity = msg.getEntity();
		// The entity from the reply is rebound when it is not null, and is then passed to
		// putReadCache either way, null included.
		if (entity != null)
			entityInvoker.rebindEntity(entity, this);

		// read cache add
		((NodeContext) context).putReadCache(providerUID, baseUID,
				collectionUID, entity);

		return entity;
	}

	/**
	 * Clears the context's whole read cache, not just this entity, then sends with validation on
	 * and flags 0. The returned UID is read from the entity in the reply, not from the argument.
	 */
	public long putEntity(NoahContext context, Entity entity)
			throws NoahException {
		((NodeContext) context).clearReadCache();

		EntityMessage msg = EntityMessage.msgPutEntity(providerUID,
				getEntityBase(context).getUID(), getUID(), entity, true, 0);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
		return msg.getEntity().getUID();
	}

	/**
	 * Same as the two-argument form, but the caller's validate flag and flags are passed through.
	 */
	public long putEntity(NoahContext context, Entity entity,
			boolean validate, int flags) throws NoahException {
		((NodeContext) context).clearReadCache();

		EntityMessage msg = EntityMessage.msgPutEntity(providerUID,
				getEntityBase(context).getUID(), getUID(), entity,
				validate, flags);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
		return msg.getEntity().getUID();
	}

	public void updateEntities(NoahContext context,
			EntityFindConstraints constraints,
			EntityCollectionUpdateAgent updateAgent) throws NoahException {
		((NodeContext) context).clearReadCache();

		// The update agent travels in the message together with the constraints, and nothing in
		// the reply is read.
		EntityMessage msg = EntityMessage.msgUpdateEntities(providerUID,
				getEntityBase(context).getUID(), getUID(), constraints,
				updateAgent);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
	}

	public void removeEntity(NoahContext context, long uid)
			throws NoahException {
		((NodeContext) context).clearReadCache();

		// Removes by UID with validate and pingRemote set to true and forceIfSaved set to false.
		// Apart from validate, these are the defaults the three-argument overload supplies.
		EntityMessage msg = EntityMessage.msgRemoveEntity(providerUID,
				getEntityBase(context).getUID(), getUID(), uid, true, true, false);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
	}

	public void removeEntity(NoahContext context, Entity entity)
			throws NoahException {
		((NodeContext) context).clearReadCache();

		// Removes by entity object, with validation on.
		EntityMessage msg = EntityMessage.msgRemoveEntity(providerUID,
				getEntityBase(context).getUID(), getUID(), entity, true);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
	}

	public void removeEntity(NoahContext context, long uid,
			boolean validate) throws NoahException {
		// Delegates with pingRemote true and forceIfSaved false. The target clears the read cache.
		removeEntity(context, uid, validate, true, false);
	}

	public void removeEntity(NoahContext context, long uid,
			boolean validate, boolean pingRemote,
			boolean forceIfSaved) throws NoahException {
		((NodeContext) context).clearReadCache();

		EntityMessage msg = EntityMessage.msgRemoveEntity(providerUID,
				getEntityBase(context).getUID(), getUID(), uid,
				validate, pingRemote, forceIfSaved);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
	}

	public void removeEntity(NoahContext context, Entity entity,
			boolean validate) throws NoahException {
		((NodeContext) context).clearReadCache();

		EntityMessage msg = EntityMessage.msgRemoveEntity(providerUID,
				getEntityBase(context).getUID(), getUID(), entity, validate);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
	}

	public void removeEntities(NoahContext context,
			EntityFindConstraints constraints) throws NoahException {
		((NodeContext) context).clearReadCache();

		// Sends only the constraints, without the validate, checkRelations and forceIfSaved flags
		// that the other overload passes.
		EntityMessage msg = EntityMessage.msgRemoveEntities(providerUID,
				getEntityBase(context).getUID(), getUID(), constraints);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
	}

	public void removeEntities(NoahContext context,
			EntityFindConstraints constraints, boolean validate,
			boolean checkRelations, boolean forceIfSaved)
			throws NoahException {
		((NodeContext) context).clearReadCache();

		EntityMessage msg = EntityMessage.msgRemoveEntities(providerUID,
				getEntityBase(context).getUID(), getUID(), constraints,
				validate, checkRelations, forceIfSaved);
		msg = (EntityMessage) ((ClientSessionContext) context).sendMessage(msg);
	}

	/**
	 * Cloning is refused outright, so a collection cannot be copied through clone.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
