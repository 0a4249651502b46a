package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.opera.find.UIDVector;

/**
 * Extends the base EntityFindSet class with methods that can be used
 * by the Noah Framework.
 */
public interface NoahEntityFindSet extends EntityFindSet {

    /**
     * Returns the entity collection associated with this find set.
     */
    public EntityCollection getEntityCollection();

    /**
     * Returns the UIDs for this find set.
     */
    public UIDVector getUIDs(NoahContext ctx) throws NoahException;

}
