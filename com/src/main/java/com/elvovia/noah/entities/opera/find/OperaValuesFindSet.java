package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.NoahEntityFindSet;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.find.ValuesTable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An implementation of a values find set for opera. The find set is backed by
 * an NoahEntityFindSet. Caching is supported. Data can be fetched after
 * initialization of the find set or allow for later fetch when required.
 *
 */
public class OperaValuesFindSet implements ValuesFindSet {

    private static final long serialVersionUID = -4346179993442896154L;

    /**
     * The entity collection.
     */
    protected transient EntityCollection collection;

    /**
     * The UIDs.
     */
    protected UIDVector uids;

    /**
     * The field names.
     */
    protected String[] fieldNames;

    /**
     * The total size of the find set.
     */
    protected int totalSize;

    /**
     * The start position. Note that the find set is 1 based.
     */
    int start;

    /**
     * The size of the find set.
     */
    protected int size;

    /**
     * The cache size.
     */
    protected int cacheSize;

    /**
     * The last cached index. Note again that the find set is 1 based.
     */
    int lastCachedIndex;

    /**
     * The cache of values indexes by UID.
     */
    protected ValuesCache valuesCache;

    /**
     * Constructs an OperaValuesFindSet using the supplied arguments with the
     * cache loaded immediately according to the cache size.
     *
     * @param context the NoahContext under which this url is processed.
     * @param basis the basing entity find set.
     * @param fieldNames the field names.
     * @exception NoahException occurs on error.
     */
    public OperaValuesFindSet(NoahContext context, NoahEntityFindSet basis, String[] fieldNames)
        throws NoahException {
        this(context, basis, fieldNames, true);
    }

    /**
     * Constructs an OperaValuesFindSet using the supplied arguments with an
     * option to have the cache loaded immediately according to the cache size.
     *
     * @param context the NoahContext under which this url is processed.
     * @param basis the basing entity find set.
     * @param fieldNames the field names.
     * @param loadCache indicates if the cache is to be loaded.
     * @exception NoahException occurs on error.
     */
    protected OperaValuesFindSet(NoahContext context, NoahEntityFindSet basis, String[] fieldNames,
        boolean loadCache) throws NoahException {
        // Cache the basis entity find set values
        collection = basis.getEntityCollection();
        // The basis must be an OperaEntityFindSet; any other NoahEntityFindSet makes this cast
        // throw ClassCastException.
        uids = ((OperaEntityFindSet)basis).getUIDs(context);
        this.fieldNames = fieldNames;
        totalSize = basis.getTotalSize();
        start = basis.getStart();
        size = basis.getSize();
        cacheSize = basis.getCacheSize();

        // start - 1 marks that nothing is cached yet, so the first loadCache begins at start. With
        // start 1 this is 0.
        lastCachedIndex = start - 1;

        if (loadCache) {
            // Preload the cache
            loadCache(context);
        }
    }

    /**
     * Constructs an OperaValuesFindSet using the supplied arguments with an
     * option to have the cache loaded immediately according to the cache size.
     *
     * @param context the NoahContext under which this url is processed.
     * @param collection the entity collection.
     * @param uids the UID vector.
     * @param start the start position.
     * @param size the size of the find set.
     * @param cacheSize the cache size.
     * @param ttlSize the total size of the find set.
     * @param fieldNames the field names.
     * @param loadCache indicates if the cache is to be loaded.
     * @exception NoahException occurs on error.
     */
    public OperaValuesFindSet(NoahContext context, EntityCollection collection, UIDVector uids,
        int start, int size, int cacheSize, int ttlSize, String[] fieldNames, boolean loadCache)
        throws NoahException {
        // Cache the entity collection find set values
        this.collection = collection;
        this.start = start;

        int uidsSize = uids.size();

        // A size of -1 asks for every UID in the vector.
        if (size == -1) {
            size = uidsSize;
        }
        // A positive ttlSize is taken as given. Otherwise the total is the vector size, or 0 when
        // start lies past the end: 50 UIDs with start 11 give 50, and with start 60 give 0.
        totalSize = (ttlSize > 0) ? ttlSize : ((start > uidsSize) ? 0 : uidsSize);
        // A size of 0 takes the total size; either size is then cut to the UIDs left from start.
        // With 50 UIDs and start 11, size 20 stays 20 and size 100 becomes 40. An empty total
        // forces 0.
        this.size = (totalSize > 0) ? Math.min((size == 0) ? totalSize : size,
                                               uidsSize - start + 1) : 0;
        // Keeps only the window, turning the 1-based start into 0-based inclusive bounds: start 11
        // and size 20 copy elements 10 to 29. A size of 0 yields an empty vector.
        this.uids = (uidsSize > 0) ? uids.subVector(start - 1, start - 1 + this.size - 1) : uids;
        this.fieldNames = fieldNames;
        this.cacheSize = cacheSize;

        lastCachedIndex = start - 1;

        if (loadCache) {
            // Preload the cache
            loadCache(context);
        }
    }

    /**
     * Binds the collection/url with the find set
     *
     * @param context the NoahContext under which this url is processed.
     * @param collection the newly bound collection.
     */
    public void bind(NoahContext context, EntityCollection collection) {
        this.collection = collection;
    }

    /**
     * Returns the start position of this find set.
     *
     * @return the start position in the find set.
     */
    public final int getStart() {
        return start;
    }

    /**
     * Returns the size of this find set.
     *
     * @return the size specified in this find set.
     */
    public final int getSize() {
        return size;
    }

    /**
     * Returns the total size of this find set.
     *
     * @return the total size of this find set.
     */
    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Returns the cache size of this find set.
     *
     * @return the cache size specified in this find set.
     */
    public final int getCacheSize() {
        return cacheSize;
    }

    /**
     * Preloads the cache
     *
     * @param context the NoahContext under which this url is processed.
     * @exception NoahException occurs on error.
     */
    protected void loadCache(NoahContext context) throws NoahException {
        // Load Values
        if (totalSize == 0) {
            // Nothing to cache
            return;
        }

        // Loads the next block after the cached range, clamped to the end of the window. With
        // start 1, size 100 and cacheSize 25, the first call loads 1 to 25 and the next 26 to 50.
        // From lastCachedIndex 90 it loads only 91 to 100.
        int currentIndex = lastCachedIndex + 1;
        int endIndex = Math.min(currentIndex + cacheSize - 1, start + size - 1);
        int cacheCount = endIndex - currentIndex + 1;

        // A count of 0 or less means the window has already been walked to its end.
        if (cacheCount > 0) {
            // Load the cache
            getValues(context, currentIndex, cacheCount);
            // Advanced only after getValues returns, so a failed fetch leaves the same block to be
            // retried.
            lastCachedIndex = endIndex;
        }
    }

    /**
     * Returns values at specified start index for size entries excluding the
     * primary key.
     *
     * @param context the NoahContext under which this url is processed.
     * @param start the index to start from.
     * @param size the number of values to retrieve into the table.
     * @return A values table with the values.
     * @exception NoahException occurs on error.
     */
    protected ValuesTable getValues(NoahContext context, int start, int size)
        throws NoahException {
        // Turn the relevant UIDs into a longs array
        long[] keys = new long[size];
        int index = start;

        for (int i = 0; i < size; i++) {
            // Each index goes through getUIDAt, so the whole block must lie inside the window.
            keys[i] = getUIDAt(context, index);
            index++;
        }

        // Created on first use, since a find set built without preload has none yet.
        if (valuesCache == null) {
            valuesCache = new ValuesCache(cacheSize);
        }

        // Get the values table
        ValuesTable table = collection.getValues(context, fieldNames, null, keys);

        // Row i of the table is paired with keys[i], so the collection must return rows in the
        // order of the keys given.
        for (int i = 0; i < size; i++) {
            Long key = new Long(keys[i]);
            valuesCache.put(key, table.getValues(context, i));
        }

        return table;
    }

    /**
     * Returns values structure at the specified index excluding the primary
     * key.
     *
     * @param context the NoahContext under which this url is processed.
     * @param index the index position in the find set.
     * @return the values at the specified index.
     * @exception NoahException occurs on error.
     */
    public Values getValuesAt(NoahContext context, int index) throws NoahException {
        // Convert the index to a uid
        long uid = getUIDAt(context, index);

        if (valuesCache == null) {
            valuesCache = new ValuesCache(cacheSize);
        }

        // Load the next block if the index lies beyond the cached range
        if (index > lastCachedIndex) {
            // The block starts just past lastCachedIndex, not at index. A jump further ahead still
            // leaves index to the single fetch below.
            loadCache(context);
        }

        Long key = new Long(uid);
        Values values = valuesCache.get(key);

        // A miss here covers a jump ahead of the loaded blocks and an entry evicted from the
        // bounded cache.
        if (values == null) {
            long[] keys = new long[1];
            keys[0] = uid;

            ValuesTable table = collection.getValues(context, fieldNames, null, keys);
            values = table.getValues(context, 0);
            valuesCache.put(key, values);
            // The next block load resumes just after this index.
            lastCachedIndex = index;
        }

        return values;
    }

    /**
     * Returns the UID at the specified index in the entity find set.
     *
     * @param context the NoahContext under which this url is processed.
     * @param index the index position in the find set.
     * @return the UID at the specified index.
     * @exception NoahException occurs on error.
     */
    public long getUIDAt(NoahContext context, int index) throws NoahException {
        if (totalSize == 0) {
            context.handleException("OPA0029", new String[] { collection.getTitle() });
        }

        // Valid positions are 1-based and run from start to start + size - 1 inclusive.
        if ((index < start) || (index > (start + size - 1))) {
            context.handleException("OPA0026",
                new String[] { String.valueOf(index), collection.getTitle() });
        }

        if (uids == null) {
            // Nothing loaded yet
            context.handleException("OPA0028", new String[] { collection.getTitle() });
        }

        // Converts the 1-based position to an offset in uids, which begins at start: start 11 and
        // index 15 read element 4.
        return uids.get((index - 1) - (start - 1));
    }

    /**
     * A cache of Values using the UIDs as keys.
     */
    protected static class ValuesCache extends LinkedHashMap<Long, Values> {
        private static final long serialVersionUID = 7296516692617383424L;

        /**
         * The number of entries to cache.
         */
        int cacheSize;

        /**
         * Creates a bounded cache with a cache size.
         *
         * @param cacheSize the number of entries to cache.
         */
        public ValuesCache(int cacheSize) {
            this(cacheSize, true);
        }

        /**
         * Creates the cache with a cache size.
         *
         * @param cacheSize the number of entries to cache.
         * @param bounded indicates if the cache size is enforced.
         */
        public ValuesCache(int cacheSize, boolean bounded) {
            // The cache size is also the map's initial capacity; a negative value makes
            // LinkedHashMap throw IllegalArgumentException.
            super(cacheSize);
            // An unbounded cache stores -1, which turns eviction off.
            this.cacheSize = bounded ? cacheSize : -1;
        }

        /**
         * Overriden to enforce the max elements in the cache.
         */
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // LinkedHashMap calls this after each put. In insertion order, the oldest put is
            // dropped once the count passes cacheSize. A bounded cacheSize of 0 drops every entry
            // as soon as it is put.
            return ((cacheSize >= 0) && (size() > cacheSize));
        }
    }
}
