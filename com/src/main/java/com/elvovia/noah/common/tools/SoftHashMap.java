package com.elvovia.noah.common.tools;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>Implements a {@link java.util.Map Map} with {@link java.lang.ref.SoftReference soft references} to the
 * values.</p>
 * <p>
 * <p><em>Note:</em> Make sure you understand the semantics of soft references before using this class.</p>
 *
 */
public final class SoftHashMap<K, V> extends AbstractMap<K, V> {

    /**
     * The intenal HashMap that will hold the SoftReference.
     */
    private Map<K, SoftHashMap.SoftValue<K, V>> hash = new HashMap<K, SoftHashMap.SoftValue<K, V>>();

    /**
     * Reference queue for cleared SoftReference objects.
     */
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

    /**
     * Creates a new cache.
     */
    public SoftHashMap() {
        super();
    }

    /**
     * <p>Creates a new cache.</p>
     *
     * @param initialCapacity the initial capacity
     */
    public SoftHashMap(int initialCapacity) {
        super();
        // Replaces the default-sized map created at the field; it is still empty here, so nothing
        // is lost.
        hash = new HashMap<K, SoftValue<K, V>>(initialCapacity);
    }

    /**
     * Returns the Value from the Map.
     *
     * @param key The key of the value to get.
     * @return The value referenced by the key or null.
     */
    @Override
    public V get(Object key) {
        V result = null;
        // We get the SoftReference represented by that key
        SoftHashMap.SoftValue<K, V> softRef = hash.get(key);
        if (softRef != null) {
            // From the SoftReference we get the value, which can be
            // null if it was not in the map, or it was removed in
            // the processQueue() method defined below
            result = softRef.get();
            // A cleared reference reads as null here. A null value that was put reads the same
            // way, so it is removed too, and get never tells the two apart.
            if (result == null) {
                // If the value has been garbage collected, remove the
                // entry from the HashMap.
                hash.remove(key);
            }
        }
        return result;
    }

    /**
     * We define our own subclass of SoftReference which contains not only the
     * value but also the key to make it easier to find the entry in the HashMap
     * after it's been garbage collected.
     */
    private static class SoftValue<K, V> extends SoftReference<V> {
        /**
         * Kept so processQueue can find and remove the map entry after the value itself is gone.
         */
        private final Object key; // always make data member final

        private SoftValue(V v, K key, ReferenceQueue<V> queue) {
            super(v, queue);
            this.key = key;
        }
    }

    /**
     * Here we go through the ReferenceQueue and remove garbage collected
     * SoftValue objects from the HashMap by looking them up using the SoftValue.key data member.
     */
    private void processQueue() {
        SoftHashMap.SoftValue sv = null;
        // Every reference registered with this queue is a SoftValue made in put, so the cast
        // holds. Draining it keeps size() from counting collected values.
        while ((sv = (SoftHashMap.SoftValue) queue.poll()) != null) {
            if (hash.get(sv.key) == sv) {
                hash.remove(sv.key); // we can access private data!
            }
        }
    }

    /**
     * Here we put the key, value pair into the HashMap using a SoftValue
     * object.
     */
    @Override
    public V put(K key, V value) {
        processQueue(); // throw out garbage collected values first
        SoftHashMap.SoftValue<K, V> old = hash.put(key, new SoftHashMap.SoftValue<K, V>(value, key, queue));
        // Returns the value it replaced, or null if none or already collected.
        return old != null ? old.get() : null;
    }

    /**
     * Here we get the SoftReference represented by that key and reconstruct the
     * Value from the SoftReference.  Note that the value can be null.
     */
    @Override
    public V remove(Object key) {
        processQueue(); // throw out garbage collected values first
        SoftHashMap.SoftValue<K, V> softRef = hash.remove(key);
        // May return null for a present key whose value was already collected.
        return softRef != null ? softRef.get() : null;
    }

    @Override
    public void clear() {
        processQueue(); // throw out garbage collected values
        hash.clear();
    }

    @Override
    public int size() {
        processQueue(); // throw out garbage collected values first
        return hash.size();
    }

    /**
     * AbstractMap builds containsKey, containsValue, keySet, values, equals, hashCode and toString
     * on entrySet, so all of them throw here as well.
     */
    @Override
    public Set<Entry<K, V>> entrySet() {
        // entry views are not supported
        throw new UnsupportedOperationException();
    }

}
