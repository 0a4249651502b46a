/*
 * Describes one incoming reference: a collection whose named field holds UIDs of entities in
 * another collection. It keeps a reference to that collection, along with the collection's name
 * and the field name. It counts referrers by querying the referring collection for entities whose
 * field equals a given UID.
 */
package com.elvovia.noah.entities.ref;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;

import java.io.Serializable;

/**
 * Wrapper for referencing collection and referencing field name.
 * 
 */

public class ReferentialConstraint implements Serializable, Cloneable {

    private static final long serialVersionUID = 6882200285494642688L;

    /**
     * Resolved on each call rather than holding the collection itself.
     */
    EntityCollectionRef referringCollectionRef;
    /**
     * Captured at construction, so the name is readable without resolving the reference.
     */
    String referringCollectionName;
    String referringFieldName;

    public ReferentialConstraint(NoahContext context, EntityCollection referringCollection,
                                 String referringFieldName) throws NoahException {
        this.referringCollectionRef = new EntityCollectionRef(context, referringCollection);
        this.referringCollectionName = referringCollection.getInfoSourceName();
        this.referringFieldName = referringFieldName;
    }

    /**
     * Builds an equality constraint on the referring field and returns the size of the result of
     * findEntities, which is called with 1 as its third argument; zero means no referrer was
     * found.
     */
    public int getReferencesCount(NoahContext context, long entityUID) throws NoahException {
        EntityCollection referringCollection = referringCollectionRef.get(context);
        EntityFindConstraints ec = referringCollection.createConstraints(context);
        ec.setExpression(ec.eq(context, referringFieldName, entityUID));
        return referringCollection.findEntities(context, ec, 1).getSize();
    }

    public EntityCollection getReferringCollection(NoahContext context) throws NoahException {
        return referringCollectionRef.get(context);
    }
    
    public String getReferringFieldName() {
		return referringFieldName;
	}

    /**
     * Shallow copy; the copy shares the collection reference and strings with the original.
     */
    public ReferentialConstraint clone() {
        try {
            return (ReferentialConstraint)super.clone();
        } catch(Exception e) {
            throw new InternalError("ReferentialConstraint.clone()");
        }
    }

    public String getReferringCollectionName() {
        return referringCollectionName;
    }
    
}
