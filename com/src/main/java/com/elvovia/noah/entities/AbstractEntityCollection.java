/*
 * Provides the shared base for entity collections. It keeps a collection's identity (uid, name,
 * entity class) and its owning base, and it turns the short overloads of the collection interface
 * into calls on the full abstract forms that concrete subclasses supply. The base and the Class
 * object are transient, so the constructor also records the provider UID, the base UID and the
 * class name. After deserialization, getEntityBase and getEntityClass rebuild the missing objects
 * from those saved values on first use. The lookup-by-UID-list, values-table, constraint-creation
 * and reference helpers all rest on getEntity and getConstraintsClass, so a subclass's versions of
 * those decide how the helpers behave.
 */
package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.find.ValuesTable;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.entities.ref.ReferentialConstraint;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;

public abstract class AbstractEntityCollection implements EntityCollection {
    /**
     * Fixed serial version, so serialized collections stay readable as long as the field layout
     * stays compatible.
     */
    static private final long serialVersionUID = 4357665255522623259L;

    /**
     * Not serialized; getEntityBase restores it from providerUID and baseUID.
     */
    private transient EntityBase base;
    /**
     * Set to -1 when the collection is built without a base.
     */
    private int providerUID;
    /**
     * Set to Long.MAX_VALUE (the same value as Entity.NULL_UID) when the collection is built
     * without a base.
     */
    private long baseUID;

    private long uid;
    private String name;
    /**
     * Serialized form of the entity class, used by getEntityClass to reload the transient Class
     * field with Class.forName.
     */
    private String entityClassName;
    private transient Class entityClass;

    // statics ----------------------------------------------------------------

    public static String getCollectionTitle(String collectionName) {
        // Looks up the dictionary key "Collection." followed by the name and falls back to the raw
        // name when the key is absent. For example, "Orders" is looked up as "Collection.Orders"
        // and returned unchanged if no such string exists.
        StringDictionary stringDict = StringDictionary.getInstance();

        StringBuffer buffer = new StringBuffer(80);
        buffer.append("Collection.").append(collectionName);
        String string = buffer.toString();

        if (!stringDict.stringExists(string)) {
            return collectionName;
        }
        else {
            return stringDict.getString(string);
        }
    }

    // construction -----------------------------------------------------------

    protected AbstractEntityCollection(
        EntityBase base,
        long uid,
        String name,
        Class entityClass) {

        // entityClass must be non-null because its name is read at once, while base may be null;
        // in that case the sentinel UIDs below are what a later getEntityBase passes to the
        // entities service.
        this.base = base;
        if (base != null) {
            providerUID = base.getProviderUID();
            baseUID = base.getUID();
        }
        else {
            providerUID = -1;
            baseUID = Long.MAX_VALUE;
        }

        this.uid = uid;

        this.name = name;
        entityClassName = entityClass.getName();
        this.entityClass = entityClass;
    }

    // InfoSource interface

    public long getUID() {
        return uid;
    }

    public final String getInfoSourceName() {
        return name;
    }

    public final String getTitle() {
        return getCollectionTitle(getInfoSourceName());
    }

    public final Class getEntityClass() {
        // Only happens after deserialization. A failed load is swallowed and null is returned, and
        // the next call tries again.
        if (entityClass == null) {
            try {
                entityClass = Class.forName(entityClassName);
            }
            catch (Exception e) {
            }
        }
        return entityClass;
    }

    public final EntityBase getEntityBase(NoahContext context)
        throws NoahException {
        // Resolved through the context's node and entities service with the saved UIDs, then
        // cached, so the context is only needed on the first call after deserialization.
        if (base == null) {
            base =
                context
                    .getNode()
                    .getEntitiesService()
                    .getEntityBase(providerUID, baseUID);
        }
        return base;
    }

    public final InfoSource getParentInfoSource(NoahContext context)
        throws NoahException {
        // In the InfoSource hierarchy, a collection's parent is its entity base.
        return getEntityBase(context);
    }

    public abstract EntityCollectionSpec getSpec(NoahContext context)
        throws NoahException;

    public abstract TextSearchSpec getTextSearchSpec(
        NoahContext context,
        String fieldName)
        throws NoahException;

    public void createEntityIndex(NoahContext context, String fieldName)
        throws NoahException {
        // A single-field index made this way does not enforce uniqueness.
        createEntityIndex(context, fieldName, false);
    }

    public abstract void createEntityIndex(
        NoahContext context,
        String fieldName,
        TextSearchSpec searchSpec)
        throws NoahException;

    public abstract void createEntityIndex(
        NoahContext context,
        String fieldName,
        boolean enforceUniqueness)
        throws NoahException;

    public void createEntityIndex(NoahContext context, String[] fieldNames)
        throws NoahException {
        // A multi-field index made this way does not enforce uniqueness.
        createEntityIndex(context, fieldNames, false);
    }

    public abstract void createEntityIndex(
        NoahContext context,
        String[] fieldNames,
        boolean enforceUniqueness)
        throws NoahException;

    public abstract EntityCollectionIndexSpec[] getIndexes(NoahContext context)
        throws NoahException;

    public abstract boolean hasIndexOn(NoahContext context, String fieldName)
        throws NoahException;

    public abstract Object[] findValuesHole(
        NoahContext context,
        String indexedFieldName,
        Object startValue,
        int maxSize)
        throws NoahException;

    public abstract void addReferentialConstraint(
        NoahContext context,
        ReferentialConstraint constraint)
        throws NoahException;

    // create filters and cursors returned with relative gets - - - - - - - - -

    public EntityFindSet getEntities(NoahContext context, int batchSize)
        throws NoahException {
        // The batch size becomes the UID buffer size, with direction 1, entity buffer size -1 and
        // a non-static UID buffer; findEntities and findValues below use the same defaults.
        return getEntities(context, 1, -1, batchSize, false);
    }

    public abstract EntityFindSet getEntities(
        NoahContext context,
        int direction,
        int entityBufferSize,
        int uidBufferSize,
        boolean uidBufferStatic)
        throws NoahException;

    public Entity[] getEntities(NoahContext context, long[] entityUIDs)
        throws NoahException {
        // Makes one getEntity call per UID, so the result has the same length and order as the
        // input; an empty array gives an empty result and a null array throws
        // NullPointerException.
        int size = entityUIDs.length;
        Entity[] result = new Entity[size];
        for (int i = 0; i < size; ++i) {
            result[i] = getEntity(context, entityUIDs[i]);
        }
        return result;
    }

    public ValuesTable getValues(
        NoahContext context,
        String[] fieldNames,
        EntityCollectionSorting sorting,
        long[] entityUIDs)
        throws NoahException {
        // Loads the full entities first, then builds the table from them using this collection's
        // entity class.
        Entity[] entities = getEntities(context, entityUIDs);
        return new ValuesTable(
            context,
            fieldNames,
            entities,
            getEntityClass());
    }

    public abstract ValuesFindSet getValues(
        NoahContext context,
        String[] fieldNames,
        int direction,
        int valuesBufferSize,
        int uidBufferSize,
        boolean uidBufferStatic)
        throws NoahException;

    // find relative methods - - - - - - - - - - - - - - - - - - - - - - - - - -

    public abstract Class getConstraintsClass(NoahContext context)
        throws NoahException;

    public EntityFindConstraints createConstraints(NoahContext context)
        throws NoahException {
        Class clazz = getConstraintsClass(context);
        // Returns null when there is no constraints class; the class needs an accessible
        // no-argument constructor, and a failed instantiation throws a NoahException.
        if (clazz == null) {
            return null;
        }
        EntityFindConstraints result = null;
        try {
            // The cast is inside the try, so a class that does not implement EntityFindConstraints
            // also ends as a wrapped NoahException.
            result = (EntityFindConstraints)clazz.newInstance();
        }
        catch (Exception e) {
            throw NoahException.toNoahException(e);
        }
        return result;
    }

    public EntityFindSet findEntities(
        NoahContext context,
        EntityFindConstraints constraints,
        int batchSize)
        throws NoahException {
        // Uses the same direction and buffer defaults as getEntities(context, batchSize).
        return findEntities(
            context,
            constraints,
            1,
            -1,
            batchSize,
            false);
    }

    public abstract EntityFindSet findEntities(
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
        throws NoahException {
        // Uses the same direction and buffer defaults as getEntities(context, batchSize).
        return findValues(context, fieldNames, constraints,
            1,
            -1,
            batchSize,
            false);
    }

    public abstract ValuesFindSet findValues(
        NoahContext context,
        String[] fieldNames,
        EntityFindConstraints constraints,
        int direction,
        int valuesBufferSize,
        int uidBufferSize,
        boolean uidBufferStatic)
        throws NoahException;

    public abstract int getSize(NoahContext context)
        throws NoahException;

    public final <T extends Entity> EntityRef<T> getEntityRef(NoahContext context, T entity)
        throws NoahException {
        // A null entity gives a reference with null collection and entity instead of an error.
        if (entity == null) {
            return new EntityRef<>(context, null, null);
        }
        // The collection reference comes from the entity's own collection, which need not be this
        // one.
        EntityCollection collection = entity.getCollection();
        EntityCollectionRef collectionRef = new EntityCollectionRef(context, collection);
        return new EntityRef<>(context, collectionRef, entity);
    }

    public EntityCollectionRef getCollectionRef(NoahContext context)
        throws NoahException {
        return new EntityCollectionRef(context, this);
    }

    public boolean isProxyCollection() {
        // Subclasses whose entities stand for entities in other collections override this together
        // with getActualEntity.
        return false;
    }

    public Entity getActualEntity(NoahContext context, long entityUID)
        throws NoahException {
        // For a non-proxy collection, the stored entity is already the actual one.
        return getEntity(context, entityUID);
    }

    // basic I/O methods (get, put, update, remove) - - - - - - - - - - - - - - -

    public abstract boolean isValidUID(NoahContext context, long entityUID)
        throws NoahException;

    public Entity getEntity(NoahContext context, long entityUID)
        throws NoahException {
        // BLOB fields are loaded (ignoreBLOBs is false).
        return getEntity(context, entityUID, false);
    }

    public abstract Entity getEntity(
        NoahContext context,
        long entityUID,
        boolean ignoreBLOBs)
        throws NoahException;

    public abstract long putEntity(NoahContext context, Entity entity)
        throws NoahException;

    public abstract void updateEntities(
        NoahContext context,
        EntityFindConstraints constraints,
        EntityCollectionUpdateAgent updater)
        throws NoahException;

    public abstract void removeEntity(NoahContext context, long entityUID)
        throws NoahException;

    public abstract void removeEntities(
        NoahContext context,
        EntityFindConstraints constraints)
        throws NoahException;

    public abstract void removeEntities(
        NoahContext context,
        EntityFindConstraints constraints,
        boolean validateRemove,
        boolean onBeforeRemove,
        boolean onAfterRemove)
        throws NoahException;

    public String toString() {
        // Returns the raw name, not the dictionary title from getTitle.
        return getInfoSourceName();
    }
}
