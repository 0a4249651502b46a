package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.entities.ref.EntityRef;

import java.io.Serializable;

/**
 * Comparable is raw here, so compareTo takes any Object.
 */
public interface Entity extends InfoSource, Serializable, Cloneable, Comparable {
    /**
     * Same value that AbstractEntityCollection stores as baseUID when it is built without a base.
     */
    long NULL_UID = Long.MAX_VALUE;

    // properties -------------------------------------------------------------

    public EntityCollection getCollection();

    public boolean isPersistent();

    public int getVersion();

    public int getDefinitionVersion();

    // restore to original/persistent state -----------------------------------

    public EntityRef<Entity> getOrigin(NoahContext context)
        throws NoahException;

    /**
     * saveOrigin and restoreOrigin work on the state that getOrigin refers to.
     */
    public void saveOrigin(NoahContext context)
        throws NoahException;

    public void restoreOrigin(NoahContext context)
        throws NoahException;

    // callback methods - called by entity collections and entity framework ---------------

    // called after entity retrieval from collection
    public void onRetrieve(NoahContext context)
        throws NoahException;

    // insert and update methods

    public void validate(NoahContext context)
        throws NoahException;

    // called before entity insertion in collection
    public void onBeforeInsert(NoahContext context)
        throws NoahException;

    // called after entity UID generation
    public void onGeneratedUID(NoahContext context)
        throws NoahException;

    // called after entity insertion in collection
    public void onAfterInsert(NoahContext context)
        throws NoahException;

    // called before entity update in collection
    public void onBeforeUpdate(NoahContext context)
        throws NoahException;

    // called after entity update in collection
    public void onAfterUpdate(NoahContext context)
        throws NoahException;

    // removal method

    public void validateRemove(NoahContext context)
        throws NoahException;

    // called before entity removal from collection
    public void onBeforeRemove(NoahContext context)
        throws NoahException;

    // called after entity removal from collection
    public void onAfterRemove(NoahContext context)
        throws NoahException;

    // utility method

    public Object clone();

    // field I/O interface ----------------------------------------------------

    public Object getFieldValue(
        NoahContext context,
        String fieldName)
        throws NoahException;

    /**
     * Returns valueIfFieldDoesntExist when the entity has no field with that name.
     */
    public Object getFieldValue(
        NoahContext context,
        String fieldName,
        Object valueIfFieldDoesntExist)
        throws NoahException;

    public MeasureUnit getFieldUnit(
        NoahContext context,
        String fieldName)
        throws NoahException;

    /**
     * Check canSetFieldValue before setting when the field may be read-only.
     */
    public void setFieldValue(
        NoahContext context,
        String fieldName,
        Object value)
        throws NoahException;

    public boolean canSetFieldValue(
        NoahContext context,
        String fieldName)
        throws NoahException;

    public boolean canGetFieldValue(
        NoahContext context,
        String fieldName)
        throws NoahException;

    public boolean isFieldRequired(
        NoahContext context,
        String fieldName)
        throws NoahException;

    // standard Java Object methods -------------------------------------------

    public boolean equals(Object object);

    /**
     * Takes a raw Object because the interface extends raw Comparable.
     */
    public int compareTo(Object other);
}
