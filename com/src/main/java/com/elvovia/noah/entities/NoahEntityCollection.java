package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

/**
 * The base class for all entity collection classes used in Noah for those features that
 * are implemented inside the framework. This class adds removal of entities with
 * a specified UID to the base class's functionality.
 */
public abstract class NoahEntityCollection extends AbstractEntityCollection {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -5319106453190987694L;

    /**
     * Namespace constructor.
     *
     * @param base       Base entity associated with this entity collection
     * @param uid        Namespace UID for this entity collection
     * @param name       Unique name for this entity collection
     * @param entityType Entity type held by this collection
     */
    public NoahEntityCollection(EntityBase base, long uid, String name, Class entityType) {
        super(base, uid, name, entityType);
    }

    @Override
    public abstract long putEntity(NoahContext ctx, Entity originalEntity, boolean validate, int flags)
            throws NoahException;


    /**
     * Subclasses must implement all three removal forms: the short form by UID, the full form with
     * referrer and messaging flags, and removal by entity instance.
     */
    public abstract void removeEntity(NoahContext ctx, long entityUID, boolean validate)
            throws NoahException;

    @Override
    public abstract void removeEntity(NoahContext ctx, long entityUID, boolean validate,
                                      boolean resolveReferrers, boolean performSynchMessaging)
            throws NoahException;

    /**
     * Removes by entity instance instead of by UID, with only the validate flag.
     */
    public abstract void removeEntity(NoahContext ctx, Entity entity, boolean validate)
            throws NoahException;
}
