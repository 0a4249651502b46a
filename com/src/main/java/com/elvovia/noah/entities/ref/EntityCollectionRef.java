package com.elvovia.noah.entities.ref;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionView;
import com.elvovia.noah.entities.find.EntityFindConstraints;

import java.io.Serializable;

/**
 * Serializable reference to an entity collection, resolved lazily through a NoahContext. It points
 * either by collection UID, by name plus view constraints, or through a field of a master entity.
 * The resolved collection is transient, so after deserialization get relinks it.
 */
public class EntityCollectionRef implements Serializable {

	private static final long serialVersionUID = 8233814443274172149L;

	// Base coordinates.
	int providerUID;
	long baseUID;

	// Collection reference in base, by UID.
	long collectionUID;

	// Collection reference in base, for collection views, by name.
	String collectionName;

	// View constraints.
	EntityFindConstraints viewConstraints;

	// Collection reference via master entity, as field value.
	EntityRef<Entity> masterEntityRef;

	// Collection name in master entity.
	String masterFieldName;

	// Entity collection to refer to (transient).
	transient EntityCollection collection;

	public EntityCollectionRef() {
		// A new reference starts null: collectionUID is Long.MAX_VALUE and no name or master
		// entity is set.
		setNull();
	}

	/**
	 * Construct new reference to given entity information source.
	 */
	public EntityCollectionRef(NoahContext instance,
			EntityCollection entityCollection) throws NoahException {
		if (entityCollection == null) {
			setNull();
		} else {
			set(instance, entityCollection);
		}
	}

	public EntityCollectionRef(int providerUID, long baseUID,
			String collectionName) throws NoahException {
		if (collectionName == null) {
			setNull();
		} else {
			set(providerUID, baseUID, collectionName);
		}
	}

	public EntityCollectionRef(int providerUID, long baseUID, long collectionUID)
			throws NoahException {
		if (collectionUID == Long.MAX_VALUE) {
			setNull();
		} else {
			set(providerUID, baseUID, collectionUID);
		}
	}

	public EntityCollectionRef(NoahContext instance,
			EntityCollection entityCollection, Entity masterEntity,
			String masterFieldName) throws NoahException {
		if (entityCollection == null) {
			setNull();
		} else {
			set(instance, entityCollection, masterEntity, masterFieldName);
		}
	}

	/**
	 * Is reference null.
	 */
	public final boolean isNull() {
		// Null only when none of the three coordinates is set, matching get.
		return (collectionUID == Long.MAX_VALUE && collectionName == null
				&& masterEntityRef == null);
	}

	/**
	 * Clear reference (make it null).
	 */
	public final void setNull() {
		providerUID = 0;
		// Long.MAX_VALUE marks an unset base or collection coordinate; providerUID uses 0.
		baseUID = Long.MAX_VALUE;
		collectionUID = Long.MAX_VALUE;
		collectionName = null;
		viewConstraints = null;
		masterEntityRef = null;
		masterFieldName = null;
		collection = null;
	}

	/**
	 * Relink reference.
	 */
	protected final void relink(NoahContext instance) throws NoahException {
		// Simply reset collection.
		collection = null;

		// A master entity takes priority over coordinates, and the collection is re-read from its
		// field.
		if (masterEntityRef != null) {
			Entity masterEntity = masterEntityRef.get(instance);
			collection = (EntityCollection) masterEntity.getFieldValue(
					instance, masterFieldName);
		} else {
			// The UID wins when both UID and name are present. The name is refreshed from the
			// resolved collection so that a view can be rebuilt under it.
			if (collectionUID != Long.MAX_VALUE) {
				EntityBase entityBase = instance.getNode().getEntitiesService().getEntityBase(
						providerUID, baseUID);
				collection = entityBase.getEntityCollection(instance, collectionUID);
				collectionName = collection.getInfoSourceName();
				// Views are not stored by their own UID. The root collection is resolved first,
				// then the saved constraints are applied on top of it.
				if (viewConstraints != null) {
					collection = entityBase.createEntityCollectionView(instance,
							collectionName, collection, viewConstraints);
				}
			} else if (collectionName != null) {
				EntityBase entityBase = instance.getNode().getEntitiesService().getEntityBase(
						providerUID, baseUID);
				collection = entityBase.getEntityCollection(instance, collectionName);
				// Back-fill the UID so both coordinates are known after the first relink.
				collectionUID = collection.getUID();
				if (viewConstraints != null) {
					collection = entityBase.createEntityCollectionView(instance,
							collectionName, collection, viewConstraints);
				}
			}
		}

		// Handle null reference.
		if (collection == null) {
			// Nothing resolved, so all coordinates are cleared and later get calls return null
			// without retrying.
			setNull();
		}
	}

	/**
	 * Set reference at given coordinates (by collection name).
	 */
	public final void set(int providerUID, long baseUID, String cname) {
		this.providerUID = providerUID;
		this.baseUID = baseUID;
		collectionUID = Long.MAX_VALUE;
		collectionName = cname;
		viewConstraints = null;
		masterEntityRef = null;
		masterFieldName = null;
		collection = null;
	}

	/**
	 * Set reference at given coordinates (by collection UID).
	 */
	public final void set(int providerUID, long baseUID, long cuid) {
		this.providerUID = providerUID;
		this.baseUID = baseUID;
		collectionUID = cuid;
		collectionName = null;
		viewConstraints = null;
		masterEntityRef = null;
		masterFieldName = null;
		collection = null;
	}

	/**
	 * Set reference to given entity collection.
	 */
	public final void set(NoahContext instance,
			EntityCollection entityCollection) throws NoahException {
		EntityBase entityBase = entityCollection.getEntityBase(instance);
		collection = entityCollection;
		// The entity base may be null here. The coordinates then fall back to 0 and
		// Long.MAX_VALUE.
		providerUID = (entityBase != null ? entityBase.getProviderUID() : 0);
		baseUID = (entityBase != null ? entityBase.getUID() : Long.MAX_VALUE);
		if (entityCollection instanceof EntityCollectionView) {
			// If this is a collection view, then save collection name and view
			// constraints.
			collectionName = entityCollection.getInfoSourceName();
			// Constraints start from the view itself. extractConstraints then appends each nested
			// view's own constraints, outermost first, and returns the first collection that is
			// not a view.
			viewConstraints = entityCollection.createConstraints(instance);
			// The parameter is reassigned so that line 194 stores the UID of the root collection,
			// not the view's.
			entityCollection = extractConstraints(instance, viewConstraints, 
					entityCollection);
		} else {
			// If this is an explicit collection(not a view), then save
			// collection UID.
			collectionName = null;
			viewConstraints = null;
		}
		collectionUID = entityCollection.getUID();
		masterEntityRef = null;
		masterFieldName = null;
	}

	/**
	 * Extract root collection and collects view constraints.
	 */
	protected EntityCollection extractConstraints(NoahContext instance,
			EntityFindConstraints constraints,
			EntityCollection entityCollection) throws NoahException {
		// Recursion ends at the first collection that is not an EntityCollectionView.
		if (entityCollection instanceof EntityCollectionView) {
			EntityFindConstraints viewConstraints = ((EntityCollectionView) entityCollection).getViewConstraints();
			if (viewConstraints != null) {
				constraints.append(viewConstraints);
			}
			return extractConstraints(instance, constraints, 
					((EntityCollectionView) entityCollection).getViewCollection(instance));
		} else {
			return entityCollection;
		}
	}

	/**
	 * Set reference to given entity collection, referenced by master
	 * entity field.
	 */
	public final void set(NoahContext instance,
			EntityCollection entityCollection, Entity masterEntity,
			String masterFieldName) throws NoahException {
		EntityBase entityBase = entityCollection.getEntityBase(instance);
		// Unlike the other set, this one needs a non-null entity base.
		providerUID = entityBase.getProviderUID();
		baseUID = entityBase.getUID();
		// collectionUID is cleared so that relink takes the master-entity path.
		collectionUID = Long.MAX_VALUE;
		masterEntityRef = new EntityRef<Entity>(instance, masterEntity);
		this.masterFieldName = masterFieldName;
		collection = entityCollection;
	}

	/**
	 * Get referenced entity collection, relinking it if needed.
	 */
	public final EntityCollection get(NoahContext instance) throws NoahException {
		// Any of the three coordinates makes the reference live. The collection is resolved on
		// first use only.
		if (collectionUID != Long.MAX_VALUE || collectionName != null
				|| masterEntityRef != null) {
			if (collection == null) {
				relink(instance);
			}
			return collection;
		} else {
			return null;
		}
	}

	/**
	 * Get base coordinate.
	 */
	public long getBaseUID() {
		return baseUID;
	}

	/**
	 * Get collection name coordinate.
	 */
	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * Get collection UID coordinate.
	 */
	public long getCollectionUID() {
		return collectionUID;
	}

	/**
	 * Get provider UID coordinate.
	 */
	public int getProviderUID() {
		return providerUID;
	}

	/**
	 * Is it same reference.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof EntityCollectionRef)) {
			return false;
		}
		EntityCollectionRef ref = (EntityCollectionRef) object;
		// Only provider, base and collection UID are compared. Names, constraints and master
		// fields are ignored, so two views over the same root collection compare equal.
		return providerUID == ref.providerUID && baseUID == ref.baseUID
				&& collectionUID == ref.getCollectionUID();
	}

	/**
	 * Hash code consistent with equals.
	 */
	public int hashCode() {
		int h = providerUID;
		h = 31 * h + (int) (baseUID ^ (baseUID >>> 32));
		h = 31 * h + (int) (collectionUID ^ (collectionUID >>> 32));
		return h;
	}
}
