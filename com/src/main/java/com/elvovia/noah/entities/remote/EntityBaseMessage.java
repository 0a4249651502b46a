/*
 * Carries requests about entity bases to the node that owns them and back. A static factory fills
 * the fields for one action. process runs that action against the node's entities service, writes
 * the results into the same object and returns the object itself as the reply. Fields an action
 * does not use are set to null or Long.MAX_VALUE. Before returning, process drops the input-only
 * backup spec and collection reference; the name, UID and process names stay for the caller's
 * getters.
 */
package com.elvovia.noah.entities.remote;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.NoahEntityBase;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.spec.EntityBaseBackupSpec;
import com.elvovia.noah.server.messages.NoahMessage;
import com.elvovia.noah.server.services.entities.EntitiesService;

public class EntityBaseMessage extends NoahMessage {

    private static final long serialVersionUID = -4741336438371334203L;

    /**
     * Action codes read by process and toString; each factory sets exactly one of them.
     */
    static final int GET = 1;
    static final int GET_NAMES = 2;
    static final int BACKUP = 3;
    static final int UPDATE_INDEXES = 4;
    
    /**
     * Holds one of the codes above; any other value makes process do nothing and toString fall
     * back to the superclass.
     */
    int action;
    
    // the base is looked up by name if one is given, otherwise by UID
    int providerUID;
    /**
     * Non-null only in the name-lookup factory, so every other action finds the base by baseUID.
     */
    String baseName;
    /**
     * Long.MAX_VALUE when no UID is given; after a successful GET it holds the found base's UID.
     */
    long baseUID;
    
    EntityBaseBackupSpec backupSpec;
    String[] baseNames;
    String backupProcessName;
    String restoreProcessName;
    
    EntityCollectionRef collectionRef;
    /**
     * Set only by the index-update factory, together with collectionRef.
     */
    long entityUID;

    public static EntityBaseMessage msgGetEntityBase(int providerUID, String baseName) {
        EntityBaseMessage msg = new EntityBaseMessage();
        msg.action = GET;
        msg.providerUID = providerUID;
        msg.baseName = baseName;
        msg.baseUID = Long.MAX_VALUE;
        msg.backupSpec = null;
        msg.collectionRef = null;
        msg.entityUID = Long.MAX_VALUE;
        return msg;
    }
    public static EntityBaseMessage msgGetEntityBase(int providerUID, long baseUID) {
        EntityBaseMessage msg = new EntityBaseMessage();
        msg.action = GET;
        msg.providerUID = providerUID;
        msg.baseName = null;
        msg.baseUID = baseUID;
        msg.backupSpec = null;
        msg.collectionRef = null;
        msg.entityUID = Long.MAX_VALUE;
        return msg;
    }
    public static EntityBaseMessage msgGetEntityBaseNames(int providerUID) {
        EntityBaseMessage msg = new EntityBaseMessage();
        msg.action = GET_NAMES;
        msg.providerUID = providerUID;
        msg.baseName = null;
        msg.baseUID = Long.MAX_VALUE;
        msg.backupSpec = null;
        msg.collectionRef = null;
        msg.entityUID = Long.MAX_VALUE;
        return msg;
    }
    public static EntityBaseMessage msgBackupEntityBase(int providerUID, long baseUID,
                                                        EntityBaseBackupSpec backupSpec) {
        EntityBaseMessage msg = new EntityBaseMessage();
        msg.action = BACKUP;
        msg.providerUID = providerUID;
        msg.baseName = null;
        msg.baseUID = baseUID;
        msg.backupSpec = backupSpec;
        msg.collectionRef = null;
        msg.entityUID = Long.MAX_VALUE;
        return msg;
    }
    public static EntityBaseMessage msgUpdateReferringIndexes(int providerUID,
                                      long baseUID, EntityCollectionRef collectionRef,
                                      long entityUID) {
        EntityBaseMessage msg = new EntityBaseMessage();
        msg.action = UPDATE_INDEXES;
        msg.providerUID = providerUID;
        msg.baseName = null;
        msg.baseUID = baseUID;
        msg.backupSpec = null;
        msg.collectionRef = collectionRef;
        msg.entityUID = entityUID;
        return msg;
    }

    /**
     * Protected so that instances come from the factories, which assign every field.
     */
    protected EntityBaseMessage() { }

    public NoahMessage process(NoahContext context) throws NoahException {
        try {
            EntityBase base;
            EntitiesService entitiesService = context.getNode().getEntitiesService();
            switch(action) {
                case GET:
                    // Whichever key was not supplied is filled in from the found base, so a lookup
                    // by name returns the UID and a lookup by UID returns the name.
                    base = baseName != null ? entitiesService.getEntityBase(providerUID, baseName)
                            : entitiesService.getEntityBase(providerUID, baseUID);
                    // A missing base leaves the fields as sent: a name lookup still shows
                    // Long.MAX_VALUE and a UID lookup a null name.
                    if(base != null) {
                        baseUID = base.getUID();
                        baseName = base.getInfoSourceName();
                        backupProcessName = base.getBackupProcessName(context);
                        restoreProcessName = base.getRestoreProcessName(context);
                    }
                    break;
                case GET_NAMES:
                    baseNames = entitiesService.getEntityBaseNames(providerUID);
                    break;
                case BACKUP:
                    base = baseName != null ? entitiesService.getEntityBase(providerUID, baseName)
                            : entitiesService.getEntityBase(providerUID, baseUID);
                    if(base != null) {
                        // A backup request for an unknown base does nothing.
                        base.backup(context, backupSpec);
                    }
                    break;
                case UPDATE_INDEXES:
                    base = baseName != null ? entitiesService.getEntityBase(providerUID, baseName)
                            : entitiesService.getEntityBase(providerUID, baseUID);
                    // The cast assumes the service returned that concrete base type.
                    if(base != null) {
                        ((NoahEntityBase)base).updateReferringIndexes(context,
                                collectionRef, entityUID);
                    }
                    break;
            }
        } catch(Exception e) {
            // Failures are handed to the context, and the message is still cleared and returned.
            context.handleException(e);
        }
        // Runs after both the normal path and the failed path.
        clearInput();
        return this;
    }

    // reject input params which do not need to be on client:
    protected void clearInput() {
        backupSpec = null;
        collectionRef = null;
    }
    
    public long getBaseUID() {
        return baseUID;
    }
    
    public String getBaseName() {
        return baseName;
    }
    
    public String[] getBaseNames() {
        return baseNames;
    }
    
    public String getBackupProcessName() {
        return backupProcessName;
    }
    
    public String getRestoreProcessName() {
        return restoreProcessName;
    }
    
    public String toString() {
        switch(action) {
            // baseName is null for lookups by UID and for the other actions, so the text then
            // shows null.
            case GET: return "msg.entityBase.get(" + providerUID + ", " + baseName + ")";
            case GET_NAMES: return "msg.entityBase.getNames(" + providerUID + ")";
            case BACKUP: return "msg.entityBase.backup(" + providerUID + ", " + baseName + ")";
            case UPDATE_INDEXES: return "msg.entityBase.updateIndexes(" + providerUID + ", "
                                                                        + baseName + ")";
            default: return super.toString();
        }
    }
}
