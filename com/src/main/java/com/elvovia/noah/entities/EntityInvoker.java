/*
 * Calls non-public setters and rebind on AbstractEntity through reflection, so framework code can
 * set an entity's UID, version, persistent flag, collection binding and network-serialization
 * flag. Each method looks up its Method on first use, makes it accessible, stores it in a field
 * and reuses it later. Any failure, in the lookup or inside the invoked method, is rethrown as
 * UnsupportedOperationException naming the target.
 */
package com.elvovia.noah.entities;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * This class is used to call certain non-public methods
 * of entities, that are required for the framework methods to work.
 */
public class EntityInvoker implements Serializable {
    private static final long serialVersionUID = 7986036425649437136L;

    /**
     * Method is not serializable, so these handles are transient; after deserialization they are
     * null and are looked up again on the next call.
     */
    transient Method setUIDMethod;
    transient Method setVersionMethod;
    transient Method setIsPersistentMethod;
    transient Method rebindMethod;
    transient Method setNetworkSerializationMethod;

    public void setEntityUID(Entity entity, long uid) {
        try {
            if (setUIDMethod == null) {
                // getDeclaredMethod on AbstractEntity finds the method even though it is not
                // public, and setAccessible lets invoke bypass the access check.
                setUIDMethod = AbstractEntity.class.getDeclaredMethod("setUID",
                        new Class[]{Long.TYPE});
                setUIDMethod.setAccessible(true);
            }
            // The primitive is boxed because invoke takes Object arguments; an exception thrown by
            // setUID itself arrives wrapped and is caught below like a lookup failure.
            setUIDMethod.invoke(entity, new Long(uid));
        } catch (Exception e) {
            throw new UnsupportedOperationException("Entity.setUID", e);
        }
    }

    public void setEntityVersion(Entity entity, int version) {
        try {
            if (setVersionMethod == null) {
                setVersionMethod = AbstractEntity.class.getDeclaredMethod("setVersion",
                        new Class[]{Integer.TYPE});
                setVersionMethod.setAccessible(true);
            }
            setVersionMethod.invoke(entity, new Integer(version));
        } catch (Exception e) {
            throw new UnsupportedOperationException("Entity.setVersion", e);
        }
    }

    public void setEntityIsPersistent(Entity entity, boolean isPersistent) {
        try {
            if (setIsPersistentMethod == null) {
                setIsPersistentMethod = AbstractEntity.class.getDeclaredMethod("setIsPersistent",
                        new Class[]{Boolean.TYPE});
                setIsPersistentMethod.setAccessible(true);
            }
            setIsPersistentMethod.invoke(entity, new Boolean(isPersistent));
        } catch (Exception e) {
            throw new UnsupportedOperationException("Entity.setIsPersistent", e);
        }
    }

    public void rebindEntity(Entity entity, EntityCollection ec) {
        try {
            if (rebindMethod == null) {
                // The lookup matches the declared parameter type exactly, so rebind must be
                // declared with an EntityCollection parameter.
                rebindMethod = AbstractEntity.class.getDeclaredMethod("rebind",
                        new Class[]{EntityCollection.class});
                rebindMethod.setAccessible(true);
            }
            rebindMethod.invoke(entity, ec);
        } catch (Exception e) {
            throw new UnsupportedOperationException("Entity.rebind", e);
        }
    }

    public void setNetworkSerialization(Entity entity, boolean networkSerialization) {
        try {
            if (setNetworkSerializationMethod == null) {
                setNetworkSerializationMethod = AbstractEntity.class.getDeclaredMethod("setNetworkSerialization",
                        new Class[]{Boolean.TYPE});
                setNetworkSerializationMethod.setAccessible(true);
            }
            setNetworkSerializationMethod.invoke(entity, new Boolean(networkSerialization));
        } catch (Exception e) {
            throw new UnsupportedOperationException("Entity.setNetworkSerialization", e);
        }
    }
}
