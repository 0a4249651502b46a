/*
 * Keeps entities in an ObjectStoreCluster and keeps, next to the data files, a header file (.nch)
 * and a gzip-serialized index map (.nci). The header holds the UID counter as a long at offset 0,
 * followed by the serialized NoahCollectionSpec from offset 8. On open, initialize loads the
 * header, then the indexes, then builds the cluster from the spec. Each file is copied to a .back
 * file on open, and that copy is deleted only by a clean save, so a .back found at the next open
 * means recovery: the backup is restored and a checkpoint is flagged. Writes update the indexes
 * first and then the cluster inside the context's transaction, and checkpoint rebuilds any index
 * marked for reindex.
 */
package com.elvovia.noah.entities.opera.store;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.string.OpenStringBuffer;
import com.elvovia.noah.common.tools.CloseableIterator;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.NoahEntityBase;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.find.UIDVector;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;
import com.elvovia.noah.entities.spec.DataContainerSpec;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;
import com.elvovia.noah.entities.spec.NoahCollectionSpec;
import com.elvovia.noah.entities.store.CorruptedDataException;
import com.elvovia.noah.entities.store.ObjectStoreCluster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PersistentEntityStore extends EntityStore
{
    private static final long serialVersionUID = -512882115922130324L;

    /**
     * Folder holding the .nch/.nci files and their .back copies; closeImpl(context, true) sets it
     * to null, so resetSpec saves it beforehand.
     */
    File headerFolderSpec;
    String fileNamePrefix;

    ObjectStoreCluster cluster = null;
    /**
     * UID counter mirrored at header offset 0. While loading it also encodes state: -1 means no
     * header yet, 0 means read it from the header, and Long.MIN_VALUE means derive it from the
     * cluster in initialize.
     */
    long lastUID = 0;
    RandomAccessFile headerFile = null;
    FileChannel headerFileChannel = null;
    /**
     * Allocated once in loadHeader as a 128KB direct buffer and shared by all four header I/O
     * methods, each of which resets position and limit before use.
     */
    ByteBuffer headerBuffer = null; // field used as a reusable Block I/O buffer
    NoahCollectionSpec collectionSpec = null;
    /**
     * Set by an unclean open, a failed index load or a bind that leaves indexes needing reindex;
     * only checkpoint clears it.
     */
    boolean pendingCheckpoint = false;
    /**
     * Stays false until the first checkpoint completes, so that checkpoint can skip rewriting
     * unchanged indexes.
     */
    boolean performedInitialCheckpoint = false;

    public PersistentEntityStore
        ( NoahContext context
        , File headerFolderSpec
        , String fileNamePrefix
        )
        throws NoahException
    {
        this(context, headerFolderSpec, fileNamePrefix, null);
    }

    public PersistentEntityStore
        ( NoahContext context
        , File headerFolderSpec
        , String fileNamePrefix
        , NoahCollectionSpec collectionSpec
        )
        throws NoahException
    {
        this.headerFolderSpec = headerFolderSpec;
        this.fileNamePrefix = fileNamePrefix;
        initialize(context, collectionSpec);
    }

    protected void initialize(NoahContext context, NoahCollectionSpec collectionSpec) throws NoahException
    { // this method is reused by resetSpec below
        // For an existing header, loadHeader replaces this with the spec stored in the file, so
        // the argument only takes effect for a brand new store.
        this.collectionSpec = collectionSpec;
        pendingCheckpoint = false; // ...initially assume the collection is in a clean state
        performedInitialCheckpoint = false;
        // The header must come first: it supplies the spec the cluster is built from and may set
        // lastUID to Long.MIN_VALUE for recovery.
        loadHeader(context);
        loadIndexes(context);
        // ...if the last UID is undefined (Long.MIN_VALUE) then we have to derive
        // the next uid from the cluster
        try
        {
            cluster = new ObjectStoreCluster
                ( fileNamePrefix
                , this.collectionSpec.getSizePerStore()
                , this.collectionSpec.getPageSize()
                , this.collectionSpec.useMemoryMapping()
                , this.collectionSpec.useObjectCache()
                );
            // The header is rewritten after the containers are added, so the stored spec matches
            // the cluster just opened.
            cluster.addContainers(this.collectionSpec.getContainerSpecs(), false);
            saveHeader(context, false);
        }
        catch (Exception e)
        {
            context.handleException("OPA0025", null, e);
        }
        // Only the recovery path in loadHeader leaves this value, and it is read only after the
        // cluster exists. For example, if the cluster's highest UID is 500, the counter resumes at
        // 500 and the next getNextUID returns 501.
        if (lastUID == Long.MIN_VALUE)
        {
            lastUID = cluster.getMaxObjectUID();
            putHeaderLong(0, lastUID);
        }
    }

    @Override
    public boolean isPersistent()
    {
        return true;
    }

    @Override
    public void bind(NoahContext context, OperaEntityCollection collection) throws NoahException
    {
        // Lets the base class set up the collection before the indexes are rebound against it.
        super.bind(context, collection);
        int indexesToReindex = 0;
        if (cluster != null)
        {
            EntityBase entityBase1 = collection.getEntityBase(context);
            // Passes the entity base's reliability level to the cluster; it is skipped if the
            // cluster failed to open.
            if (entityBase1 != null)
                cluster.setMaxReliability(entityBase1.getMaxReliability());
        }
        Iterator<String> keysIterator = indexes.keySet().iterator();
        while (keysIterator.hasNext())
        {
            String key = keysIterator.next();
            OperaEntityIndex index = indexes.get(key);
            if (pendingCheckpoint)
                index.setRequiresReindex(true);
            try
            {
                index.rebind(context, collection);
            }
            catch (Throwable e)
            {
                // An index that cannot be rebound is dropped from the map through the iterator, so
                // the loop stays valid; the requiresReindex check below still runs on the dropped
                // instance.
                keysIterator.remove();
                context.logException(e);
            }
            if (index.requiresReindex())
                indexesToReindex ++;
        }
        // Any stale index schedules a checkpoint, and that checkpoint's reindex step rebuilds it.
        if (indexesToReindex > 0)
            pendingCheckpoint = true;
    }

    @Override
    public EntityCollectionSpec getSpec(boolean updateSpec)
    {
        if (updateSpec)
        {
            // Refreshes container use and the header/index file list in the spec before returning
            // it; without this the returned spec may not reflect the current files.
            cluster.updateContainerUse(collectionSpec);
            updateHeaderFilesSpec(collectionSpec);
        }
        return (EntityCollectionSpec)collectionSpec;
    }

    @Override
    public void resetSpec(NoahContext context, EntityCollectionSpec collectionSpec1) throws NoahException
    {
        // The up-to-date spec is needed for its container file lists, because every data and log
        // file it names is deleted below.
        NoahCollectionSpec oldSpec = (NoahCollectionSpec)getSpec(true);
        File oldHeaderFolderSpec = headerFolderSpec;
        String oldFileNamePrefix = fileNamePrefix;
        // closeImpl with updateFiles nulls headerFolderSpec and fileNamePrefix, so the locals
        // captured above restore them for the deletes and the reopen.
        close(context); // will flush buffers and all to disk
        headerFolderSpec = oldHeaderFolderSpec;
        fileNamePrefix = oldFileNamePrefix;
        // delete old files:
        new File(headerFolderSpec, fileNamePrefix + ".nch").delete();
        new File(headerFolderSpec, fileNamePrefix + ".nch.back").delete();
        new File(headerFolderSpec, fileNamePrefix + ".nci").delete();
        new File(headerFolderSpec, fileNamePrefix + ".nci.back").delete();
        // remove data files:
        for (DataContainerSpec c : oldSpec.getContainerSpecs())
        {
            // Each container's data files and log files are removed, so the new spec starts from
            // an empty cluster.
            File[] fileSpecs = c.getFileSpecs();
            for (File fileSpec : fileSpecs)
                fileSpec.delete();
            // ...then delete the log
            File[] logFileSpecs = c.getLogFileSpecs();
            for (File fileSpec : logFileSpecs)
                fileSpec.delete();
        }
        // open a new collection with the newspec:
        initialize(context, (NoahCollectionSpec)collectionSpec1);
    }

    /**
     * Records in the spec which header files exist and how large the index file is, calling
     * non-public setters of NoahCollectionSpec by reflection.
     */
    public void updateHeaderFilesSpec(NoahCollectionSpec spec)
    {
        Method m0 = null;
        Method m1 = null;
        try
        {
            // If a setter cannot be found, its Method stays null and that update is skipped; the
            // lookup failure is swallowed.
            m0 = NoahCollectionSpec.class.getDeclaredMethod
                ( "setHeaderFileSpecs", new Class[] { File[].class });
            m0.setAccessible(true);
            m1 = NoahCollectionSpec.class.getDeclaredMethod
                ( "setIndexesSize", new Class[] { long.class });
            m1.setAccessible(true);
        }
        catch (Exception e)
        {
            // shouldn't happen
        }
        try
        {
            File indexesFileSpec = getIndexesFileSpec();
            boolean indexesFileSpecExists = indexesFileSpec.exists();
            if (m0 != null)
            {
                // The index file is listed only when it exists; for example, a store that has
                // never saved indexes reports just the .nch file.
                File[] headerFileSpecs = indexesFileSpecExists
                    ? new File[] { getHeaderFileSpec(), indexesFileSpec }
                    : new File[] { getHeaderFileSpec() }
                    ;
                m0.invoke(spec,  new Object[] { headerFileSpecs });
            }
            // The indexes size is set only when the .nci file exists, so a missing file leaves the
            // previous value.
            if (m1 != null && indexesFileSpecExists)
                m1.invoke(spec, new Object[] { Long.valueOf(indexesFileSpec.length()) });
        }
        catch (Exception e)
        {
            // shouldn't happen
        }
    }

    /**
     * Checks if there is a planned checkpoint or reindexing to be computed.
     *
     * @return <code>true</code> if there is a pending checkpoint
     *
     */
    @Override
    public boolean pendingCheckpoint()
    {
        return pendingCheckpoint;
    }

    public LinkedHashMap<String, OperaEntityIndex> getIndexes(NoahContext context)
        throws NoahException
    {
        // Returns the live map, not a copy, so callers see and affect the same indexes this store
        // saves.
        return indexes;
    }

    protected File getHeaderFileSpec()
    {
        return new File(headerFolderSpec, fileNamePrefix + ".nch");
    }

    protected void loadHeader(NoahContext context) throws NoahException
    {
        try
        {
            File fileSpec = getHeaderFileSpec();
            File backupFileSpec = new File(headerFolderSpec, fileNamePrefix + ".nch.back");
            // Recovery path: the current header may be partly written, so it is replaced by the
            // copy taken at the last open.
            if (backupFileSpec.exists())
            { // a backup left behind means the header was not closed cleanly
                fileSpec.delete();
                FileTools.copyFile(backupFileSpec, fileSpec);
                // Long.MIN_VALUE tells initialize to take the counter from the cluster's highest
                // UID, since the restored header's counter may be behind.
                lastUID = Long.MIN_VALUE; // ...this uid MUST be overwritten
                // by the last uid saved in the cluster files
                pendingCheckpoint = true;
            }
            else if (fileSpec.exists())
            {
                // Normal open: the header is copied to .nch.back, which saveHeader removes on a
                // clean close.
                FileTools.copyFile(fileSpec, backupFileSpec);
                lastUID = 0; // UNINITIALIZED
            }
            else
            { // ...no header file yet
                lastUID = -1;
            }
            // Mode "rw" creates the file on first use, so the channel below is valid in all three
            // cases.
            headerFile = new RandomAccessFile(fileSpec, "rw");
            headerFileChannel = headerFile.getChannel();
            if (headerBuffer == null)
                headerBuffer = ByteBuffer.allocateDirect(128 * 1024); // 128KB buffer
            // copy longs:
            if (lastUID == -1)
            { // this'll be the first time !
                lastUID = 0;
                // A new header starts with counter 0 and no stored spec, so the spec passed to
                // initialize is kept.
                putHeaderLong(0, lastUID);
            }
            else
            {
                // 0 reads the stored counter. Any other value except Long.MIN_VALUE is written
                // back, and Long.MIN_VALUE is left for initialize.
                if (lastUID == 0) // UNINITIALIZED
                    lastUID = getHeaderLong(0);
                else if (lastUID != Long.MIN_VALUE) // UNDEFINED_UID
                    putHeaderLong(0, lastUID);
                // copy NoahCollectionSpec:
                byte[] buf = new byte[(int)fileSpec.length()];
                getHeaderBytes(8, buf);
                // This replaces any spec passed to initialize with the one persisted in the
                // header.
                collectionSpec = (NoahCollectionSpec)ObjectTools.bufferToObject(buf);
            }
        }
        catch (Exception e)
        {
            context.handleException("OPA0025", null, e);
        }
    }

    /**
     * Writes the serialized spec after the 8-byte counter and forces it to disk. Passing
     * removeBackup true, as closeImpl does, deletes .nch.back, which marks the header as cleanly
     * saved for the next open.
     */
    protected void saveHeader(NoahContext context, boolean removeBackup) throws NoahException
    {
        try
        {
            // reserve 8 bytes for the lastuid first long:
            int initialPosition = 8;
            // the serialization buffer starts at 1.5 times the size of the
            // headerFile
            int size = (int)(headerFile.length() * 1.5);
            byte[] buf = ObjectTools.objectToBuffer(size, collectionSpec);
            putHeaderBytes(initialPosition, buf);
            headerFileChannel.force(true); // synchronize to avoid buffered mistakes
            if (removeBackup)
            {
                File backupFileSpec = new File(headerFolderSpec, fileNamePrefix + ".nch.back");
                backupFileSpec.delete();
            }
        }
        catch (Exception e)
        {
            context.handleException("OPA0025", null, e);
        }
    }

    public void addContainer(NoahContext context, DataContainerSpec c)
        throws NoahException
    {
        try
        {
            // The container is added to the cluster first; the spec and header are updated only if
            // that call returns normally.
            cluster.addContainer(c, true);
            collectionSpec.addContainer(c);
            saveHeader(context, false);
        }
        catch (Exception e)
        {
            context.handleException("OPA0025", null, e);
        }
    }

    @Override
    public CloseableIterator<Object> getObjects()
    {
        return cluster.getObjects();
    }

    @Override
    public UIDVector getUIDs(NoahContext context)
        throws NoahException
    {
        return cluster.getObjectUIDs();
    }

    @Override
    public int getEntityCount()
    {
        return cluster.getObjectCount();
    }

    @Override
    public boolean isValidUID(long uid)
    {
        return cluster.isValidUID(uid);
    }

    @Override
    public Entity get(NoahContext context, long uid)
        throws NoahException
    {
        // Integer.MIN_VALUE as minVersion makes the version test below true for any uncommitted
        // entity, so this overload always reads the entity from the cluster.
        return get(context, uid, Integer.MIN_VALUE);
    }

    /**
     * Reads an entity, preferring the transaction's uncommitted copy only when its version is
     * below minVersion, and rebinds entities loaded without a collection.
     */
    protected Entity get(NoahContext context, long uid, int minVersion)
        throws NoahException
    {
        Entity entity = null;
        try
        {
            entity = collection.getUncommittedEntity(context, uid);
            if ((entity == null) || (entity.getVersion() >= minVersion))
                entity = (Entity)cluster.getObject(uid);
            if ((entity != null) && (entity.getCollection() == null))
                entityInvoker.rebindEntity(entity, collection);
        }
        catch (Exception e)
        {
            // A corrupted object is logged and its UID removed from the cluster, then the error is
            // rethrown instead of being passed to handleException.
            if (e instanceof CorruptedDataException)
            {
                context.logInfo("OPA0035", new String[] { String.valueOf(uid), collection.getInfoSourceName() });
                remove(context, uid, false);  // ...we don't update indexes because that would read the corrupted entity again
                throw NoahException.toNoahException(e);
            }
            context.handleException("OPA0025", null, e);
        }
        return entity;
    }

    @Override
    public long put(NoahContext context, Entity entity)
        throws NoahException
    {
        try
        {
            // The entity's own version is passed as minVersion, so for an uncommitted copy at a
            // version at least that high the cluster copy is used as the old state for the index
            // updates.
            Object oldEntity = get(context, entity.getUID(), entity.getVersion());
            if (oldEntity != null)
            {
                // Other collections whose indexes refer to this UID are updated before it changes.
                NoahEntityBase entityBase = (NoahEntityBase)collection.getEntityBase(context);
                if (entityBase != null)
                    entityBase.updateReferringIndexes
                        ( context
                        , collection.getCollectionRef(context)
                        , ((Entity)oldEntity).getUID());
            }
            // All indexes are updated from the old state to the new one before the cluster write;
            // a null old entity means an insert.
            Iterator<OperaEntityIndex> i = indexes.values().iterator();
            while (i.hasNext())
            {
                OperaEntityIndex index = i.next();
                index.putEntity(context, (Entity)oldEntity, entity);
            }
            if (!entity.isPersistent())
                entityInvoker.setEntityIsPersistent(entity, true);
            // The version is raised before storing, so for example version 3 is stored as version
            // 4.
            entityInvoker.setEntityVersion(entity, entity.getVersion() + 1);
            try
            {
                // The write is tied to the context's transaction UID and becomes durable only
                // through commitTransaction.
                cluster.putObject(context.getUID(), entity.getUID(), entity);
            }
            catch (Exception e)
            { // the entity could not be stored, so it is not persistent
                entityInvoker.setEntityIsPersistent(entity, false);
                handleClusterUpdateException(context, e);
            }
        }
        catch (NoahException e)
        {
            // NoahExceptions pass through unchanged; any other exception is reported under
            // OPA0025.
            throw e;
        }
        catch (Exception e)
        {
            context.handleException("OPA0025", null, e);
        }
        return entity.getUID();
    }

    /**
     * Turns the cluster's message-coded IOExceptions into collection-specific reports (OPA0030 for
     * a full log, OPA0032 for full containers) before passing the original exception to the
     * context.
     */
    protected void handleClusterUpdateException(NoahContext context, Exception clusterException)
        throws NoahException
    { // ...full log or full containers are reported by the cluster as an
      // IOException with a well-defined message
        if (clusterException instanceof IOException)
        {
            String message = clusterException.getMessage();
            if ("noah.vdisk.log.isFull".equals(message))
            {
                context.handleException("OPA0030", new String[] { collection.getTitle() });
            }
            else if ("noah.oscluster.containersAreFull".equals(message))
            {
                context.handleException("OPA0032", new String[] { collection.getTitle() });
            }
        }
        // Reached after the coded report, and also for any exception that is not an IOException or
        // has another message.
        context.handleException(clusterException);
    }

    /**
     * Updates only the indexes' uncommitted view; the cluster is not written here.
     */
    @Override
    public void putUncommited(NoahContext context, Entity entity)
        throws NoahException
    {
        Entity oldEntity = get(context, entity.getUID());
        Iterator<OperaEntityIndex> i = indexes.values().iterator();
        while (i.hasNext())
        {
            OperaEntityIndex index = i.next();
            index.putEntityUncommited(context, oldEntity, entity);
        }
    }

    @Override
    public void remove(NoahContext context, long uid)
        throws NoahException
    {
        // The public path always updates the indexes; only the corruption path in get skips them.
        remove(context, uid, true);
    }

    protected void remove(NoahContext context, long uid, boolean updateIndexes)
        throws NoahException
    {
        try
        {
            Object oldEntity = null;
            if (updateIndexes)
            {
                Iterator<OperaEntityIndex> i = indexes.values().iterator();
                // The old entity is read only when at least one index exists, which avoids a
                // cluster read for collections without indexes.
                if (i.hasNext())
                { // if there are indexes we need to update them, therefore we
                    oldEntity = get(context, uid); // ...obtain the precious data Entity
                    while (i.hasNext())
                    {
                        OperaEntityIndex index = i.next();
                        index.removeEntity(context, (Entity)oldEntity);
                    }
                }
            }
            try
            {
                // The removal is tied to the transaction UID, like put, and the same
                // full-log/full-container reporting applies.
                cluster.removeObject(context.getUID(), uid);
            }
            catch (Exception e)
            {
                handleClusterUpdateException(context, e);
            }
        }
        catch (NoahException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            context.handleException("OPA0025", null, e);
        }
    }

    @Override
    public void removeUncommited
        ( NoahContext context
        , long uid
        )
        throws NoahException
    {
        // As in remove, the old entity is fetched only if there are indexes to tell.
        Iterator<OperaEntityIndex> i = indexes.values().iterator();
        if (i.hasNext())
        {
            Entity oldEntity = get(context, uid); // ...obtain the precious data Entity
            while (i.hasNext())
            {
                OperaEntityIndex index = i.next();
                index.removeEntityUncommited(context, uid, oldEntity);
            }
        }
    }

    @Override
    public void commitTransaction(NoahContext context)
        throws NoahException
    {
        try
        {
            // The cluster commits first, and indexes are told only after it succeeds; if commit
            // throws, the indexes keep their pending state.
            cluster.commit(context.getUID());
            Iterator<OperaEntityIndex> i = indexes.values().iterator();
            while (i.hasNext())
                i.next().transactionCommited(context);
        }
        catch (Exception e)
        {
            context.handleException("OPA0025", null, e);
        }
    }

    @Override
    public void abortTransaction(NoahContext context)
        throws NoahException
    {
        try
        {
            // Rollback happens first, so the indexes drop their uncommitted changes only after the
            // data has been rolled back.
            cluster.rollback(context.getUID());
            Iterator<OperaEntityIndex> i = indexes.values().iterator();
            while (i.hasNext())
                i.next().transactionAborted(context);
        }
        catch (Exception e)
        {
            context.handleException("OPA0025", null, e);
        }
    }

    /**
     * Rebuilds every index marked requiresReindex by clearing it and feeding it each stored entity
     * as a fresh insert; returns true if at least one index was rebuilt.
     */
    protected boolean reindex(NoahContext context)
        throws NoahException
    {
        boolean indexed = false;
        ArrayList<OperaEntityIndex> outdatedIndexes = new ArrayList<OperaEntityIndex>(indexes.size());
        Iterator<OperaEntityIndex> i = indexes.values().iterator();
        while (i.hasNext())
        {
            OperaEntityIndex index = i.next();
            if (index.requiresReindex())
            {
                index.clear();
                outdatedIndexes.add(index);
            }
        }
        int indexCount = outdatedIndexes.size();
        if (indexCount > 0)
        {
            if (collection.isPersistent(context))
            {
                // Builds a log label such as "{a,b},{c}" from each stale index's field name list.
                StringBuffer reindexName = new StringBuffer(indexCount * 10);
                for (int indexNumber = 0; indexNumber < indexCount; indexNumber ++)
                {
                    reindexName.append('{');
                    reindexName.append((outdatedIndexes.get(indexNumber))
                        .getComparator().getFieldNameList());
                    reindexName.append('}');
                    if (indexNumber < indexCount - 1)
                        reindexName.append(',');
                }
                context.logInfo("OPA0008", new String[] { collection.getInfoSourceName(), reindexName.toString()});
            }
            // Iterates the collection's objects rather than the cluster directly.
            CloseableIterator<Object> o = collection.getObjects(context);
            try
            {
                Object object = null;
                EntityInvoker entityInvoker1 = new EntityInvoker();
                while (o.hasNext())
                {
                    try
                    {
                        object = o.next();
                        if (object != null)
                        {
                            Entity entity = (Entity)object;
                            // hard-rebind it without exceptions
                            entityInvoker1.rebindEntity(entity, collection);
                            // ...and we give the entities a chance to do their 'own' init stuff
                            // by calling onRetrieve()
                            entity.onRetrieve(context);
                            // Passing null as the old entity makes each stale index treat the
                            // entity as new, which fits indexes that were just cleared.
                            for (int indexNumber = 0; indexNumber < indexCount; indexNumber ++)
                                outdatedIndexes.get(indexNumber).putEntity(context, null, entity);
                        }
                    }
                    catch (Throwable e)
                    {   // log and continue with the next entity
                        context.logException(e);
                    }
                }
            }
            finally
            {
                // Closed in finally, so the iterator's resources are released even if hasNext
                // throws.
                o.close(); // ...liberate resources
            }
            // Flags are cleared after the full pass, even if some entities failed and were only
            // logged.
            for (int indexNumber = 0; indexNumber < indexCount; indexNumber ++)
                outdatedIndexes.get(indexNumber).setRequiresReindex(false);
            indexed = true;
        }
        return indexed;
    }

    @Override
    public void checkpoint(NoahContext context)
        throws NoahException
    {
        try
        {   // check if reindex was needed
            // The reindex must come first so the indexes saved below include the rebuilt contents.
            boolean reindexed = reindex(context);
            // flush the cluster to disk
            cluster.checkpoint();
            // indexes are saved on checkpoint; the first checkpoint only
            // saves them if a reindex took place
            if (performedInitialCheckpoint || (!performedInitialCheckpoint && reindexed))
                saveIndexes(context);
            performedInitialCheckpoint = true;
            pendingCheckpoint = false;
        }
        catch (NoahException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            context.handleException("OPA0025", null, e);
        }
    }

    @Override
    public void close(NoahContext context)
        throws NoahException
    {
        closeImpl(context, true);
    }

    /**
     * Closes the cluster, the base store and the header file. With updateFiles true, indexes and
     * header are saved first, which removes both .back files; with false they remain, so the next
     * open takes the recovery path.
     */
    protected void closeImpl(NoahContext context, boolean updateFiles)
        throws NoahException
    {
        try
        {
            // The cluster is closed before the header is saved, so its files are settled before
            // the backup is dropped.
            if (cluster != null)
            {
                cluster.close();
                cluster = null;
            }
            if (updateFiles)
            {
                saveIndexes(context);
                saveHeader(context, true);
            }
            // Runs before the header channel is closed; the header is already saved at this point.
            super.close(context);
            if (headerFileChannel != null)
            {
                headerFileChannel.close();
                headerFileChannel = null;
            }
            if (headerFile != null)
            {
                headerFile.close();
                headerFile = null;
            }
            if (updateFiles)
            {
                // These are cleared only on a full close; resetSpec restores the folder and prefix
                // itself before reinitializing.
                headerFolderSpec = null;
                fileNamePrefix = null;
                headerBuffer = null;
                collectionSpec = null;
            }
        }
        catch (NoahException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            context.handleException("OPA0025", null, e);
        }
    }

    @Override
    public long getNextUID()
        throws NoahException
    {
        // a UID at the moment is designed to be simply a counter represented as a long
        lastUID = lastUID + 1;
        // Each new UID is written to header offset 0 at once; for example, a counter at 41 writes
        // 42 and returns 42.
        putHeaderLong(0, lastUID);
        return lastUID;
    }

    @Override
    public void freeUID(long uid)
        throws NoahException
    {
        // no-op; the UID counter never decreases
    }

    //- cache of indexes - must refresh on each open -----------------------//

    protected void saveIndexes(NoahContext context)
        throws NoahException
    {
        try
        {
            File fileSpec = new File(headerFolderSpec, fileNamePrefix + ".nci");
            long length = fileSpec.length();
            // buffer a quarter of the previous file size, bounded to 64KB..256KB
            int size = Math.max((int)(length / 4), 0xFFFF);
            size = Math.min(size, 256 * 1024);
            FileOutputStream fos = new FileOutputStream(fileSpec);
            try
            {
                GZIPOutputStream zos = new GZIPOutputStream(fos);
                BufferedOutputStream bos = new BufferedOutputStream(zos, size);
                ObjectOutputStream os = new ObjectOutputStream(bos);
                os.writeObject(indexes);
                // Closing the buffered stream flushes the serialized bytes through to the gzip
                // stream, which writes its trailer when closed.
                bos.close();
                zos.close();
                fos.flush();
            }
            finally
            {
                fos.close();
            }
            fileSpec = new File(headerFolderSpec, fileNamePrefix + ".nci.back");
            fileSpec.delete();
        }
        catch (Exception e)
        {
            context.handleException("OPA0025", null, e);
        }
    }

    protected File getIndexesFileSpec()
    {
        return new File(headerFolderSpec, fileNamePrefix + ".nci");
    }

    /**
     * Restores the index map from .nci, using .nci.back as the recovery copy in the same way as
     * the header. If the file is missing, the map starts empty.
     */
    protected void loadIndexes(NoahContext context)
        throws NoahException
    {
        try
        {
            File fileSpec = getIndexesFileSpec();
            File backupFileSpec = new File(headerFolderSpec, fileNamePrefix + ".nci.back");
            if (backupFileSpec.exists())
            { // a backup left behind means the indexes were not saved cleanly
                fileSpec.delete();
                // The backup is restored because a save may have stopped partway; the checkpoint
                // this schedules lets stale indexes be rebuilt.
                FileTools.copyFile(backupFileSpec, fileSpec);
                pendingCheckpoint = true;
            }
            else if (fileSpec.exists())
                FileTools.copyFile(fileSpec, backupFileSpec);
            if (fileSpec.exists())
            {
                long length = fileSpec.length();
                // buffer a quarter of the file size, bounded to 64KB..256KB
                int size = Math.max((int)(length / 4), 0xFFFF);
                size = Math.min(size, 256 * 1024);
                FileInputStream fis = new FileInputStream(fileSpec);
                try
                {
                    GZIPInputStream zis = new GZIPInputStream(fis);
                    BufferedInputStream bis = new BufferedInputStream(zis, size);
                    ObjectInputStream is = new ObjectInputStream(bis);
                    // The file must hold an IndexMap; any other type fails the cast and lands in
                    // the catch below.
                    indexes = (IndexMap)is.readObject();
                    bis.close();
                    zis.close();
                }
                finally
                {
                    fis.close();
                }
            }
            else
                indexes = new IndexMap();
        }
        catch (Exception e)
        {   // start with empty indexes and force a reindex
            context.logException("OPA0025", null, e);
            // An unreadable file is not fatal: the indexes start empty and a checkpoint is
            // scheduled.
            indexes = new IndexMap();
            pendingCheckpoint = true;
        }
    }

    @Override
    protected void onNewIndex(NoahContext context, OperaEntityIndex index)
        throws NoahException
    { // save the indexes immediately so the new index is not lost
        saveIndexes(context);
    }

    //- header storage manipulation ----------------------------------------//

    protected long getHeaderLong(int position)
        throws NoahException
    {
        try
        {
            // Reads exactly 8 bytes at the given file offset; getLong(0) reads by absolute index,
            // so the flip does not affect the result.
            headerBuffer.position(0);
            headerBuffer.limit(8);
            headerFileChannel.read(headerBuffer, position);
            headerBuffer.flip();
        }
        catch (Exception e)
        {
            throw NoahException.toNoahException(e);
        }
        return headerBuffer.getLong(0);
    }

    /**
     * Writes the long into the shared buffer and then to the given offset; offset 0 is the UID
     * counter.
     */
    protected void putHeaderLong(int position, long value)
        throws NoahException
    { // buffer is allocated once
        try
        {
            headerBuffer.position(0);
            headerBuffer.limit(8);
            headerBuffer.putLong(value);
            headerBuffer.flip();
            headerFileChannel.write(headerBuffer, position);
        }
        catch (Exception e)
        {
            throw NoahException.toNoahException(e);
        }
    }

    /**
     * Fills the buffer from startPosition until it is full or the file ends; read returns 0 when
     * the buffer is full and -1 at EOF, and either ends the loop.
     */
    public void getHeaderBytes(int startPosition, byte[] bytes)
    {
        try
        {
            headerBuffer.position(0);
            headerBuffer.limit(bytes.length);
            long readPosition = startPosition;
            int bytesRead;
            while ((bytesRead = headerFileChannel.read(headerBuffer, readPosition)) > 0)
                readPosition += bytesRead;
            headerBuffer.flip();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        // Copies only the bytes actually read, so when fewer than bytes.length remain in the file,
        // the rest of the array stays zero.
        headerBuffer.get(bytes, 0, headerBuffer.remaining());
    }

    /**
     * Copies the bytes into the shared direct buffer and writes them at startPosition; I/O errors
     * are rethrown as RuntimeException.
     */
    public void putHeaderBytes(int startPosition, byte[] bytes)
        throws IOException
    { // buffer is allocated once
        int length = bytes.length;
        try
        {
            headerBuffer.position(0);
            // The limit cannot exceed the 128KB buffer capacity, so larger arrays fail here and
            // are rethrown as RuntimeException.
            headerBuffer.limit(length);
            headerBuffer.put(bytes, 0, length);
            headerBuffer.flip();
            while (headerBuffer.remaining() > 0)
                headerFileChannel.write(headerBuffer, startPosition);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    //- debug methods ------------------------------------------------------//

    @Override
    public void dump(OpenStringBuffer out)
    {
        cluster.dump(out);
    }

    /**
     * Passes each stored object of the cluster to the visitor.
     */
    public void visitObjects(ObjectVisitor v)
    {
        cluster.visitObjects(v);
    }

    public interface ObjectVisitor
    {
        /**
         * Visits an object.
         */
        public boolean visit(Entity e);
    }
}
