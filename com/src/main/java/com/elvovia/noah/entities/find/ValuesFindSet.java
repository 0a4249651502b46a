/*
 * Declares the same windowed result view as EntityFindSet, but each index yields a Values row of
 * selected field values instead of an entity.
 */
package com.elvovia.noah.entities.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;

import java.io.Serializable;

public interface ValuesFindSet extends Serializable {

    void bind(NoahContext ctx, EntityCollection entities);

    int getStart();

    int getSize();

    int getTotalSize();

    int getCacheSize();

    Values getValuesAt(NoahContext ctx, int index) throws NoahException;

    long getUIDAt(NoahContext ctx, int index) throws NoahException;
}
