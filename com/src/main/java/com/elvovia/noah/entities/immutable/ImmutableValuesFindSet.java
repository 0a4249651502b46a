package com.elvovia.noah.entities.immutable;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.find.ValuesTable;

public class ImmutableValuesFindSet implements ValuesFindSet
{
    private static final long serialVersionUID = 8949949783570075137L;
    ImmutableEntityCollection collection;
    String[] fieldNames;
    int start;
    int size;
    ValuesTable valuesTable;

    public ImmutableValuesFindSet(NoahContext ctx, ImmutableEntityCollection collection, String[] fieldNames, int start,
            int count) throws NoahException
    {
        this.collection = collection;
        this.fieldNames = fieldNames;
        this.start = start;
        // count is ignored. size must be set before getEntities runs, because that method clamps
        // against it.
        this.size = Math.max(0, this.collection.entities.length - start + 1);
        // The table is filled once, here, so getValuesAt(pos) reads row pos - start counted from the
        // first copied entity.
        this.valuesTable = new ValuesTable(ctx, fieldNames, getEntities(start, size), collection.getEntityClass());
    }

    /**
     * Copies a run of entities starting at 1-based position start. The offset is clamped to [1,
     * collection length]. For example, with 10 entities and start 1, size is 10, offset is 1 and count is 10.
     * With start 3, size is 8, offset is 3 and count is 8, which copies slots 2 to 9. When size is
     * 0, count becomes 0 and an empty array is returned.
     */
    protected final Entity[] getEntities(int start, int count) throws NoahException
    {
        // calculate absolute offset
        int offset = Math.max(1, Math.min(this.collection.entities.length, start));
        // adjust count
        count = Math.min(Math.max(1, Math.min(this.collection.entities.length, offset + count)) - offset + 1, this.size);
        // allocate array to hold values
        Entity values[] = new Entity[count];
        // populate array
        for (int i = 0, j = offset; i < count; ++i, ++j)
        {
            // j is 1-based, hence the - 1.
            values[i] = this.collection.entities[j - 1];
        }
        return values;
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

    public Values getValuesAt(NoahContext ctx, int pos) throws NoahException
    {
        // pos is absolute, as in getUIDAt; row 0 holds the entity at start
        return this.valuesTable.getValues(ctx, pos - Math.max(1, this.start));
    }

    public long getUIDAt(NoahContext ctx, int pos) throws NoahException
    {
        // pos maps straight to array slot pos - 1, whatever start is. An empty slot yields
        // Long.MAX_VALUE.
        return (this.collection.entities[pos - 1] != null ? this.collection.entities[pos - 1].getUID()
                : Long.MAX_VALUE);
    }
}
