/*
 * Holds the indexes and shared services for one entity collection, leaving storage, UID
 * allocation, transactions and checkpoints to subclasses. bind attaches the collection, and it
 * must come before any index is created, since new indexes receive it. Indexes live in a
 * name-keyed map, and every read or change of that map synchronizes on the map itself. A volatile
 * array of index specs is rebuilt lazily from the map and set to null after each index creation
 * call. close drops the collection, indexes, cached specs and invoker, after which isBound reports
 * false.
 */
package com.elvovia.noah.entities.opera.store;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.string.OpenStringBuffer;
import com.elvovia.noah.common.tools.CloseableIterator;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.find.UIDVector;
import com.elvovia.noah.entities.opera.index.IndexReferenceSpec;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;
import com.elvovia.noah.entities.ref.EntityFieldPathRef;
import com.elvovia.noah.entities.ref.EntityFieldRef;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 集合操作接口
 */
public abstract class EntityStore
    implements Serializable
{
    private static final long serialVersionUID = -6501256400633579477L;
    
    /**
     * 绑定操作的集合
     */
    protected transient OperaEntityCollection collection;
    
    // /////////////////////////////////////////////// 索引集合 ///////////////////////////////////////////////////////////
    
    // 本集合的索引
    IndexMap indexes = new IndexMap();
    
    // 索引定义信息
    transient volatile EntityCollectionIndexSpec[] indexSpecs;
    
    // 实体对象操作类
    protected EntityInvoker entityInvoker = new EntityInvoker();
    
    // //////////////////////////////////////////// 服务方法API ///////////////////////////////////////////////////////////
    // 本集合是否是持久化的
    public abstract boolean isPersistent();
    
    // 绑定该集合，用于截获该集合的访问
    public void bind(NoahContext nctx, OperaEntityCollection collection)
        throws NoahException
    {
        // Later index creation passes this collection to each new OperaEntityIndex, so bind comes
        // first.
        this.collection = collection;
        // close sets the invoker to null, so binding again restores one.
        if ( entityInvoker == null ) entityInvoker = new EntityInvoker();
    }
    
    // 本集合是否已经截获
    public final boolean isBound()
    {
        return collection != null;    
    }
    
    // 获取本集合定义的定信息
    // readOnly - 只读方式访问
    public abstract EntityCollectionSpec getSpec(boolean readOnly);
    
    // 重新设置专门的规范类
    public void resetSpec(NoahContext nctx, EntityCollectionSpec spec)
        throws NoahException
    {}
   
    // 获取本地集合容器
    // 外界可由此得到全部数据
    public abstract CloseableIterator<Object> getObjects();
    
    // 返回全部实体的UID
    public abstract UIDVector getUIDs(NoahContext nctx) throws NoahException;
    
    // 获取集合容器中的实体数量
    public abstract int getEntityCount();
    
    // 当创建新的索引时，制定附加信息
    protected void onNewIndex(NoahContext nctx, OperaEntityIndex index)
        throws NoahException
    {}
    
    // 构建针对全文检索的索引
    public void createEntityIndex(NoahContext nctx, String fieldName, TextSearchSpec ftsSpec)
        throws NoahException
    {
        // A full-text index is never unique and is keyed by the field name alone, like a simple
        // index on that field.
        createEntityIndexImpl(nctx, fieldName, false, ftsSpec, true);
    }
    
    // 构建一个简单索引, 单键值
    public void createEntityIndex(NoahContext nctx, String fieldName, boolean unique)
        throws NoahException
    {
        createEntityIndexImpl(nctx, fieldName, unique, null, true);
    }
    
    // 构建一个组合索引, 多字段索引
    public void createEntityIndex(NoahContext nctx, String[] fields, boolean unique)
        throws NoahException
    {
        // One field goes through the single-field path, so the key is the bare name and not
        // "{name}".
        if ( fields.length == 1 ) {
            createEntityIndex(nctx, fields[0], unique);
            return;
        }
        OperaEntityIndex newIndex = null;
        // The check and the put share one lock, so only one caller can register a given key; that
        // caller alone reindexes afterwards, outside the lock.
        synchronized (indexes) {
            String fieldNames = getCompositeIndexName(fields);
            if ( !indexes.containsKey(fieldNames) ) {
                newIndex = new OperaEntityIndex(nctx, collection, fields, unique);
                onNewIndex(nctx, newIndex);
                indexes.put(fieldNames, newIndex);
            }
        }
        if ( newIndex != null ) newIndex.reindex(nctx);
        // Cleared even when the index already existed, which only forces a rebuild of the cached
        // specs.
        indexSpecs = null;
    }
    
    // 检查索引是否存在，不存在创建索引
    protected OperaEntityIndex createEntityIndexImpl(NoahContext nctx, String fieldNames, boolean unique,
        TextSearchSpec ftsSpec, boolean refresh)
        throws NoahException
    {
        OperaEntityIndex index = null;
        boolean newIdx = false;
        // Lookup-or-create: an existing index is returned as is, whatever unique or ftsSpec were
        // passed this time.
        synchronized (indexes) {
            index = indexes.get(fieldNames);
            if ( index == null ) {
                if ( ftsSpec != null )
                    index = new OperaEntityIndex(nctx, collection, fieldNames, ftsSpec);
                else
                    index = new OperaEntityIndex(nctx, collection, new String[] { fieldNames }, unique);
                // The hook runs before the index becomes visible in the map.
                onNewIndex(nctx, index);
                indexes.put(fieldNames, index);
                newIdx = true;
            }
        }
        // Only a newly created index is reindexed, and this runs after the lock is released so
        // other map users are not blocked.
        if ( newIdx ) index.reindex(nctx);
        indexSpecs = null;
        return index;
    }
    
    // 生成字段路径的索引引用
    public IndexReferenceSpec[] getIndexReferences(NoahContext nctx, EntityFieldPathRef ref)
        throws NoahException
    {
        // Every component gets an index, but only the components before the last get a reference
        // spec. A three-part path a.b.c yields three indexes and two specs, each spec holding the
        // whole index array. A one-part path yields an empty array.
        EntityFieldRef[] fieldRefs = ref.getComponents();
        int length = fieldRefs.length;
        // 创建关联的索引
        OperaEntityIndex[] indexRefs = new OperaEntityIndex[length];
        for ( int i = 0; i < length; i++ ) {
            indexRefs[i] = createEntityIndexImpl(nctx, fieldRefs[i].getFieldName(), false, null, false);
        }
        // 构造关联索引的关联对象
        ArrayList<IndexReferenceSpec> fieldRefsList = new ArrayList<IndexReferenceSpec>();
        for ( int i = 0; i < (length - 1); i++ ) {
            String fieldName = fieldRefs[i].getFieldName();
            Class<?> entityClass = fieldRefs[i].getType();
            // The spec records the component's declared type by class name together with its field
            // name.
            fieldRefsList.add(new IndexReferenceSpec(collection, indexRefs, entityClass.getName(), fieldName));
        }
        // 创建 引用机构
        int nrList = fieldRefsList.size();
        // Copies the list into the array the callers expect.
        IndexReferenceSpec[] indexReferences = new IndexReferenceSpec[nrList];
        for ( int i = 0; i < nrList; i++ ) {
            indexReferences[i] = fieldRefsList.get(i);
        }
        return indexReferences;
    }
    
    // 将组合域名称变成唯一的名字
    protected String getCompositeIndexName(String[] fields)
    {
        // ["name"] gives "name", and ["a","b","c"] gives "{a,b,c}". The order of the fields
        // matters, so ["b","a"] names a different index. An empty array gives "{}".
        int length = fields.length;
        if ( length == 1 ) return fields[0];
        // Ten characters per field is only the starting capacity; the buffer grows as needed.
        StringBuffer sub = new StringBuffer(length * 10);
        sub.append('{');
        for ( int i = 0; i < length; i++ ) {
            sub.append(fields[i]);
            if ( i < length - 1 ) sub.append(',');
        }
        sub.append('}');
        return sub.toString();
    }
    
    // 获取索引值
    public OperaEntityIndex getEntityIndex(NoahContext nctx, String fieldName)
        throws NoahException
    {
        OperaEntityIndex entityIdx = null;
        synchronized (indexes) {
            // Takes the same lock that guards index creation, so a half-registered index is never
            // seen.
            entityIdx = indexes.get(fieldName);
        }
        return entityIdx;
    }
    
    // 获取一个组合索引
    public OperaEntityIndex getEntityIndex(NoahContext nctx, String[] fieldNames)
        throws NoahException
    {
        OperaEntityIndex entityIdx = null;
        synchronized (indexes) {
            // Goes through the composite name, so a one-element array finds the single-field
            // index.
            entityIdx = indexes.get(getCompositeIndexName(fieldNames));
        }
        return entityIdx;
    }
    
    // 检查该实体是否唯一
    public void checkEntityUniqueness(NoahContext nctx, Entity entity)
        throws NoahException
    {
        // Each index checks the entity in map order; the first exception stops the loop and
        // reaches the caller.
        synchronized (indexes) {
            for ( OperaEntityIndex entityIdx : indexes.values() )
                entityIdx.checkEntityUniqueness(nctx, entity);
        }
    }
    
    // 获取索引规范
    public EntityCollectionIndexSpec[] getIndexSpecs(NoahContext nctx)
        throws NoahException
    {
        // Reads the volatile field without locking; callers receive the cached array itself.
        if ( indexSpecs != null ) return indexSpecs;
        synchronized (indexes) {
            // The LinkedHashMap keeps insertion order, so specs follow the order in which the
            // indexes were created.
            EntityCollectionIndexSpec[] specs = new EntityCollectionIndexSpec[indexes.size()];
            int n = 0;
            // Needs a bound collection, since each label is built from its source name.
            String srcName = collection.getInfoSourceName();
            for ( OperaEntityIndex idx : indexes.values() ) {
                String[] fieldNames = idx.getFieldNames();
                String idxLabel = EntityCollectionIndexSpec.getIndexLabel(srcName, fieldNames);
                specs[n] = new EntityCollectionIndexSpec(idxLabel, fieldNames, idx.enforcesUniqueness());
                n++;
            }
            indexSpecs = specs;
            return specs;
        }
    }
    
    // //////////////////////////////////////////// UID相关的操作 /////////////////////////////////////////////////////////
    // 判断该UID是否有效
    public abstract boolean isValidUID(long uid);
    
    // //////////////////////////////////////////// 存取实体相关操作 ///////////////////////////////////////////////////////
    // 存取并返回实体
    public abstract Entity get(NoahContext nctx, long uid) throws NoahException;
    
    // 存取实体对象，该操作对事务管理有效
    // 以实体的UID作为实体的唯一ID
    public abstract long put(NoahContext nctx, Entity entity)
        throws NoahException;
    
    // 把该实体更新到集合容器中(不要调用Entity处理相关的方法)
    public abstract void putUncommited(NoahContext nctx, Entity entity)
        throws NoahException;
    
    // 删除该实体
    public abstract void remove(NoahContext nctx, long eid)
        throws NoahException;
    
    // 从集合容器中删除该实体(未提交)
    public abstract void removeUncommited(NoahContext nctx, long eid)
        throws NoahException;
    
    // 获取下一个UID
    public abstract long getNextUID()
        throws NoahException;
    
    // 删除并释放一个UID
    public abstract void freeUID(long uid)
        throws NoahException;
    
    // ////////////////////////////////////////////// 事务处理接口 ////////////////////////////////////////////////////////
    // 处理事务的提交
    public abstract void commitTransaction(NoahContext nctx)
        throws NoahException;
    
    // 跳出事务的操作
    public abstract void abortTransaction(NoahContext nctx)
        throws NoahException;
    
	/**
	 * Subclasses release their own storage first and then call this, as MemoryEntityStore.close
	 * does.
	 */
	public void close(NoahContext nctx)
        throws NoahException
    {
        collection = null;
        if ( indexes != null ) {
            indexes.clear();
            indexes = null;
        }
        indexSpecs = null;
        entityInvoker = null;
    }
    
    // ///////////////////////////////////////////// 服务API /////////////////////////////////////////////////////////////
    // 调试信息
    public void dump(OpenStringBuffer sb)
    {}
    
    // 是否需要断点检查
    public abstract boolean pendingCheckpoint();
    
    // 处理断点检查
    public abstract void checkpoint(NoahContext nctx)
        throws NoahException;
    
}
