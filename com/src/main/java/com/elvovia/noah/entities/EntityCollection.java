/*
 * Defines the contract every entity collection fulfils: identity and title, index and
 * referential-constraint management, bulk reads through find sets or values tables,
 * constraint-based search, and get, put, update and remove by UID. Many operations come in a short
 * form and a full form. The full form takes a direction, buffer sizes and a static-UID-buffer
 * flag, and AbstractEntityCollection implements the short forms by delegating to the full ones
 * with fixed defaults. Nearly every data operation takes a NoahContext, which an implementation
 * can use to reach its entity base.
 */
package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.find.ValuesTable;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.ref.ReferentialConstraint;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;

import java.io.Serializable;

public interface EntityCollection extends InfoSource, Serializable, Cloneable {
    /**
     * AbstractEntityCollection takes the title from the string dictionary key "Collection.<name>",
     * or uses the name when that key is absent.
     */
    public String getTitle();

    /**
     * In AbstractEntityCollection this can return null when the class cannot be loaded after
     * deserialization.
     */
    public Class getEntityClass();

    public EntityBase getEntityBase(NoahContext context)
        throws NoahException;

    // index management -------------------------------------------------------

    public EntityCollectionSpec getSpec(NoahContext context)
        throws NoahException;

    public TextSearchSpec getTextSearchSpec(NoahContext context, String indexName)
        throws NoahException;

    /**
     * Creates an index described by a text search spec; getTextSearchSpec above reads such a spec
     * back.
     */
    public void createEntityIndex(NoahContext context, String indexName,
        TextSearchSpec searchSpec)
        throws NoahException;

    public void createEntityIndex(NoahContext context, String fieldName)
        throws NoahException;

    /**
     * When enforceUniqueness is true, the index is declared as unique.
     */
    public void createEntityIndex(
        NoahContext context,
        String fieldName,
        boolean enforceUniqueness)
        throws NoahException;

    public void createEntityIndex(NoahContext context, String[] fieldNames)
        throws NoahException;

    /**
     * Field order is significant, since EntityCollectionIndexSpec.matches compares names position
     * by position.
     */
    public void createEntityIndex(
        NoahContext context,
        String[] fieldNames,
        boolean enforceUniqueness)
        throws NoahException;

    public EntityCollectionIndexSpec[] getIndexes(NoahContext context) throws NoahException;

    public boolean hasIndexOn(NoahContext context, String fieldName) throws NoahException;

    public Object[] findValuesHole(
        NoahContext context,
        String indexedFieldName,
        Object startValue,
        int maxSize)
        throws NoahException;

    /**
     * Referential constraints added here are reported by getReferentialConstraints.
     */
    public void addReferentialConstraint(NoahContext context, ReferentialConstraint constraint)
        throws NoahException;

    public ReferentialConstraint[] getReferentialConstraints(NoahContext context) throws NoahException;

    // read multiple Entities' values (convenience collection management methods)---------------------

    public EntityFindSet getEntities(
            NoahContext context,
            int direction,
            int entityBufferSize,
            int uidBufferSize,
            boolean uidBufferStatic)
            throws NoahException;

    /**
     * Short form whose batch size serves as the UID buffer size of the full form.
     */
    public EntityFindSet getEntities(NoahContext context, int batchSize)
        throws NoahException;

    /**
     * Returns one entity per UID, in the same order as the input.
     */
    public Entity[] getEntities(NoahContext context, long[] entityUIDs)
        throws NoahException;

    /**
     * Builds a values table for the given fields from the entities with these UIDs.
     */
    public ValuesTable getValues(
        NoahContext context,
        String[] fieldNames,
        EntityCollectionSorting sorting,
        long[] entityUIDs)
        throws NoahException;

    public ValuesFindSet getValues(
            NoahContext context,
            String[] fieldNames,
            int direction,
            int valuesBufferSize,
            int uidBufferSize,
            boolean uidBufferStatic)
            throws NoahException;

    // create query related objects (constraints, index filters, indexable filters) --------------

    // returns the constraints class, or null if the collection has none
    public Class getConstraintsClass(NoahContext context)
        throws NoahException;

    // returns null if there is no constraints class
    public EntityFindConstraints createConstraints(NoahContext context)
        throws NoahException;

    // search entities by constraints and/or by values search filters ---------

    public EntityFindSet findEntities(
        NoahContext context,
        EntityFindConstraints constraints,
        int batchSize)
        throws NoahException;

    /**
     * Full form behind the batch-size overload above.
     */
    public EntityFindSet findEntities(
            NoahContext context,
            EntityFindConstraints constraints,
            int direction,
            int entityBufferSize,
            int uidBufferSize,
            boolean uidBufferStatic)
        throws NoahException;

    public ValuesFindSet findValues(
        NoahContext context,
        String[] fieldNames,
        EntityFindConstraints constraints,
        int batchSize)
        throws NoahException;

    public ValuesFindSet findValues(
            NoahContext context,
            String[] fieldNames,
            EntityFindConstraints constraints,
            int direction,
            int valuesBufferSize,
            int uidBufferSize,
            boolean uidBufferStatic)
        throws NoahException;

    /**
     * Returns an int count.
     */
    public int getSize(NoahContext context)
        throws NoahException;

    // get and put by UID and other methods -----------------------------------

    public EntityCollectionRef getCollectionRef(NoahContext context)
        throws NoahException;

    // tells whether the entities of this collection stand in for entities
    // stored in other collections
    public boolean isProxyCollection();

    // returns the underlying entity for the given UID
    public Entity getActualEntity(NoahContext context, long entityUID)
        throws NoahException;

    // get and put by UID and other methods

    public boolean isPersistent(NoahContext context)
        throws NoahException;

    public boolean isValidUID(NoahContext context, long entityUID)
        throws NoahException;

    public Entity getEntity(NoahContext context, long entityUID)
        throws NoahException;

    /**
     * When ignoreBLOBs is true, BLOB fields may be left out; the two-argument form passes false.
     */
    public Entity getEntity(NoahContext context, long entityUID, boolean ignoreBLOBs)
        throws NoahException;

    /**
     * Shorter form of the put variant that takes a validation flag and implementation flags.
     */
    public long putEntity(NoahContext context, Entity entity)
        throws NoahException;

    /**
     * Variant that can skip validation and passes flags to the implementation.
     */
    public long putEntity(NoahContext context, Entity entity,
        boolean validate, int flags) throws NoahException;

    // update and remove entities from entity collection

    public void updateEntities(
        NoahContext context,
        EntityFindConstraints constraints,
        EntityCollectionUpdateAgent updater)
        throws NoahException;

    /**
     * Removes a single entity by UID.
     */
    public void removeEntity(NoahContext context, long entityUID)
        throws NoahException;

    /**
     * Its three flags are named after the Entity callbacks validateRemove, onBeforeRemove and
     * onAfterRemove.
     */
    public void removeEntity(NoahContext context, long entityUID,
        boolean validateRemove, boolean onBeforeRemove, boolean onAfterRemove)
        throws NoahException;

    /**
     * Takes the entity object instead of its UID.
     */
    public void removeEntity(NoahContext context, Entity entity)
        throws NoahException;

    public void removeEntities(NoahContext context, EntityFindConstraints constraints)
        throws NoahException;

    /**
     * Bulk form with the same three callback flags as the single-entity removal.
     */
    public void removeEntities(
        NoahContext context,
        EntityFindConstraints constraints,
        boolean validateRemove,
        boolean onBeforeRemove,
        boolean onAfterRemove)
        throws NoahException;
}
