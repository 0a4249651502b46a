/*
 * Holds a fixed array of entities in memory and answers reads from it, while writes, removals,
 * index creation and constraint handling are refused. setEntities builds a UID-to-entity map
 * beside the array; UID checks and entity lookups read only that map, while size and the find sets
 * read the array itself. The get and find methods return find sets that window the array from a
 * 1-based start position. Refused operations raise UnsupportedOperationException and hand it to
 * the context's exception handler.
 */
package com.elvovia.noah.entities.immutable;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntityCollection;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.EntityCollectionUpdateAgent;
import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.ref.ReferentialConstraint;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;

import java.util.HashMap;
import java.util.List;

public class ImmutableEntityCollection extends AbstractEntityCollection
{
    private static final long serialVersionUID = -3116046930543179959L;
    /**
     * Backing array; the find sets in this package read it directly, using a 1-based position
     * minus one as the index.
     */
    Entity[] entities;
    /**
     * Map from UID to entity, rebuilt on every setEntities call; if two entities share a UID, the
     * later one in the array wins.
     */
    HashMap<Long, Entity> uidIndex;

    /**
     * Shared zero-length result for getIndexes, so no array is allocated per call.
     */
    protected static final EntityCollectionIndexSpec[] emptyIndexes = new EntityCollectionIndexSpec[0];

    public ImmutableEntityCollection(String name, Class entityClass, Entity[] entities)
    {
        super(null, 0, name, entityClass);
        // The array is stored without copying, so later changes to the caller's array show up in
        // reads of the array but not in the UID map.
        setEntities(entities);
    }

    public ImmutableEntityCollection(String name, Class entityClass, List<? extends Entity> entities)
    {
        super(null, 0, name, entityClass);
        // toArray copies the list into a new array of the list's size, so later list changes do
        // not reach this collection.
        setEntities(entities.toArray(new Entity[entities.size()]));
    }

    /**
     * Replaces the array and rebuilds the UID map from scratch. A null array leaves the map empty,
     * so getSize returns 0 and every UID lookup finds nothing. A non-null array must not contain
     * null elements, because getUID is called on each one.
     */
    public void setEntities(Entity[] entities)
    {
        this.entities = entities;
        this.uidIndex = new HashMap<Long, Entity>();
        if (entities == null)
        {
            return;
        }
        for (Entity entity : entities)
        {
            this.uidIndex.put(new Long(entity.getUID()), entity);
        }
    }

    @Override
    public EntityCollectionSpec getSpec(NoahContext ctx) throws NoahException
    {
        // No spec is kept, so callers always receive null.
        return null;
    }

    public TextSearchSpec getTextSearchSpec(NoahContext ctx, String fieldName) throws NoahException
    {
        // The exception is passed to ctx.handleException; if that call returns, the method yields
        // null.
        try
        {
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
            return null;
        }
    }

    public void createEntityIndex(NoahContext ctx, String name, TextSearchSpec tsspec) throws NoahException
    {
        // Index creation is refused in the same way, with the exception routed through the
        // context.
        try
        {
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
        }
    }

    public void createEntityIndex(NoahContext ctx, String fieldName, boolean unique) throws NoahException
    {
        try
        {
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
        }
    }

    public void createEntityIndex(NoahContext ctx, String[] fieldNames, boolean unique) throws NoahException
    {
        try
        {
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
        }
    }

    public EntityCollectionIndexSpec[] getIndexes(NoahContext ctx) throws NoahException
    {
        // Always the same shared empty array, matching hasIndexOn, which answers false for every
        // field.
        return emptyIndexes;
    }

    public boolean hasIndexOn(NoahContext ctx, String fieldName) throws NoahException
    {
        return false;
    }

    public Object[] findValuesHole(NoahContext ctx, String fieldName, Object value, int operator) throws NoahException
    {
        // No hole search is done; null comes back for any field, value or operator.
        return null;
    }

    public void addReferentialConstraint(NoahContext ctx, ReferentialConstraint refc) throws NoahException
    {
        // Constraints cannot be attached; the exception goes to ctx.handleException.
        try
        {
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
        }
    }

    public ReferentialConstraint[] getReferentialConstraints(NoahContext ctx) throws NoahException
    {
        // If ctx.handleException returns, null is returned instead of a constraint list.
        try
        {
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
            return null;
        }
    }

    @Override
    public EntityFindSet getEntities(NoahContext ctx, int start, int count, int timeout, boolean keepalive) throws NoahException
    {
        // The find set covers positions from start to the end of the array; count, timeout and
        // keepalive do not affect it.
        return new ImmutableEntityFindSet(this, start, count);
    }

    @Override
    public ValuesFindSet getValues(NoahContext ctx, String[] fieldNames, int start, int count, int timeout,
            boolean keepalive) throws NoahException
    {
        // The values find set copies the requested fields of the entities from start on into a
        // table when it is built.
        return new ImmutableValuesFindSet(ctx, this, fieldNames, start, count);
    }

    @Override
    public Class getConstraintsClass(NoahContext ctx) throws NoahException
    {
        return null;
    }

    @Override
    public EntityFindSet findEntities(NoahContext ctx, EntityFindConstraints constraints, int start, int count, int timeout,
            boolean keepalive) throws NoahException
    {
        // Builds the same window as getEntities; the constraints argument is not read, so every
        // entity from start on is included.
        return new ImmutableEntityFindSet(this, start, count);
    }

    @Override
    public ValuesFindSet findValues(NoahContext ctx, String[] fieldNames, EntityFindConstraints constraints, int start,
            int count, int timeout, boolean keepalive) throws NoahException
    {
        // Like getValues, the constraints do not narrow the rows.
        return new ImmutableValuesFindSet(ctx, this, fieldNames, start, count);
    }

    @Override
    public int getSize(NoahContext ctx) throws NoahException
    {
        // A null array counts as empty.
        return this.entities == null ? 0 : this.entities.length;
    }

    @Override
    public boolean isValidUID(NoahContext ctx, long uid) throws NoahException
    {
        // Boxes the uid and checks the map, so validity reflects the last setEntities call.
        return this.uidIndex.get(new Long(uid)) != null;
    }

    @Override
    public Entity getEntity(NoahContext ctx, long uid) throws NoahException
    {
        return this.uidIndex.get(new Long(uid));
    }

    @Override
    public Entity getEntity(NoahContext ctx, long uid, boolean usecache) throws NoahException
    {
        // usecache makes no difference, because the map is the only source.
        return this.uidIndex.get(new Long(uid));
    }

    @Override
    public long putEntity(NoahContext ctx, Entity entity) throws NoahException
    {
        try
        {
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
            // Reached only if ctx.handleException returns; nothing is stored.
            return Long.MAX_VALUE;
        }
    }

    @Override
    public long putEntity(NoahContext ctx, Entity entity, boolean validate, int flags) throws NoahException
    {
        try
        {
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
            // The validate and flags arguments are not consulted before the operation is refused.
            return Long.MAX_VALUE;
        }
    }

    @Override
    public void updateEntities(NoahContext ctx, EntityFindConstraints constraints, EntityCollectionUpdateAgent agent)
            throws NoahException
    {
        try
        {
            // Bulk updates are refused whatever the constraints or agent.
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
        }
    }

    @Override
    public void removeEntity(NoahContext ctx, long uid) throws NoahException
    {
        try
        {
            // Removal by UID is refused; the array and map stay as they are.
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
        }
    }

    @Override
    public void removeEntity(NoahContext ctx, long uid, boolean validate, boolean recurse, boolean ignoreReferential)
            throws NoahException
    {
        try
        {
            // The validation, recursion and referential flags do not change the outcome.
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
        }
    }

    @Override
    public void removeEntity(NoahContext ctx, Entity entity) throws NoahException
    {
        try
        {
            // Removal by entity is refused in the same way.
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
        }
    }

    @Override
    public void removeEntities(NoahContext ctx, EntityFindConstraints constraints) throws NoahException
    {
        try
        {
            // Constraint-based removal is refused before the constraints are read.
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
        }
    }

    @Override
    public void removeEntities(NoahContext ctx, EntityFindConstraints constraints, boolean validate, boolean recurse,
            boolean ignoreReferential) throws NoahException
    {
        try
        {
            // The flags are not read; the exception goes to the context.
            throw new UnsupportedOperationException();
        }
        catch (Exception e)
        {
            ctx.handleException(e);
        }
    }

    public ImmutableEntityCollection clone()
    {
        try
        {
            // Any exception from the superclass clone becomes an InternalError, so callers need
            // not handle a checked exception.
            return (ImmutableEntityCollection) super.clone();
        }
        catch (Exception e)
        {
            // should never happen
            throw new InternalError("ImmutableEntityCollection.clone()");
        }
    }

    public boolean isPersistent(NoahContext ctx) throws NoahException
    {
        // Contents live only in this object, so the collection reports itself as not persistent.
        return false;
    }
}
