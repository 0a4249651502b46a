/*
 * Manages a fixed number of ObjectStore files kept in one folder, named prefix.N.nos, and presents
 * them as a single object container. The constructor checks the folder and rounds the size limits
 * down to whole pages and whole stores. It derives the log size, then opens the existing store
 * files in numeric order. The low 16 bits of an entity object link choose the store slot for get,
 * put and remove. putObject falls back to cycling through the open stores and creates a new store
 * file when none accepts the object. The loops over stores stop at the first empty slot, and
 * transaction calls are passed on to each store they reach.
 */
package com.elvovia.noah.entities.store;

import com.elvovia.noah.common.string.OpenStringBuffer;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.entities.opera.find.UIDVector;
import com.elvovia.noah.entities.opera.store.PersistentEntityStore;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class ObjectStoreContainer
{
    final int id;
    File folderSpec;
    String fileNamePrefix;
    int sizePerStore;
    long maximumSize;
    int pageSize;
    int logSize;
    long allocatedSize;
    /**
     * Slots for stores; open stores fill indexes from 0 upward, and later slots stay null until
     * putObject allocates them.
     */
    ObjectStore stores[];
    /**
     * Map shared with every store through attach; close clears it, which also empties the map the
     * caller handed in.
     */
    HashMap<Long, Long> objectLinks;
    /**
     * Slot where putObject starts searching, so the store that last accepted an object is tried
     * first.
     */
    int recentStoreId;
    boolean maxReliability;
    boolean useMemoryMapping;

    public ObjectStoreContainer(HashMap<Long, Long> entityObjectLinks, int _id, File _folderSpec, String _fileNamePrefix,
            long _maximumSize, int _maximumSizePerStore, int _pageSize, int _logSize, boolean useMemoryMapping)
            throws IOException
    {
        this.id = _id;

        if (!_folderSpec.isDirectory())
            throw new IOException("Container is not a directory");

        if (!_folderSpec.canRead())
            throw new IOException("Container is not readable");

        if (!_folderSpec.canWrite())
            throw new IOException("Container is not writable");

        folderSpec = _folderSpec;
        fileNamePrefix = _fileNamePrefix;
        // Rounds the per-store size down to a whole number of pages, e.g. 1,000,000 bytes with
        // 4096-byte pages gives 244 pages, so 999,424 bytes.
        sizePerStore = (int) (Math.floor((double) _maximumSizePerStore / (double) _pageSize) * (double) _pageSize);
        // Rounds the total down to whole stores, e.g. 10,000,000 with 999,424 per store gives 10
        // stores, so 9,994,240 bytes.
        maximumSize = (long) (Math.floor((double) _maximumSize / (double) sizePerStore) * (double) sizePerStore);

        // determine required logSize
        int pageCount = sizePerStore / _pageSize; // pageCount refers to _pageSize
        int reqHeaderSize = ObjectStore.calcHeaderSize(pageCount);
        // Adds one page for every 8 pages of the store to the header size before the log size is
        // chosen.
        reqHeaderSize += ((pageCount / 8) * _pageSize);
        _logSize = Math.max(_logSize, MathTools.ensurePowerOfTwo(reqHeaderSize));
        // The log is never smaller than 256 KiB, whatever was requested or derived.
        logSize = Math.max(_logSize, 256 * 1024);

        // Page size is capped at 128 KiB after the log size has been derived; the capped value is
        // what the stores are opened with.
        pageSize = Math.min(_pageSize, 128 * 1024);
        allocatedSize = 0;
        maxReliability = false;
        this.useMemoryMapping = useMemoryMapping;

        loadObjectStores(entityObjectLinks);
    }

    @SuppressWarnings("unchecked")
    protected void loadObjectStores(HashMap<Long, Long> entityObjectLinks) throws IOException
    {
        this.objectLinks = entityObjectLinks;

        // Number of store slots, e.g. 9,994,240 / 999,424 = 10.
        int ub = (int) (maximumSize / sizePerStore);
        stores = new ObjectStore[ub];

        // load all files within the folderSpec that match the fileNamePrefix
        String[] fileNames = folderSpec.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                // The prefix must be followed by a dot, so prefix "data" matches "data.3.nos" but
                // not "database.3.nos".
                return name.startsWith(fileNamePrefix + '.') && name.endsWith(".nos");
            }
        });

        int loadCount = fileNames.length;

        // Each file needs a slot, so finding more files than slots stops loading before any store
        // is opened.
        if (loadCount > ub)
            throw new IOException("Found more object stores than expected in the container");

        // sort in Id order
        Arrays.sort(fileNames, new Comparator() {

            @Override
            public boolean equals(Object obj)
            {
                return false;
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                String s1 = (String) o1;
                int dot1 = s1.lastIndexOf('.');
                // Reads the number between the last two dots, e.g. "data.12.nos" yields 12; a name
                // without such a number throws NumberFormatException.
                long id1 = Long.parseLong(s1.substring(s1.lastIndexOf('.', dot1 - 1) + 1, dot1));

                String s2 = (String) o2;
                int dot2 = s2.lastIndexOf('.');
                long id2 = Long.parseLong(s2.substring(s2.lastIndexOf('.', dot2 - 1) + 1, dot2));

                // Never returns 0, so two files with the same number end up in no fixed order.
                return id1 > id2 ? +1 : -1;
            }

        });

        int pageCount = sizePerStore / pageSize;

        boolean loaded = false;
        try {
            for (int i = 0; i < loadCount; i++) {
                File fileSpec = new File(folderSpec, fileNames[i]);
                // Each store gets its position in the sorted list as its id, not the number from
                // its file name.
                stores[i] = new ObjectStore(i, fileSpec, pageCount, pageSize, logSize, useMemoryMapping);
                stores[i].attach(id, entityObjectLinks);
            }
            loaded = true;
        } finally {
            // If any open or attach throws, the stores opened so far are closed before the
            // exception propagates. Close errors are swallowed so the original exception is the
            // one reported.
            if (!loaded) {
                for (int j = 0; (j < loadCount) && (stores[j] != null); j++) {
                    try {
                        stores[j].close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Counts a full sizePerStore for each loaded file, e.g. 3 files of 999,424 bytes give
        // 2,998,272.
        allocatedSize = (long) loadCount * sizePerStore;
        recentStoreId = 0;
    }

    public int getId()
    {
        return id;
    }

    public long getMaximumSize()
    {
        return maximumSize;
    }

    public long getUsedSize()
    {
        long size = 0;
        int n = stores.length;
        // Stops at the first null slot; the same pattern is used by every aggregate method below.
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            size += stores[i].getUsedSize();
        }
        return size;
    }

    public long getAllocatedSize()
    {
        // Sums each store's own total size rather than returning the allocatedSize field.
        long size = 0;
        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            size += stores[i].getTotalSize();
        }
        return size;
    }

    public File[] getFileSpecs()
    {
        ArrayList<File> list = new ArrayList<File>();

        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            list.add(stores[i].getFileSpec());
        }

        File[] fileSpecs = new File[list.size()];
        // Copies the list into an array in its original order, filling it from the back.
        for (int i = (fileSpecs.length - 1); i >= 0; i--) {
            fileSpecs[i] = list.get(i);
        }

        return fileSpecs;
    }

    public File[] getLogFileSpecs()
    {
        ArrayList<File> list = new ArrayList<File>();

        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            File logFileSpecs[] = stores[i].getLogFileSpecs();
            for (File fileSpec : logFileSpecs) {
                list.add(fileSpec);
            }
        }

        File[] fileSpecs = new File[list.size()];
        for (int i = (fileSpecs.length - 1); i >= 0; i--) {
            fileSpecs[i] = list.get(i);
        }

        return fileSpecs;
    }

    public int getOptimumPageSize()
    {
        // With no stores open, Integer.MAX_VALUE is returned.
        int pageSize = Integer.MAX_VALUE;
        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            int storeSize = stores[i].getOptimumPageSize();
            pageSize = Math.min(pageSize, storeSize);
        }
        return pageSize;
    }

    public int getObjectCount()
    {
        int objectCount = 0;
        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            objectCount += stores[i].getObjectCount();
        }
        return objectCount;
    }

    public void setMaxReliability(boolean maxReliability)
    {
        this.maxReliability = maxReliability;

        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            // Only stores already open get the flag here; putObject passes the saved flag to any
            // store it creates later.
            stores[i].setMaxReliability(maxReliability);
        }
    }

    public boolean getMaxReliability()
    {
        return maxReliability;
    }

    public void appendObjectUIDs(UIDVector vector)
    {
        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            stores[i].appendObjectUIDs(vector);
        }
    }

    public long getMaxObjectUID(long defaultValue)
    {
        long maxObjectUID = defaultValue;
        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            // Threads the running maximum through each store, so defaultValue is returned when no
            // store is open.
            maxObjectUID = stores[i].getMaxObjectUID(maxObjectUID);
        }
        return maxObjectUID;
    }

    public Object getObject(long entityObjectLink, long objectUID) throws IOException
    {
        // Only the low 16 bits choose the slot, e.g. link 0x30002 selects slot 2; the result is
        // never negative, so only the upper bound needs checking.
        int objectStoreId = (int) (entityObjectLink & (long) 0xFFFF);
        if ((objectStoreId >= stores.length) || (stores[objectStoreId] == null))
            throw new IOException("Invalid ObjectStore id");
        return stores[objectStoreId].getObject(objectUID);
    }

    public boolean putObject(long transactionId, long entityObjectLink, long objectUID, Object object) throws IOException
    {
        // if the container has no store slots, return false
        if (stores.length == 0) {
            return false;
        }

        // if entityObjectLink has valid storeId, then attempt to modify in the same store, failing which reattempt a
        // store (most likely the current recent store) and remove it from the old one once stored
        int previousStoreId = -1;
        // A negative link means the object has no current store, so the in-place attempt is
        // skipped.
        if (entityObjectLink >= 0) {
            int objectStoreId = (int) (entityObjectLink & (long) 0xFFFF);
            if ((objectStoreId >= stores.length) || (stores[objectStoreId] == null))
                throw new IOException("Invalid ObjectStore id");

            // Updating the object in its current store needs no removal elsewhere, so success
            // returns at once.
            if (stores[objectStoreId].putObject(transactionId, objectUID, object)) {
                return true;
            }

            previousStoreId = objectStoreId;
        }

        boolean success = false;
        int n = stores.length;
        int storeId = recentStoreId;

        // try the allocated stores, starting at the most recently used one
        while (stores[storeId] != null) {
            if (stores[storeId].putObject(transactionId, objectUID, object)) {
                success = true;
                break;
            }

            // Wraps to slot 0 after the last slot, so the search can reach stores before
            // recentStoreId.
            if (++storeId == n)
                storeId = 0;

            // A full cycle back to the start means every open store refused; the loop also ends
            // earlier at the first empty slot.
            if (storeId == recentStoreId)
                break;
        }

        // Leaves the start point at the accepting store, at the empty slot reached, or back where
        // it began. For example, with 4 slots, stores 0 and 1 open and a start of 1, store 1
        // refuses, slot 2 is empty, so store 2 is created there.
        recentStoreId = storeId;

        // When every slot holds a store and all refuse, no store is created and false is returned.
        if ((success == false) && (stores[storeId] == null)) {
            // allocate a new store
            storeId = recentStoreId;
            // Uses the same prefix.N.nos pattern the loader filters for, so the file is found
            // again on the next load.
            File fileSpec = new File(folderSpec, fileNamePrefix + "." + storeId + ".nos");
            int pageCount = sizePerStore / pageSize;
            ObjectStore newStore = new ObjectStore(storeId, fileSpec, pageCount, pageSize, logSize, useMemoryMapping);
            newStore.setMaxReliability(maxReliability);
            newStore.attach(id, objectLinks);
            stores[storeId] = newStore;
            // The result of this put is reported to the caller.
            success = newStore.putObject(transactionId, objectUID, object);
            // Counts the new store's full size even if its first put failed.
            allocatedSize += sizePerStore;
        }

        // remove from the old store (to avoid dup) only once stored elsewhere; a refused update stays in place
        if (success && (previousStoreId >= 0) && (storeId != previousStoreId)) {
            stores[previousStoreId].removeObject(transactionId, objectUID);
        }
        return success;
    }

    public void removeObject(long transactionId, long entityObjectLink, long objectUID) throws IOException
    {
        // Same slot decoding and bounds check as getObject.
        int objectStoreId = (int) (entityObjectLink & (long) 0xFFFF);
        if ((objectStoreId >= stores.length) || (stores[objectStoreId] == null))
            throw new IOException("Invalid ObjectStore id");

        stores[objectStoreId].removeObject(transactionId, objectUID);
    }

    public void commit(long transactionId) throws IOException
    {
        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            stores[i].commit(transactionId);
        }
    }

    public void rollback(long transactionId) throws IOException
    {
        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            stores[i].rollback(transactionId);
        }
    }

    public void checkpoint() throws IOException
    {
        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            stores[i].checkpoint();
        }
    }

    public void close() throws IOException
    {
        // The null check makes a second close skip the stores, which are already closed and
        // released.
        if (stores != null) {
            int n = stores.length;
            for (int i = 0; (i < n) && (stores[i] != null); i++) {
                stores[i].close();
            }
            stores = null;
        }

        folderSpec = null;
        fileNamePrefix = null;

        if (objectLinks != null) {
            objectLinks.clear();
            objectLinks = null;
        }
    }

    public void dump(OpenStringBuffer sb)
    {
        sb.append("Container ").append(fileNamePrefix);
        sb.append(" {").append("folderSpec:'").append(folderSpec.getAbsolutePath()).append("',");
        sb.append("sizePerStore:").append(sizePerStore).append(",");
        sb.append("pageSize:").append(pageSize).append("',");
        sb.append("logSize:").append(logSize).append("}");
        sb.appendNewLine();

        int n = stores.length;
        // Each store's dump is prefixed with its slot index in brackets.
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            sb.append("[").append(i).append("] ");
            stores[i].dump(sb);
        }
        sb.append("End Container").appendNewLine();
    }

    public boolean visitObjects(PersistentEntityStore.ObjectVisitor visitor)
    {
        int n = stores.length;
        for (int i = 0; (i < n) && (stores[i] != null); i++) {
            // Stops at the first store whose visit returns false and reports false; stores after
            // it are not visited.
            if (!stores[i].visitObjects(visitor))
                return false;
        }
        return true;
    }
}
