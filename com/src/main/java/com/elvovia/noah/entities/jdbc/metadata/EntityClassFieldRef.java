/*
 * Wraps one reflected field of an entity class so that mapped columns can read and write it on any
 * entity instance. The field is found with getDeclaredField, so it must be declared on the given
 * class itself; private fields are found, but inherited ones are not. Each reflective read or
 * write enables access just around the call.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

import java.lang.reflect.Field;

public class EntityClassFieldRef {
    Field classField;

    /**
     * Leaves classField null, for subclasses that supply their own accessors.
     */
    protected EntityClassFieldRef() {
        classField = null;
    }

    public EntityClassFieldRef(final Class entityClass, final String fieldName) throws NoSuchFieldException {
        classField = entityClass.getDeclaredField(fieldName);
    }

    public Class getType() {
        return classField.getType();
    }

    public String getName() {
        return classField.getName();
    }

    public Object getValue(final NoahContext context, final Entity entity) throws NoahException {
        if (entity == null) {
            return null;
        }
        // An entity that is not an instance of the field's declaring class is skipped: reads give
        // null and writes do nothing.
        if (!classField.getDeclaringClass().isAssignableFrom(entity.getClass())) {
            return null;
        }

        Object result = null;
        try {
            classField.setAccessible(true);
            result = classField.get(entity);
            classField.setAccessible(false);
        } catch (Exception e) {
            context.handleException(e);
        }
        return result;
    }

    public void setValue(final NoahContext context, final Entity entity, final Object fieldValue) throws NoahException {
        if (entity == null) {
            return;
        }
        if (!classField.getDeclaringClass().isAssignableFrom(entity.getClass())) {
            return;
        }

        try {
            classField.setAccessible(true);
            classField.set(entity, fieldValue);
            classField.setAccessible(false);
        } catch (Exception e) {
            context.handleException(e);
        }
    }
}
