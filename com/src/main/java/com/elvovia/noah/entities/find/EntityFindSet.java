/*
 * Declares a bound view over entity find results that reports its start, size, total size and
 * cache size and returns the entity or UID at an index.
 */
package com.elvovia.noah.entities.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.io.Serializable;

public interface EntityFindSet extends Serializable {

    void bind(NoahContext ctx, EntityCollection entities);

    int getStart();

    int getSize();

    int getTotalSize();

    int getCacheSize();

    Entity getEntityAt(NoahContext ctx, int index) throws NoahException;

    long getUIDAt(NoahContext ctx, int index) throws NoahException;
}
