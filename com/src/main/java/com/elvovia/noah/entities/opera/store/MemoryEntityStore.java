/*
 * Keeps entities in memory in a MemoryObjectStore and draws UIDs from a SequentialUIDGenerator. It
 * reports itself as not persistent and never needs a checkpoint. put and remove first update
 * indexes in other collections that refer to the UID, then this store's indexes, and then change
 * the object store under the context's transaction UID. commitTransaction and abortTransaction
 * settle that transaction in the object store before notifying each index. Reads look at the
 * collection's uncommitted entity first and fall back to the stored one depending on its version.
 */
package com.elvovia.noah.entities.opera.store;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.CloseableIterator;
import com.elvovia.noah.common.uid.SequentialUIDGenerator;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.NoahEntityBase;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.find.UIDVector;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;
import com.elvovia.noah.entities.store.MemoryObjectStore;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class MemoryEntityStore extends EntityStore
    implements Serializable
{
    private static final long serialVersionUID = -1358419814826905858L;
    // 记录存放的对象
    MemoryObjectStore entities = new MemoryObjectStore();
    // UID产生器
    SequentialUIDGenerator uidGenerator = new SequentialUIDGenerator();
    
    @Override
    public boolean isPersistent()
    {
        return false;
    }
    
    @Override
    public void bind(NoahContext nctx, OperaEntityCollection c)
        throws NoahException
    {
        super.bind(nctx, c);
        // The indexes survive serialization but the collection is transient, so each index is
        // rebound to the new collection.
        for ( String idxName : indexes.keySet() ) {
            OperaEntityIndex idx = indexes.get(idxName);
            idx.rebind(nctx, c);
        }
    }
    
    @Override
    public EntityCollectionSpec getSpec(boolean readonly)
    {
        // 无法配置
        return null;
    }
    
    /**
     * Returns the live map, so callers share it with the store and its lock.
     */
    public LinkedHashMap<String, OperaEntityIndex> getIndexes(NoahContext nctx)
        throws NoahException
    {
        return indexes;
    }
    
    @Override
    public CloseableIterator<Object> getObjects()
    {
        return entities.getObjects();
    }
    
    @Override
    public UIDVector getUIDs(NoahContext nctx)
        throws NoahException
    {
        return entities.getUIDs();
    }
    
    @Override
    public int getEntityCount()
    {
        return entities.size();
    }
    
    // //////////////////////////////////////////// UID相关的操作 /////////////////////////////////////////////////////////
    @Override
    public boolean isValidUID(long uid)
    {
        // Looks only in the object store; the collection's uncommitted entities are not consulted.
        return (entities.get(uid) != null);
    }
    
    @Override
    public Entity get(NoahContext nctx, long eid)
        throws NoahException
    {
        // Every version is at least Integer.MIN_VALUE, so this overload always falls through to
        // the stored entity, or null if none is stored.
        return get(nctx, eid, Integer.MIN_VALUE);
    }
    
    protected Entity get(NoahContext nctx, long eid, int version)
        throws NoahException
    {
        // The uncommitted entity is kept only when its version is below the requested one. For a
        // put at version 3, an uncommitted copy at version 2 is kept as the old entity, while one
        // at version 3 gives way to the stored copy.
        Entity entity = collection.getUncommittedEntity(nctx, eid);
        // 根据版本获取
        if ( ((entity == null) || (entity.getVersion() >= version)) )
            entity = (Entity)entities.get(eid);
        // An entity without a collection is attached to this store's collection before it is
        // returned.
        if ( (entity != null) && (entity.getCollection() == null) )
            entityInvoker.rebindEntity(entity, collection);
        return entity;
    }
    
    @Override
    public long put(NoahContext nctx, Entity entity)
        throws NoahException
    {
        Entity old = get(nctx, entity.getUID(), entity.getVersion());
        // A previous entity means an update, so indexes in other collections that refer to this
        // UID are refreshed first.
        if ( old != null ) {
            // 如果有，说明是修改操作，更新相关的索引
            NoahEntityBase entityBase = (NoahEntityBase)collection.getEntityBase(nctx);
            if ( entityBase != null ) {
                entityBase.updateReferringIndexes(nctx, collection.getCollectionRef(nctx), old.getUID());
            }
        }
        // 修改相关的索引
        for ( OperaEntityIndex index : indexes.values() )
            index.putEntity(nctx, old, entity);
        if ( entity.isPersistent() == false )
            entityInvoker.setEntityIsPersistent(entity, true);
        // 更新版本
        entityInvoker.setEntityVersion(entity, entity.getVersion() + 1);
        try {
            entities.put(nctx.getUID(), entity.getUID(), entity);
        } catch ( Exception e ) {
            // Only the persistent flag is undone here; the exception goes to the context's
            // handler, and the UID is returned unless the handler throws.
            entityInvoker.setEntityIsPersistent(entity, false);
            nctx.handleException(e);
        }
        return entity.getUID();
    }
    
    @Override
    public void putUncommited(NoahContext nctx, Entity entity)
        throws NoahException
    {
        // The two-argument get returns the stored entity, so indexes compare against the committed
        // state.
        Entity oldEntity = get(nctx, entity.getUID());
        for ( OperaEntityIndex index : indexes.values() )
            index.putEntityUncommited(nctx, oldEntity, entity);
    }
    
    @Override
    public void remove(NoahContext nctx, long eid)
        throws NoahException
    {
        Entity entity = get(nctx, eid);
        if ( entity != null ) {
            NoahEntityBase entityBase = (NoahEntityBase)collection.getEntityBase(nctx);
            if(entityBase != null) {
                entityBase.updateReferringIndexes(nctx, collection.getCollectionRef(nctx), entity.getUID());
            }
        }
        // 修改相关的索引
        for ( OperaEntityIndex index : indexes.values() )
            index.removeEntity(nctx, entity);
        // The removal is recorded under the transaction UID and only becomes final on commit.
        entities.remove(nctx.getUID(), eid);
        entityInvoker.setEntityIsPersistent(entity, false);
    }
    
    @Override
    public void removeUncommited(NoahContext nctx, long eid)
        throws NoahException
    {
        // The eid is passed as well, because get may return null.
        Entity entity = get(nctx, eid);
        for ( OperaEntityIndex index : indexes.values() )
            index.removeEntityUncommited(nctx, eid, entity);
    }
    
    // ////////////////////////////////////////////// 事务处理接口 ////////////////////////////////////////////////////////
    // 处理事务的提交
    @Override
    public void commitTransaction(NoahContext nctx)
        throws NoahException
    {
        // The object store commits first, then each index is told that the transaction is done.
        entities.commit(nctx.getUID());
        for ( OperaEntityIndex index : indexes.values() )
            index.transactionCommited(nctx);
    }
    
    @Override
    public void abortTransaction(NoahContext nctx)
        throws NoahException
    {
        // The same order as commit: the object store rolls back, then each index is notified.
        entities.rollback(nctx.getUID());
        for ( OperaEntityIndex index : indexes.values() )
            index.transactionAborted(nctx);
    }
    
    // ///////////////////////////////////////////// 服务API /////////////////////////////////////////////////////////////
    // 断点检查，内存不需要断点检测
    public boolean pendingCheckpoint()
    {
        return false;
    }
    
    // 处理断点检查
    public void checkpoint(NoahContext nctx)
        throws NoahException
    {}
    
    @Override
    public void close(NoahContext nctx)
        throws NoahException
    {
        // The objects are removed before the base class drops the collection and the indexes.
        if ( entities != null ) {
            entities.removeAll();
            entities = null;
        }
        uidGenerator = null;
        super.close(nctx);
    }
    
    // ////////////////////////////////// UID产生方法 ///////////////////////////////////////////////
    @Override
    public long getNextUID()
        throws NoahException
    {
        return uidGenerator.getNextUID();
    }
    
    // 删除并释放一个UID
    @Override
    public void freeUID(long uid)
        throws NoahException
    {
        // The UID is handed back to the generator.
        uidGenerator.freeUID(uid);
    }
    
}
