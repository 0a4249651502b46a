/*
 * Holds a serializable pointer to one entity as a collection reference plus an entity UID, with
 * the loaded entity kept in a transient cache. Long.MAX_VALUE in the UID field marks a null
 * reference; setNull sets it and isNull tests for it. The set methods store the pair. get resolves
 * the pair lazily through the collection and reloads persistent entities on every call. If the
 * target can no longer be resolved, get turns this into a null reference.
 */
package com.elvovia.noah.entities.ref;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.io.Serializable;

/**
 * Provides direct access to an Entity via EntityBase's Entity UID pool.
 * <b>Note: this is Noah internal class, don't use it in application.</b>
 * 
 */

public class EntityRef<T extends Entity>  implements Serializable, Cloneable {

	private static final long serialVersionUID = 1914992595501703946L;

	EntityCollectionRef collectionRef;
	long entityUID;
	/**
	 * Transient, so a deserialized reference starts with an empty cache and get loads the entity
	 * from the collection.
	 */
	transient T entityCache;

	public EntityRef() {
		setNull();
	}
	
	public EntityRef(NoahContext context, EntityCollectionRef collectionRef, T entity)
                    throws NoahException {
        if(entity == null) {
            setNull();
        } else {
            set(context, collectionRef, entity);
        }
	}
	
	public EntityRef(NoahContext context, EntityCollectionRef collectionRef, long entityUID)
	            throws NoahException {
	    set(context, collectionRef, entityUID);
	}
	
	/**
	 * The collection reference is taken from the entity's own collection; a null entity gives a
	 * null reference.
	 */
	public EntityRef(NoahContext context, T entity) throws NoahException {
		this(context, 
                entity != null ? entity.getCollection().getCollectionRef(context) : null,
                entity);
	}
	
	public boolean isNull() {
		return entityUID == Long.MAX_VALUE;
	}
	public void setNull() {
		collectionRef = null;
		entityUID = Long.MAX_VALUE;
		entityCache = null;
	}
	
    /**
     * Requires a non-null collectionRef and entity; the constructor and the two-argument set
     * screen out a null entity before calling here.
     */
    public void set(NoahContext context, EntityCollectionRef collectionRef, T entity) throws NoahException {
        EntityCollection collection = collectionRef.get(context);
        // A persistent entity seen through a proxy collection is replaced by the actual entity,
        // and the actual entity's collection reference is stored instead, so the reference points
        // past the proxy.
        if(collection.isProxyCollection() && entity.isPersistent()) {
            entity = (T) collection.getActualEntity(context, entity.getUID());
            collectionRef = entity.getCollection().getCollectionRef(context);
        }
        this.collectionRef = collectionRef;
        this.entityUID = entity.getUID();
        entityCache = entity;
    }
    
    /**
     * Stores the pair without checking the collection or loading the entity; the first get does
     * the lookup.
     */
    public void set(NoahContext context, EntityCollectionRef collectionRef, long entityUID)
                    throws NoahException {
        this.collectionRef = collectionRef;
        this.entityUID = entityUID;
        entityCache = null;
    }
    
	public void set(NoahContext context, T entity) throws NoahException {
		// An entity with no collection has no reference to derive, so it is treated like null.
		if (entity == null || entity.getCollection() == null) {
			setNull();
			return;
		}
		set(context, entity.getCollection().getCollectionRef(context), entity);
	}
	
	public T get(NoahContext context) throws NoahException {
	    // release cached transient entity:
	    if(entityCache != null && entityCache.isPersistent()) {
	        // only a non-persistent cached entity is reused; persistent ones are reloaded
	        entityCache = null;
	    }
	    if(entityCache == null) {
	        // A null reference returns here before collectionRef, which setNull left null, is
	        // used.
	        if(entityUID == Long.MAX_VALUE) {
	            return null;
	        }
    		EntityCollection collection = collectionRef.get(context);
    		// A collection that no longer resolves turns this into a null reference, so the method
    		// returns null.
    		if (collection == null) {
    			setNull();
    		} else {
        		try {
        			entityCache = (T) collection.getEntity(context, entityUID);
        		} catch(Exception e) {
        		    boolean invalidRef = false;
        		    // Only these two codes mark the target as gone, and their message is cleared
        		    // from the context so the missing target is not reported.
        		    String exceptionCode = NoahException.noahExceptionCode(e);
        		    if(exceptionCode != null &&
        		            (exceptionCode.equals("OPA0031") ||
        		            exceptionCode.equals("JDB0001"))) {
        		        invalidRef = true;
        		        context.clearMessage(exceptionCode);
        		    }
        		    // For any other failure the collection is asked whether the UID is still
        		    // valid. If it is not, the reference is nulled; if it is, the exception goes
        		    // to the context's handler.
        		    if(!invalidRef && !collection.isValidUID(context, entityUID)) {
        		        invalidRef = true;
        		    }
        		    if(invalidRef) {
        		        setNull();
        		    } else {
        		        context.handleException(e);
        		    }
        		}
    		}
	    }
		// Null after setNull; otherwise the loaded entity, which is cached but dropped on the next
		// call if it is persistent.
		return entityCache;
	}
	
	public EntityCollection getCollection(NoahContext context) throws NoahException {
		return collectionRef != null ? collectionRef.get(context) : null;
	}
	
	public long getEntityUID() { 
		return entityUID;
	}
	public long getBaseUID() { 
		return collectionRef != null ? collectionRef.getBaseUID() : Long.MAX_VALUE;
	}
	public long getCollectionUID() {
		return collectionRef != null ? collectionRef.getCollectionUID() : Long.MAX_VALUE;
	}

    /**
     * Compares only the collection references; the context is not used.
     */
    public boolean sharesCollectionOriginWith(NoahContext context, EntityRef<Entity> other)
                    throws NoahException {
        return collectionRef.equals(other.collectionRef);
    }

    public boolean sharesCollectionOriginWith(NoahContext context, EntityCollectionRef other)
                    throws NoahException {
        return collectionRef.equals(other);
    }

    public boolean sameOriginWith(NoahContext context, EntityRef<Entity> other)
            throws NoahException {
        return collectionRef.equals(other.collectionRef) && entityUID == other.entityUID;
    }

    /**
	 * Entity UID is unique only within collection.
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object pojo) {
		if(!(pojo instanceof EntityRef<?>)) {
			return false;
		}
		EntityRef other = (EntityRef) pojo;
		// Two null references are equal, since both carry a null collectionRef and Long.MAX_VALUE.
		return (collectionRef != null ? collectionRef.equals(other.collectionRef) : other.collectionRef == null)
		        && entityUID == other.entityUID;
	}
	
	/**
	 * Uses only the UID, which stays consistent with equals because equal references always have
	 * the same UID.
	 */
	public int hashCode() {
		return (int) (entityUID ^ (entityUID >>> 32));
	}
	
	@SuppressWarnings("unchecked cast")
    public EntityRef<T> clone() {		
	    try {
	        return (EntityRef<T>) super.clone();
	    } catch(Exception e) {
	        throw new InternalError("EntityRef.clone()");
	    }
	}
}
