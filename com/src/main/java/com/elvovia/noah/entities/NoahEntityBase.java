package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.ref.EntityCollectionRef;

/**
 * Defines additional internal methods which are required by the framework.
 */
public interface NoahEntityBase extends EntityBase {

    public void setInternal(boolean internal);

    /**
     * The target is given as a collection reference plus the UID of the entity in it.
     */
    public void updateReferringIndexes(NoahContext ctx, EntityCollectionRef targetRef, long targetUID) throws NoahException;

}
