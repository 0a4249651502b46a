/*
 * Defines a store of entity collections, identified by a provider UID together with its own UID.
 * It can be opened and closed, checkpointed, backed up and restored, and it holds settings for
 * lock timeout, checkpoint period, reliability and audit trail. It also creates, finds and lists
 * the collections it owns, including temporary, volatile, view and union collections.
 */
package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.spec.DataContainerSpec;
import com.elvovia.noah.entities.spec.EntityBaseBackupSpec;
import com.elvovia.noah.entities.spec.EntityBaseRestoreSpec;
import com.elvovia.noah.entities.spec.EntityBaseSpec;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;

public interface EntityBase extends InfoSource {
    /**
     * Together with getUID, this is what AbstractEntityCollection saves so it can find its base
     * again through the entities service after deserialization.
     */
    public int getProviderUID();

    /**
     * The timeout is given in seconds, as the parameter name states.
     */
    public void setEntityLockTimeout(int seconds);
    public int getEntityLockTimeout();

    /**
     * The checkpoint period is given in seconds.
     */
    public void setCheckpointPeriod(int seconds);
    public int getCheckpointPeriod();

    /**
     * Unlike most operations here, checkpoint, getSpec, close and the reliability methods take no
     * context.
     */
    public void checkpoint()
        throws NoahException;

    public void open(NoahContext context)
        throws NoahException;

    public String getLocation()
        throws NoahException;

    public EntityBaseSpec getSpec()
        throws NoahException;

    public boolean isOpen();

    public void close()
        throws NoahException;

    public void setMaxReliability(boolean maxReliability)
        throws NoahException;

    public boolean getMaxReliability()
        throws NoahException;

    /**
     * Backup and restore take a spec object; the matching get...ProcessName methods report a
     * process name for each.
     */
    public void backup(NoahContext context, EntityBaseBackupSpec spec)
        throws NoahException;

    public String getBackupProcessName(NoahContext context)
        throws NoahException;

    public void restore(NoahContext context, EntityBaseRestoreSpec spec)
        throws NoahException;

    public String getRestoreProcessName(NoahContext context)
        throws NoahException;

    public boolean isAuditTrailEnabled(NoahContext context)
        throws NoahException;

    public void setAuditTrailEnabled(
        NoahContext context,
        boolean enableAuditTrail)
        throws NoahException;

    /**
     * Adds a data container to a collection named by its collection name.
     */
    public void addEntityCollectionContainer(
        NoahContext context,
        String collectionName,
        DataContainerSpec containerSpec)
        throws NoahException;

    public void resetCollectionSpec(
        NoahContext context,
        String collectionName,
        EntityCollectionSpec collSpec)
        throws NoahException;

    public EntityCollection createTempEntityCollection(
        NoahContext context,
        String collectionName,
        Class entityClass)
        throws NoahException;

    public EntityCollection createEntityCollection(
        NoahContext context,
        EntityCollectionSpec collSpec)
        throws NoahException;

    public EntityCollection createVolatileEntityCollection(
        NoahContext context,
        String collectionName,
        Class entityClass)
        throws NoahException;

    /**
     * The returned view exposes its base collection and constraints through getViewCollection and
     * getViewConstraints.
     */
    public EntityCollectionView createEntityCollectionView(
        NoahContext context,
        String collectionName,
        EntityCollection baseCollection,
        EntityFindConstraints constraints)
        throws NoahException;

    /**
     * Takes references to the base collections rather than the collections themselves, plus the
     * entity class of the union.
     */
    public EntityCollection createEntityCollectionUnion(
        NoahContext context,
        String collectionName,
        EntityCollectionRef[] baseCollectionRefs,
        Class entityClass)
        throws NoahException;

    /**
     * Looks up a collection by its UID; the overload below looks it up by name.
     */
    public EntityCollection getEntityCollection(
        NoahContext context,
        long uid)
        throws NoahException;

    public EntityCollection getEntityCollection(
        NoahContext context,
        String name)
        throws NoahException;

    /**
     * Declares no NoahException, unlike the other lookups.
     */
    public String[] getEntityCollectionNames(
        NoahContext context);

    public void synchronizeIndexes(NoahContext context)
        throws NoahException;
}
