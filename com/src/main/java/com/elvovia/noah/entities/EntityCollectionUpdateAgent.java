package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.io.Serializable;

/**
 * Serializable, so everything an agent holds must be serializable too.
 */
public interface EntityCollectionUpdateAgent extends Serializable {
    public void updateEntity(
        NoahContext context,
        EntityCollection entityCollection,
        Entity entity)
        throws NoahException;

    // indicates whether audit trail should be enabled or not when agent's
    // method updateEntity() is invoked

    public boolean enableAuditTrail();
}
