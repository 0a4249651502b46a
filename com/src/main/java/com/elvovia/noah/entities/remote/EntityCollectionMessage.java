/*
 * Carries requests about entity collections inside one entity base to the node that holds them,
 * and returns the same object with the results filled in. Each static factory sets the action code
 * and resets every other field to null, false, zero or Long.MAX_VALUE. process looks up the base
 * by provider and base UID and runs the action on it. If the action produced a collection, process
 * copies that collection's UID, name, constraints class, proxy and persistence flags and index
 * specs into the message. Entity classes travel as class names and are resolved with Class.forName
 * where process runs.
 */
package com.elvovia.noah.entities.remote;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.ref.ReferentialConstraint;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;
import com.elvovia.noah.server.messages.NoahMessage;
import com.elvovia.noah.server.services.entities.EntitiesService;

/**
 * process returns the message with its request fields as they were sent, for example the spec of a
 * create request, unless an action overwrites them.
 */
public class EntityCollectionMessage extends NoahMessage {

    private static final long serialVersionUID = -7312660443434112592L;

    /**
     * Together with baseUID, selects the base through the entities service.
     */
    int providerUID;
    long baseUID; // only make sure that base exists before processing.

    /**
     * Action codes read by process and toString; each factory sets exactly one of them.
     */
    static final int CREATE = 1;
    static final int CREATE_TEMP = 2;
    static final int GET = 3;
    static final int GET_NAMES = 4;
    static final int GET_SPEC = 5;
    static final int GET_REF_CONSTR = 6;
    static final int GET_VALUES_HOLE = 7;

    int action;

    /**
     * Long.MAX_VALUE when the request does not name a collection by UID; after processing it holds
     * the UID of the collection that was found or created.
     */
    long collectionUID;
    /**
     * Input for a temporary collection or a lookup by name, and output after any action that
     * yields a collection.
     */
    String collectionName;
    /**
     * Input for temporary collections; filled in as output only by GET.
     */
    String entityClassName;
    String constraintsClassName;
    boolean isProxyCollection;
    boolean isPersistent;
    /**
     * Input for CREATE and output of GET_SPEC.
     */
    EntityCollectionSpec spec;
    EntityCollectionIndexSpec[] indexSpecs;
    String[] collectionNames;
    ReferentialConstraint[] refConstraints;
    
    /**
     * Filled by the values-hole action with whatever findValuesHole returns; the next three fields
     * are that action's input.
     */
    Object[] valuesHoleBounds;
    String fieldName; // values hole
    Object startValue; // values hole
    int minHoleSize; // values hole

    /**
     * The spec alone defines the new collection; its UID and name are filled in from the created
     * collection.
     */
    public static EntityCollectionMessage msgCreateEntityCollection(int providerUID, long baseUID,
                                                                    EntityCollectionSpec spec) {
        EntityCollectionMessage msg = new EntityCollectionMessage();
        msg.providerUID = providerUID;
        msg.baseUID = baseUID;
        msg.action = CREATE;
        msg.collectionName = null;
        msg.collectionUID = Long.MAX_VALUE;
        msg.entityClassName = null;
        msg.constraintsClassName = null;
        msg.isProxyCollection = false;
        msg.isPersistent = false;
        msg.spec = spec;
        msg.indexSpecs = null;
        msg.collectionNames = null;
        msg.refConstraints = null;
        msg.valuesHoleBounds = null;
        msg.fieldName = null;
        msg.startValue = null;
        msg.minHoleSize = 0;
        return msg;
    }
    
    /**
     * Only the class name is sent, so the class must be loadable by name where process runs.
     */
    public static EntityCollectionMessage msgCreateTempEntityCollection(int providerUID, long baseUID,
                                                                    String name, Class entityClass) {
        EntityCollectionMessage msg = new EntityCollectionMessage();
        msg.providerUID = providerUID;
        msg.baseUID = baseUID;
        msg.action = CREATE_TEMP;
        msg.collectionName = name;
        msg.collectionUID = Long.MAX_VALUE;
        msg.entityClassName = entityClass.getName();
        msg.constraintsClassName = null;
        msg.isProxyCollection = false;
        msg.isPersistent = false;
        msg.spec = null;
        msg.indexSpecs = null;
        msg.collectionNames = null;
        msg.refConstraints = null;
        msg.valuesHoleBounds = null;
        msg.fieldName = null;
        msg.startValue = null;
        msg.minHoleSize = 0;
        return msg;
    }

    /**
     * A non-null name makes process look the collection up by name.
     */
    public static EntityCollectionMessage msgGetEntityCollection(int providerUID, long baseUID,
                                                                 String collectionName) {
        EntityCollectionMessage msg = new EntityCollectionMessage();
        msg.providerUID = providerUID;
        msg.baseUID = baseUID;
        msg.action = GET;
        msg.collectionName = collectionName;
        msg.collectionUID = Long.MAX_VALUE;
        msg.entityClassName = null;
        msg.constraintsClassName = null;
        msg.isProxyCollection = false;
        msg.isPersistent = false;
        msg.spec = null;
        msg.indexSpecs = null;
        msg.collectionNames = null;
        msg.refConstraints = null;
        msg.valuesHoleBounds = null;
        msg.fieldName = null;
        msg.startValue = null;
        msg.minHoleSize = 0;
        return msg;
    }

    /**
     * The name is null, so process looks the collection up by this UID.
     */
    public static EntityCollectionMessage msgGetEntityCollection(int providerUID, long baseUID,
                                                                 long collectionUID) {
        EntityCollectionMessage msg = new EntityCollectionMessage();
        msg.providerUID = providerUID;
        msg.baseUID = baseUID;
        msg.action = GET;
        msg.collectionName = null;
        msg.collectionUID = collectionUID;
        msg.entityClassName = null;
        msg.constraintsClassName = null;
        msg.isProxyCollection = false;
        msg.isPersistent = false;
        msg.spec = null;
        msg.indexSpecs = null;
        msg.collectionNames = null;
        msg.refConstraints = null;
        msg.valuesHoleBounds = null;
        msg.fieldName = null;
        msg.startValue = null;
        msg.minHoleSize = 0;
        return msg;
    }

    /**
     * The name list is the only result; no collection is looked up, so the per-collection fields
     * stay at their reset values.
     */
    public static EntityCollectionMessage msgGetEntityCollectionNames(int providerUID, long baseUID) {
        EntityCollectionMessage msg = new EntityCollectionMessage();
        msg.providerUID = providerUID;
        msg.baseUID = baseUID;
        msg.action = GET_NAMES;
        msg.collectionName = null;
        msg.collectionUID = Long.MAX_VALUE;
        msg.entityClassName = null;
        msg.constraintsClassName = null;
        msg.isProxyCollection = false;
        msg.isPersistent = false;
        msg.spec = null;
        msg.indexSpecs = null;
        msg.collectionNames = null;
        msg.refConstraints = null;
        msg.valuesHoleBounds = null;
        msg.fieldName = null;
        msg.startValue = null;
        msg.minHoleSize = 0;
        return msg;
    }
    
    public static EntityCollectionMessage msgGetCollectionSpec(int providerUID,
                                                long baseUID, long collectionUID) {
        EntityCollectionMessage msg = new EntityCollectionMessage();
        msg.providerUID = providerUID;
        msg.baseUID = baseUID;
        msg.action = GET_SPEC;
        msg.collectionName = null;
        msg.collectionUID = collectionUID;
        msg.entityClassName = null;
        msg.constraintsClassName = null;
        msg.isProxyCollection = false;
        msg.isPersistent = false;
        msg.spec = null;
        msg.indexSpecs = null;
        msg.collectionNames = null;
        msg.refConstraints = null;
        msg.valuesHoleBounds = null;
        msg.fieldName = null;
        msg.startValue = null;
        msg.minHoleSize = 0;
        return msg;
    }
    
    public static EntityCollectionMessage msgGetRefConstraints(int providerUID,
                                                long baseUID, long collectionUID) {
        EntityCollectionMessage msg = new EntityCollectionMessage();
        msg.providerUID = providerUID;
        msg.baseUID = baseUID;
        msg.action = GET_REF_CONSTR;
        msg.collectionName = null;
        msg.collectionUID = collectionUID;
        msg.entityClassName = null;
        msg.constraintsClassName = null;
        msg.isProxyCollection = false;
        msg.isPersistent = false;
        msg.spec = null;
        msg.indexSpecs = null;
        msg.collectionNames = null;
        msg.refConstraints = null;
        msg.valuesHoleBounds = null;
        msg.fieldName = null;
        msg.startValue = null;
        msg.minHoleSize = 0;
        return msg;
    }

    /**
     * fieldName, startValue and minHoleSize are passed unchanged to the collection's
     * findValuesHole.
     */
    public static EntityCollectionMessage msgFindValuesHole(int providerUID,long baseUID,
                                                            long collectionUID, String fieldName,
                                                            Object startValue, int minHoleSize) {
        EntityCollectionMessage msg = new EntityCollectionMessage();
        msg.providerUID = providerUID;
        msg.baseUID = baseUID;
        msg.action = GET_VALUES_HOLE;
        msg.collectionName = null;
        msg.collectionUID = collectionUID;
        msg.entityClassName = null;
        msg.constraintsClassName = null;
        msg.isProxyCollection = false;
        msg.isPersistent = false;
        msg.spec = null;
        msg.indexSpecs = null;
        msg.collectionNames = null;
        msg.refConstraints = null;
        msg.valuesHoleBounds = null;
        msg.fieldName = fieldName;
        msg.startValue = startValue;
        msg.minHoleSize = minHoleSize;
        return msg;
    }
    
    /**
     * Protected so that instances come from the factories, which assign every field.
     */
    protected EntityCollectionMessage() { }

    public NoahMessage process(NoahContext context) throws NoahException {
        try {
            EntitiesService entitiesService = context.getNode().getEntitiesService();
            // An unknown base skips the whole switch, leaving collection null and returning the
            // message with its request values.
            EntityBase base = entitiesService.getEntityBase(providerUID, baseUID);
            EntityCollection collection = null;
            if(base != null) {
                switch(action) {
                case CREATE:
                    collection = base.createEntityCollection(context, spec);
                    break;
                case CREATE_TEMP:
                    // Throws ClassNotFoundException if the name does not resolve here; the
                    // exception is caught below and passed to the context.
                    Class entityClass = Class.forName(entityClassName);
                    collection = base.createTempEntityCollection(context, collectionName, entityClass);
                    break;
                case GET:
                    // A non-null name takes precedence over the UID.
                    collection = collectionName != null
                                        ? base .getEntityCollection(context, collectionName)
                                        : base.getEntityCollection(context, collectionUID);
                    // A failed lookup leaves entityClassName null and skips the common block,
                    // which lets the caller see that the collection was not found.
                    entityClassName = collection != null ? collection.getEntityClass().getName() : null;
                    break;
                case GET_SPEC:
                    collection = base.getEntityCollection(context, collectionUID);
                    // GET_SPEC, GET_REF_CONSTR and GET_VALUES_HOLE also set collection, so the
                    // common block below refreshes the collection fields alongside their specific
                    // results.
                    spec = collection.getSpec(context);
                    break;
                case GET_NAMES:
                    // Leaves collection null, so the block below does not run.
                    collectionNames = base.getEntityCollectionNames(context); 
                    break;
                case GET_REF_CONSTR:
                    collection = base.getEntityCollection(context, collectionUID);
                    refConstraints = collection.getReferentialConstraints(context);
                    break;
                case GET_VALUES_HOLE:
                    collection = base.getEntityCollection(context, collectionUID);
                    valuesHoleBounds = collection.findValuesHole(context, fieldName,
                                                                 startValue, minHoleSize);
                    break;
                }
            }
            if(collection != null) { // identical actions for everything that uses collection
                collectionUID = collection.getUID();
                collectionName = collection.getInfoSourceName();
                // Only the name of the constraints class is sent back.
                constraintsClassName = collection.getConstraintsClass(context).getName();
                isProxyCollection = collection.isProxyCollection();
                isPersistent = collection.isPersistent(context);
                indexSpecs = collection.getIndexes(context);
            }
        } catch(Exception e) {
            // Exceptions, including a failed class lookup, go to the context, and the message is
            // returned with whatever fields were set before the failure.
            context.handleException(e);
        }
        return this;
    }

    public long getCollectionUID() {
        return collectionUID;
    }
    
    public String getCollectionName() {
        return collectionName;
    }
    
    public String getEntityClassName() {
        return entityClassName;
    }
    
    public String getConstraintsClassName() {
        return constraintsClassName;
    }
    
    public boolean isProxyCollection() {
        return isProxyCollection;
    }
    
    /**
     * Returns the full index specs copied from the collection, not only their names.
     */
    public EntityCollectionIndexSpec[] getIndexNames() {
        return indexSpecs;
    }
    
    public String[] getCollectionNames() {
        return collectionNames;
    }
    
    public boolean isPersistent() {
        return isPersistent;
    }
    
    public EntityCollectionSpec getSpec() {
        return spec;
    }
    
    public ReferentialConstraint[] getRefConstraints() {
        return refConstraints;
    }
    
    public Object[] getValuesHoleBounds() {
        return valuesHoleBounds;
    }
    
    /**
     * The text depends on the action and, for GET, on whether a collection name was given.
     */
    public String toString() {
        switch(action) {
            // Calls spec.toString, so it expects the spec that the create factory sets.
            case CREATE: return "msg.entityCollection.createCollection(" + spec.toString() + ")";
            case CREATE_TEMP: return "msg.entityCollection.createTempCollection(" +
                                                    collectionName + ", " + entityClassName + ")";
            case GET: 
                return collectionName != null
                ? "msg.entityCollection.getCollection(" + collectionName + ")"
                : "msg.entityCollection.create(" + collectionUID + ")";
            case GET_NAMES: return "msg.entityCollection.getCollectionNames()";
            case GET_SPEC: return "msg.entityCollection.getSpec(" + collectionUID  + ")";
            case GET_REF_CONSTR: return "msg.entityCollection.getReferentialConstraints(" +
                                                                  collectionUID  + ")";
            case GET_VALUES_HOLE: return "msg.entityCollection.getValuesHole(" +
                                                                  collectionUID  + ")";
            default: return super.toString();
        }
    }

}
