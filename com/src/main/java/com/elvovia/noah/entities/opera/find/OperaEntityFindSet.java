package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.NoahEntityFindSet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Window over a UID result list, addressed by 1-based indexes into the master list, with a bounded
 * cache of loaded entities.
 */
public class OperaEntityFindSet implements NoahEntityFindSet
{
    private static final long serialVersionUID = 7070703094901332379L;

    /**
     * Not serialized, so bind must be called after deserialization before entities can be loaded.
     */
    protected transient EntityCollection collection;
    protected UIDVector uids;
    protected int totalSize;
    protected int start;
    protected int size;
    protected int cacheSize;
    protected EntitiesCache entitiesCache;
    protected int lastCachedIndex;

    /**
     * Create and populates an OperaEntityFindSet object.
     */
    public OperaEntityFindSet(NoahContext ctx, EntityCollection collection, 
                                 UIDVector uids, int start, int size, int cacheSize)
        throws NoahException
    {
        this(ctx, collection, uids, start, size, cacheSize, -1);
    }    
    
    /**
     * Create and populates an OperaEntityFindSet object with the given total size.
     */
    public OperaEntityFindSet(NoahContext ctx, EntityCollection collection, 
                                 UIDVector uids, int start, int size, int cacheSize, int totalSize)
        throws NoahException
    {
        this.collection = collection;
        this.start = start;
        int count = uids.size();

        // -1 means the window takes every found UID.
        if (size == -1) {
            // default set size is equal to the number of found entities
            size = count;
        }

        // A positive totalSize given by the caller wins. Otherwise it is the UID count, or 0 when
        // start lies past the end.
        if (totalSize > 0) {
            this.totalSize = totalSize;
        } else {
            this.totalSize = ((start > count) ? 0 : count);
        }
        
        // A size of 0 means the whole total. Otherwise size is capped at the UIDs left from start.
        // For example, count 100, start 91 and size 20 give min(20, 10) = 10.
        this.size = (this.totalSize > 0)
            ? (((size == 0) ? this.totalSize : Math.min(size, ((count-start) + 1)))) 
            : 0;
        // With start 91 and size 10 the arguments are 90 and 99, the first and last zero-based
        // positions of the window.
        this.uids = (count > 0) 
             ? uids.subVector((start-1), ((start-1)+this.size-1))
             : uids;

        // initialize the cache
        this.cacheSize = cacheSize;
        this.entitiesCache = null;
        // start - 1 marks that nothing is cached yet, so loadCache fetches the first chunk.
        this.lastCachedIndex = start - 1;
        loadCache(ctx);
    }

    /**
     * Cached entities still point at the old collection, so each one is rebound to the new
     * collection.
     */
    public void bind(NoahContext ctx, EntityCollection collection)
    {
        this.collection = collection;
        
        // rebind all cached entities to the new collection.
        if (entitiesCache != null) {
            EntityInvoker invoker = new EntityInvoker();
            
            for (Iterator<Entity> entities = entitiesCache.values().iterator(); entities.hasNext(); ) {
                Entity entity = entities.next();
                invoker.rebindEntity(entity, collection);
            }
        }
    }

    /**
     * Get the collection bound to the enumeration.
     *
     * @return EntityCollection
     */
    public EntityCollection getEntityCollection()
    {
        return collection;
    }
    
    /**
     * Returns the start of the set within the master list of entity ids.
     *
     * @return int
     */
    public final int getStart()
    {
        return start;
    }
    
    /**
     * Returns the size of the set.
     *
     * @return int
     */
    public final int getSize()
    {
        return size;
    }

    /**
     * Returns the total size of the master list of entity ids, of
     * which this set is part of.
     *
     * @return int
     */
    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Returns the cache size of the set.
     *
     * @return int
     */
    public final int getCacheSize()
    {
        return cacheSize;
    }
    
    // loads the cache with entities from the set
    protected final void loadCache(NoahContext ctx)
        throws NoahException
    {
        if (size == 0) {
            return;
        }
        
        // Loads the next chunk after the last cached index, at most cacheSize entities and never
        // past the window end. With start 1, size 25 and cacheSize 10, the chunks are 1..10,
        // 11..20 and 21..25.
        int minIndex = lastCachedIndex + 1;
        int maxIndex = Math.min(minIndex + cacheSize - 1, start + size - 1);
        int len = maxIndex - minIndex + 1;
        if (len > 0) {
            getEntities(ctx, minIndex, len);
            lastCachedIndex = maxIndex;
        }
    }
    
    // the actual method called to load entities from the set.
    // caches all entities loaded in the entitiesCache property.
    // called only by loadCache()
    protected final Entity[] getEntities(NoahContext ctx, int index, int len)
        throws NoahException
    {
        long[] uids = new long[len];
        for (int l=0 ; l < len ; l++) {
            uids[l] = getUIDAt(ctx, index++);
        }

        if (entitiesCache == null) {
            entitiesCache = new EntitiesCache(cacheSize);
        }

        // Assumes the collection returns entities in the same order as the uids array, because
        // they are cached by position.
        Entity[] entities = collection.getEntities(ctx, uids);
        for (int l=0 ; l < len ; l++) {
            Long uid = new Long(uids[l]);

            // put the entity in the cache
            entitiesCache.put(uid, entities[l]);
        }

        return entities;
    }

    /**
     * Gets the Entity at the given (1-based) index of the set
     */
    public final Entity getEntityAt(NoahContext ctx, int index)
        throws NoahException
    {
        long uid = getUIDAt(ctx, index);

        if (entitiesCache == null) {
            entitiesCache = new EntitiesCache(cacheSize);
        }

        // A chunk load continues from lastCachedIndex + 1, so it may not reach an index far ahead.
        // Such an entity, or one evicted from the cache, is then fetched singly below.
        if (index > lastCachedIndex) {
            loadCache(ctx);
        }

        Long uidLong = new Long(uid);
        Entity entity = entitiesCache.get(uidLong);
        if (entity == null) {
            // silently load the single entity
            entity = collection.getEntity(ctx, uid);

            // put the entity in the cache
            entitiesCache.put(uidLong, entity);
            // The next chunk load starts after this index.
            lastCachedIndex = index;
        }

        return entity;
    }

    /**
     * Gets the uid of the entity at the given (1-based)
     * index of the set
     */
    public long getUIDAt(NoahContext ctx, int index)
        throws NoahException
    {
        if (totalSize == 0) {
            ctx.handleException("OPA0029", new String[] {collection.getTitle()});
        }
        
        if (index < start || index > (start+size-1)) {
            ctx.handleException("OPA0026", new String[] {String.valueOf(index), collection.getTitle()});
        }
        
        if (uids == null) {
            ctx.handleException("OPA0028", new String[] {collection.getTitle()});
        }
        
        // Converts the master-list index to a window position. For example, index 95 with start 91
        // gives 4.
        return uids.get(index-1-(start-1));
    }

    /**
     * Get the uid vector of the set
     *
     * @return UIDVector
     */
    public UIDVector getUIDs(NoahContext ctx)
        throws NoahException    
    {
        if (uids == null) {
            ctx.handleException("OPA0028", new String[] {collection.getTitle()});
        }
        
        return uids;
    }

    // returns the count of entities in the interval to fetch
    public int getIntervalCount()
    {
        return size;
    }

    // returns the start index of the interval to fetch
    public int getIntervalStart() {
        return start;
    }

    /**
     * Insertion-ordered map limited to cacheSize entries. After each put, the oldest inserted
     * entry is dropped once the size exceeds the limit. With cacheSize 0 nothing stays cached.
     */
    protected static class EntitiesCache extends LinkedHashMap<Long, Entity>
    {
        private static final long serialVersionUID = 7296516692617383424L;
        
        int cacheSize;
        
        public EntitiesCache(int cacheSize)
        {
            super(cacheSize);
            this.cacheSize = cacheSize;
        }
        
        protected boolean removeEldestEntry(Map.Entry eldest)
        {
            return size() > cacheSize;
        }
    };
}
