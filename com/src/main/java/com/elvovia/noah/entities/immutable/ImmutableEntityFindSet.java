/*
 * Presents a window of an immutable collection's entity array that starts at a 1-based position,
 * reading entities straight from that array on each call.
 */
package com.elvovia.noah.entities.immutable;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindSet;

public class ImmutableEntityFindSet implements EntityFindSet
{
    private static final long serialVersionUID = -6918187355547352084L;
    ImmutableEntityCollection collection;
    int start;
    int size;

    protected ImmutableEntityFindSet(ImmutableEntityCollection collection, int start, int count)
    {
        this.collection = collection;
        this.start = start;
        // Counts positions from start through the last entity: with 10 entities and start 3, size
        // is 10 - 3 + 1 = 8, and a start past the end gives 0.
        this.size = Math.max(0, this.collection.entities.length - start + 1);
    }

    public void bind(NoahContext ctx, EntityCollection entities)
    {
    }

    public int getStart()
    {
        return this.start;
    }

    public int getSize()
    {
        return this.size;
    }

    public int getTotalSize()
    {
        return this.size;
    }

    public int getCacheSize()
    {
        return 0;
    }

    public Entity getEntityAt(NoahContext ctx, int pos) throws NoahException
    {
        // pos is 1-based and absolute, not relative to start, so pos 3 reads slot 2.
        return this.collection.entities[pos - 1];
    }

    public long getUIDAt(NoahContext ctx, int pos) throws NoahException
    {
        // A null slot yields Long.MAX_VALUE in place of a UID.
        return (this.collection.entities[pos - 1] != null ? this.collection.entities[pos - 1].getUID()
                : Long.MAX_VALUE);
    }
}
