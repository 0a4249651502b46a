/*
 * A collection defined by another collection plus find constraints, both of which the view
 * exposes.
 */
package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.EntityFindConstraints;

public interface EntityCollectionView extends EntityCollection {
    public EntityCollection getViewCollection(NoahContext context)
        throws NoahException;

    public EntityFindConstraints getViewConstraints();
}
