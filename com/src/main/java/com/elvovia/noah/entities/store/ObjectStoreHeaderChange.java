/*
 * Records one pending change to an ObjectStore's page directory so that a transaction can commit
 * or roll it back. directorySequences works as a next-page array: index 0 holds the head of the
 * free-page chain, and -1 ends a chain. The base constructor adds the page delta to the store's
 * emptyPageCount at once, and the base rollback subtracts it again. Insert and Update rewrite the
 * page chains in their constructors and undo them on rollback, while Remove relinks pages only on
 * commit. Insert publishes the directory header and the object link only on commit, and Remove
 * drops both only on commit.
 */
package com.elvovia.noah.entities.store;

public class ObjectStoreHeaderChange
{
    public static class Insert extends ObjectStoreHeaderChange
    {
        DirectoryEntryHeader header;
        int nextPage, lastPage;
        int dirSeqZero, dirSeqLastPage;

        public Insert(ObjectStore store, int deltaEmptyPageCount, DirectoryEntryHeader header, Long key, int nextPage,
                int lastPage)
        {
            super(store, key, deltaEmptyPageCount);
            this.header = header;
            this.nextPage = nextPage;
            this.lastPage = lastPage;

            // remember old seq values
            dirSeqZero = store.directorySequences[0];
            // Saves the two entries the constructor overwrites so rollback can restore them.
            dirSeqLastPage = store.directorySequences[lastPage];

            // update store seq values
            store.directorySequences[0] = nextPage;
            store.directorySequences[lastPage] = -1;
        }

        @Override
        public void commit()
        {
            super.commit();
            // commit header to storage
            store.directoryHeaders.put(key, header);
            if (store.objectLinks != null) {
                // Registers the object key against this store's linkKey, so the container can
                // route later lookups to this store.
                store.objectLinks.put(key, store.linkKey);
            }
        }

        @Override
        public void rollback()
        {
            super.rollback();
            store.directorySequences[0] = dirSeqZero;
            store.directorySequences[lastPage] = dirSeqLastPage;
        }

    }

    public static class Update extends ObjectStoreHeaderChange
    {
        int firstPage, lastPage;
        int dirSeqFirstPage, dirSeqZero, dirSeqLastPage;

        public Update(ObjectStore store, int deltaEmptyPageCount, Long key, int firstPage, int lastPage)
        {
            super(store, key, deltaEmptyPageCount);
            this.firstPage = firstPage;
            this.lastPage = lastPage;

            // remember old seq values
            dirSeqFirstPage = store.directorySequences[firstPage];
            dirSeqZero = store.directorySequences[0];
            dirSeqLastPage = store.directorySequences[lastPage];

            // The sign of deltaEmptyPageCount chooses how the chain is rewritten; with a delta of
            // 0 directorySequences is left untouched.
            if (deltaEmptyPageCount < 0) {
                // we released some allocated pages back into free pool
                store.directorySequences[firstPage] = store.directorySequences[0];
                store.directorySequences[0] = firstPage;
                store.directorySequences[lastPage] = -1;
            } else if (deltaEmptyPageCount > 0) {
                // we acquired some free pages from free pool
                store.directorySequences[firstPage] = store.directorySequences[0];
                // firstPage, the end of the object's chain, is linked to the old free head, the
                // free head moves past lastPage, and lastPage now ends the object's chain.
                store.directorySequences[0] = store.directorySequences[lastPage];
                store.directorySequences[lastPage] = -1;
            }
        }

        @Override
        public void rollback()
        {
            super.rollback();

            if (deltaEmptyPageCount != 0) {
                DirectoryEntryHeader header = store.directoryHeaders.get(key);
                // Restores the entry to end at firstPage and subtracts the delta from pageCount,
                // e.g. 5 pages with a delta of 2 goes back to 3.
                header.lastPage = firstPage;
                header.pageCount -= deltaEmptyPageCount;
                store.directorySequences[firstPage] = dirSeqFirstPage;
                store.directorySequences[0] = dirSeqZero;
                store.directorySequences[lastPage] = dirSeqLastPage;
            }
        }
    }

    public static class Remove extends ObjectStoreHeaderChange
    {
        DirectoryEntryHeader header;
        int firstObjPage, lastObjPage;

        public Remove(ObjectStore store, int deltaEmptyPageCount, DirectoryEntryHeader header, Long key,
                int firstObjPage, int lastObjPage)
        {
            super(store, key, deltaEmptyPageCount);
            this.header = header;
            this.firstObjPage = firstObjPage;
            this.lastObjPage = lastObjPage;
        }

        @Override
        public void commit()
        {
            super.commit();

            // remove the directory header
            store.directoryHeaders.remove(key);

            // add allocated pages to free pool
            store.directorySequences[lastObjPage] = store.directorySequences[0];
            // Links the object's last page to the old free head and makes its first page the new
            // head, so the whole chain becomes free pages in one step.
            store.directorySequences[0] = firstObjPage;

            if (store.objectLinks != null) {
                store.objectLinks.remove(key);
            }
        }

        @Override
        public void rollback()
        {
            super.rollback();
            // restore dir header
            header.firstPage = firstObjPage;
            header.lastPage = lastObjPage;
            header.objectUID = key;
            // Reinstates the header with its saved pages; pageCount is set from
            // deltaEmptyPageCount, so Remove's delta is taken as the entry's page count.
            header.pageCount = deltaEmptyPageCount;
            store.directoryHeaders.put(key, header);
        }
    }

    ObjectStore store;
    Long key;
    /**
     * Added to store.emptyPageCount when the change is created and subtracted on rollback, so
     * rolling back twice would subtract it twice.
     */
    int deltaEmptyPageCount;

    public ObjectStoreHeaderChange(ObjectStore store, Long key, int deltaEmptyPageCount)
    {
        this.store = store;
        this.key = key;
        this.deltaEmptyPageCount = deltaEmptyPageCount;
        store.emptyPageCount += deltaEmptyPageCount;
    }

    public void commit()
    {
    }

    public void rollback()
    {
        store.emptyPageCount -= deltaEmptyPageCount;
    }

    public long getObjectUID()
    {
        // A change without a key reports Long.MAX_VALUE.
        return (key != null ? key : Long.MAX_VALUE);
    }

    public long getObjectLink()
    {
        // Returns 0 when no store is set, and otherwise the store's linkKey.
        return (store != null ? store.linkKey.longValue() : 0);
    }
}
