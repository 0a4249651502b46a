/*
 * Points at an entity field through the EntityFields lookup instead of Java reflection. It uses
 * the parent's no-argument constructor, so the reflected field stays null. Type, name and value
 * reads all go through fieldRef instead.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.ref.EntityFieldRef;

public class EntitySyntheticFieldRef extends EntityClassFieldRef {
    EntityFieldRef fieldRef;

    public EntitySyntheticFieldRef(final Class entityClass, final String fieldName) throws NoahException {
        // The lookup runs once at construction, and every later call reuses this fieldRef.
        fieldRef = EntityFields.getField(entityClass, fieldName);
    }

    @Override
    public Class getType() {
        return fieldRef.getType();
    }

    @Override
    public String getName() {
        return fieldRef.getFieldName();
    }

    @Override
    public Object getValue(final NoahContext context, final Entity entity) throws NoahException {
        return fieldRef.getValue(context, entity);
    }

    @Override
    public void setValue(final NoahContext context, final Entity entity, final Object fieldValue) throws NoahException {
    }
}
