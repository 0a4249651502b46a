/*
 * Keeps a sorted index from the key values of one or more entity fields to vectors of entity UIDs,
 * and answers equality, range, prefix, IN and NOT-IN lookups as UIDVector results. Committed
 * entries live in the UIDTreeMap held by index. Each transaction, identified by its context UID,
 * can add an overlay of uncommitted inserts and deletes; the lookup methods merge this overlay in,
 * and transactionCommited or transactionAborted discards it. Most methods that touch index take
 * indexLock through tryLock with a timeout and fail with OPA0040 when the timeout passes. Because
 * the lock is reentrant, methods such as getGTsubset or reindexOnObjects can call other locking
 * methods on the same thread. Only fieldNames, index and fullTextSearch survive serialization, so
 * a deserialized instance needs rebind to restore its collection, lock and comparator.
 */
package com.elvovia.noah.entities.opera.index;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.CloseableIterator;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.NoahEntityCollection;
import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.find.UIDVector;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//##############################################################################################
public class OperaEntityIndex implements Serializable
{
private static final long serialVersionUID = -5768685778094792733L;

/**
 * Transient, so it is null after deserialization until rebind supplies it; initLock and reindex
 * both read it.
 */
transient EntityCollection collection;
/**
 * Serialized with the index, so buildComparator can rebuild an equivalent comparator from it after
 * deserialization.
 */
String[] fieldNames;
/**
 * Turns entities into key values and orders keys; both index and every per-transaction insert map
 * are built on this same comparator.
 */
transient EntityComparator comparator;
/**
 * Committed entries: key value to the UIDs holding it. It is a UIDTextTreeMap exactly when
 * fullTextSearch is true, and getLIKEsubset relies on that when it casts.
 */
UIDTreeMap index;
boolean fullTextSearch;
transient Lock indexLock;
/**
 * In milliseconds, as passed to every tryLock call.
 */
transient long lockTimeout;
/**
 * Set by rebind when the index size disagrees with the collection, and by removeEntity when an
 * entity's key cannot be computed; this class only records the flag.
 */
transient boolean requiresReindex;

/**
 * Transaction UID to the UIDs that transaction has deleted. The inner map is used as a set, since
 * its values are always stored as null. Created lazily in removeEntityUncommited.
 */
transient HashMap<Long,HashMap<Long,Object>> uncommitedTransDeletes;
/**
 * Transaction UID to that transaction's own sorted insert map, created lazily in
 * putEntityUncommited and removed in transactionEnded.
 */
transient HashMap<Long,UIDTreeMap> uncommitedTransInserts;

//==============================================================================================
public OperaEntityIndex()
{
}

//----------------------------------------------------------------------------------------------
public OperaEntityIndex
(
NoahContext context,
EntityCollection collection,
String fieldName,
TextSearchSpec searchSpec
)
throws NoahException
{
this.collection = collection;

fieldNames = new String[] {fieldName};
// The comparator has to exist before the tree map is created, because the map is built on it.
buildComparator(context);
index = new UIDTextTreeMap(comparator,searchSpec);
fullTextSearch = true;
// Runs after collection is assigned, because initLock asks the collection for its entity base.
initLock(context);
requiresReindex = false;
}

//----------------------------------------------------------------------------------------------
protected void initLock(NoahContext context) throws NoahException
{
indexLock = new ReentrantLock();
EntityBase entityBase = collection.getEntityBase(context);
// Falls back to the collection default when the collection has no entity base.
lockTimeout = entityBase != null ? entityBase.getEntityLockTimeout() : OperaEntityCollection.DEFAULT_LOCK_TIMEOUT;
}

//----------------------------------------------------------------------------------------------
public OperaEntityIndex
(
NoahContext context, 
EntityCollection collection, 
String[] fieldNames, 
boolean enforcesUniqueness
)
throws NoahException
{
this.collection = collection;
this.fieldNames = fieldNames;
buildComparator(context);
// With enforcesUniqueness set, insertUID can refuse a second UID under an existing key; putEntity
// reports that refusal as OPA0006.
index = new UIDTreeMap(comparator,enforcesUniqueness);
fullTextSearch = false;
initLock(context);
requiresReindex = false;
}

//----------------------------------------------------------------------------------------------
protected void buildComparator(NoahContext context) throws NoahException
{
int fieldCount = fieldNames.length;
OrderByField[] orderByFields = new OrderByField[fieldCount];
for (int idx = 0; idx < fieldCount; idx++)
	orderByFields[idx] = new OrderByField(fieldNames[idx],true);
comparator = new EntityComparator(context,collection,orderByFields,false);
}

//----------------------------------------------------------------------------------------------
public void setRequiresReindex(boolean requiresReindex)
{
this.requiresReindex = requiresReindex;
}

//----------------------------------------------------------------------------------------------
public boolean requiresReindex()
{
return requiresReindex;
}

//----------------------------------------------------------------------------------------------
public void rebind(NoahContext context, EntityCollection collection)
throws NoahException
{
// Order matters. The lock must exist before getSize below, and the comparator must be rebound
// before buildReverseMap or any key comparison.
this.collection = collection;
initLock(context);

if (comparator == null)
	buildComparator(context);

comparator.rebind(context,collection);

int size = getSize();
// A negative size skips the check. Otherwise a count that differs from the collection's, such as
// 98 indexed entries against 100 entities, only flags a reindex; it does not rebuild here.
if (size >= 0 && size != collection.getSize(context))
	requiresReindex = true;
index.buildReverseMap();
}

//----------------------------------------------------------------------------------------------
public String[] getFieldNames()
{
// Read from the comparator rather than the serialized fieldNames field.
return comparator.getFieldNames();
}

//----------------------------------------------------------------------------------------------
public boolean enforcesUniqueness()
{
return index.enforcesUniqueness();
}

//----------------------------------------------------------------------------------------------
public void clear()
{
index.clear();
}

//----------------------------------------------------------------------------------------------
public void reindex(NoahContext context) throws NoahException
{
// Assumes the collection is a NoahEntityCollection. The OPA0008 notice is logged only for
// persistent collections.
if (((NoahEntityCollection)collection).isPersistent(context)) 
	context.logInfo("OPA0008",new String[] {collection.getInfoSourceName(),comparator.getFieldNameList()});
// Opera collections are rebuilt from their stored objects; any other collection is rebuilt from
// the find set it returns for position 0.
if (collection instanceof OperaEntityCollection)
	reindexOnObjects(context);
else
	reindexSubset(context,collection.getEntities(context,0),null);
}

//----------------------------------------------------------------------------------------------
protected void reindexOnObjects(NoahContext context) throws NoahException
{
boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});
	// The clear happens under the lock, so readers that wait on the lock never see a half-cleared
	// index.
	index.clear();
	
	CloseableIterator objectsIterator = ((OperaEntityCollection)collection).getObjects(context);
	try
		{
		// One invoker is reused for every object, to reattach each loaded entity to this
		// collection before onRetrieve and before its key is computed.
		EntityInvoker invoker = new EntityInvoker();
		while (objectsIterator.hasNext())
			{
			try
				{
				Entity entity = (Entity)(objectsIterator.next());
				if (entity != null)
					{
					invoker.rebindEntity(entity,collection);
					entity.onRetrieve(context);
					// putEntity takes indexLock again; this works only because the lock is
					// reentrant and already held by this thread.
					putEntity(context,null,entity);
					}
				}
			catch (Throwable throwable)
				{
				// A failure on one object, including any uniqueness report from putEntity, is
				// logged and the loop moves on to the next object.
				context.logException(throwable);
				}
			}
		}
	finally
		{
		// Closed in finally so the store iterator is released even when iteration fails.
		objectsIterator.close();
		}
	}
catch (Exception exception)
	{
	// Lock timeouts and iterator failures arrive here; the finally block still releases the lock
	// if it was taken.
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
}

//----------------------------------------------------------------------------------------------
public String getTitle()
{
// Used as the message argument of every OPA0040 lock-timeout error.
return EntityCollectionIndexSpec.getIndexLabel
	(
	collection.getInfoSourceName(),
	fieldNames
	);
}

//----------------------------------------------------------------------------------------------
public void reindexSubset
(
NoahContext context, 
EntityFindSet entitySet,
Object oldKeyValue
)
throws NoahException
{
boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});

	// A null oldKeyValue means a full rebuild from entitySet. Otherwise only the given entities
	// move from oldKeyValue to their current key, and the rest of the index is kept.
	if (oldKeyValue == null)
		index.clear();
	else
		oldKeyValue = EntityComparator.toComparable(context,oldKeyValue);
	
	int size = entitySet.getSize();
	// Find-set positions are 1-based, so the loop runs from 1 to size inclusive.
	for (int idx = 1; idx <= size; idx++)
		{
		try
			{
			Entity entity = entitySet.getEntityAt(context,idx);
			if (entity != null)
				{
				if (oldKeyValue == null)
					putEntity(context,null,entity);
				else
					replaceEntity(context,entity,oldKeyValue);
				}
			}
		catch (Throwable throwable)
			{
			context.logException(throwable);
			}
		}
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
}

//----------------------------------------------------------------------------------------------
public Object[] findKeyValuesHole(Object fillValue, int size)
{
return index.findKeyValuesHole(fillValue,size);
}

//----------------------------------------------------------------------------------------------
protected final Object successor(Object keyValue) throws NoahException
{
if (keyValue instanceof Entity)
	keyValue = new Long(((Entity)keyValue).getUID());

SortedMap<Object,UIDVector> indexTailMap;
boolean containsKey;
boolean locked = false;
try
	{
	// Reentrant: getGTsubset and getLTEsubset call this while they already hold the lock.
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});
	indexTailMap = index.tailMap(keyValue);
	containsKey = index.containsKey(keyValue);
	}
catch (Exception exception)
	{
	throw NoahException.toNoahException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}

// When no key follows, the given key value is returned unchanged
Iterator<Object> indexTailIterator = indexTailMap.keySet().iterator();
if (indexTailIterator.hasNext())
	{
	Object nextKey = indexTailIterator.next();
	// With keys {10,20,30}: successor(15) gives 20, the first tail key. successor(20) gives 30,
	// because the tail starts at 20 itself. successor(30) gives null. successor(40) gives 40,
	// because the tail is empty.
	keyValue = containsKey ? (indexTailIterator.hasNext() ? indexTailIterator.next() : null) : nextKey;
	}
return keyValue;
}

//----------------------------------------------------------------------------------------------
private SortedMap<Object,UIDVector> headMapThrough(SortedMap<Object,UIDVector> map, Object keyValue)
{
// Yields every key up to and including keyValue. With keys {1,3,5}: through 3 gives headMap(5),
// which is {1,3}; through 5 gives the whole map; through 4 gives the strict headMap(4), which is
// {1,3}.
if (!map.containsKey(keyValue))
	return map.headMap(keyValue);
Iterator<Object> tailIterator = map.tailMap(keyValue).keySet().iterator();
tailIterator.next();
return tailIterator.hasNext() ? map.headMap(tailIterator.next()) : map;
}

//----------------------------------------------------------------------------------------------
protected UIDTreeMap getUncommitedInserts(NoahContext context)
{
// Null when no transaction has inserted yet or this transaction has no overlay; every caller
// treats null as nothing to merge.
UIDTreeMap uncommitedTransInsert = null;
if (uncommitedTransInserts != null)
	{
	synchronized (uncommitedTransInserts)
		{
		uncommitedTransInsert = uncommitedTransInserts.get(new Long(context.getUID()));
		}
	}
return uncommitedTransInsert;
}

//----------------------------------------------------------------------------------------------
public Object getValue(long uid)
{
return index.getValue(uid);
}

//----------------------------------------------------------------------------------------------
public final UIDVector getGTEsubset
(
NoahContext context,
Object keyValue,
int capacity
)
throws NoahException
{
// Conversion happens before locking so that keys compare in the same form the index stores.
keyValue = EntityComparator.toComparable(context,keyValue);
UIDVector uidSubset = null;

boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});

	// tailMap is inclusive, so keys equal to keyValue are part of the result. A null key selects
	// the whole committed index.
	SortedMap<Object,UIDVector> indexSubMap = keyValue != null ? index.tailMap(keyValue) : index;
	UIDTreeMap uncommitedInserts = getUncommitedInserts(context);

	uidSubset = getUIDVector
		(
		context,
		indexSubMap,
		uncommitedInserts != null ? uncommitedInserts.tailMap(keyValue) : null,
		capacity
		);
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}

return uidSubset;
}

//----------------------------------------------------------------------------------------------
public final UIDVector getGTsubset
(
NoahContext context,
Object keyValue,
int capacity
)
throws NoahException
{
keyValue = EntityComparator.toComparable(context,keyValue);
UIDVector uidSubset = null;

boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});

	SortedMap<Object,UIDVector> indexSubMap;
	Object successorKeyValue;
	if (keyValue != null)
		{
		// The strict bound comes from starting the inclusive tailMap at the next key. When
		// successor returns null, keyValue is the last key, and nothing committed qualifies.
		successorKeyValue = successor(keyValue);
		indexSubMap = successorKeyValue != null ? index.tailMap(successorKeyValue) : null;
		}
	else
		{
		successorKeyValue = index.isEmpty() ? null : index.firstKey();
		// A null key selects every committed entry, or none when the index is empty.
		indexSubMap = index.isEmpty() ? null : index.tailMap(index.firstKey());
		}

	UIDTreeMap uncommitedInserts = getUncommitedInserts(context);
	SortedMap<Object,UIDVector> subMap;
	if (uncommitedInserts != null)
		subMap = keyValue != null ? uncommitedInserts.tailMap(keyValue,false) : uncommitedInserts;
	else
		subMap = null;
	uidSubset = getUIDVector(context,indexSubMap,subMap,capacity);
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
return uidSubset;
}

//----------------------------------------------------------------------------------------------
public final UIDVector getLTsubset
(
NoahContext context,
Object keyValue,
int capacity
)
throws NoahException
{
keyValue = EntityComparator.toComparable(context,keyValue);
UIDVector uidSubset = null;

boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});

	// headMap is strict, so keys equal to keyValue are excluded. A null key selects no committed
	// entries.
	SortedMap<Object,UIDVector> indexSubMap = keyValue != null ? index.headMap(keyValue) : null;

	UIDTreeMap uncommitedInserts = getUncommitedInserts(context);
	uidSubset = getUIDVector
		(
		context,
		indexSubMap,
		uncommitedInserts != null ? uncommitedInserts.headMap(keyValue) : null,
		capacity
		);
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
return uidSubset;
}

//----------------------------------------------------------------------------------------------
public final UIDVector getLTEsubset
(
NoahContext context,
Object keyValue,
int capacity
)
throws NoahException
{
keyValue = EntityComparator.toComparable(context,keyValue);
UIDVector uidSubset = null;

boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});

	Object successorKeyValue = successor(keyValue);
	SortedMap<Object,UIDVector> indexSubMap = successorKeyValue != null ? index.headMap(successorKeyValue) : index.headMap(keyValue);

	UIDTreeMap uncommitedInserts = getUncommitedInserts(context);

	{
	SortedMap<Object,UIDVector> subMap;
	if (uncommitedInserts != null)
		subMap = successorKeyValue != null ? headMapThrough(uncommitedInserts,keyValue) : uncommitedInserts.headMap(keyValue);
	else
		subMap = null;
	uidSubset = getUIDVector(context,indexSubMap,subMap,capacity);
	}

	if (successorKeyValue == null)
		uidSubset = uidSubset.union(getEQsubset(context,keyValue));
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
return uidSubset;
}

//----------------------------------------------------------------------------------------------
public final UIDVector getLIKEsubset
(
NoahContext context,
String pattern,
int capacity
)
throws NoahException
{
UIDVector uidSubset = null;

boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});

	if (!fullTextSearch)
		uidSubset = getLIKEsubsetImpl(context,pattern,capacity); 
	else
		{
		char[] chars = pattern.trim().toCharArray();
		((UIDTextTreeMap)index).toKeywords(chars);
		pattern = new String(chars);
		// A blank pattern trims to an empty string, and splitting it yields one empty keyword,
		// which matches every entry.
		String[] keywords = pattern.split("\\s+");
		for (String keyword : keywords)
			{
			UIDVector keywordUIDs = getLIKEsubsetImpl(context,keyword,capacity); 
			if (uidSubset == null)
				uidSubset = keywordUIDs;
			else
				uidSubset = uidSubset.intersection(keywordUIDs);
			}
		}
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
return uidSubset;
}

//----------------------------------------------------------------------------------------------
public final UIDVector getLIKEsubsetImpl
(
NoahContext context,
String pattern,
int capacity
)
throws NoahException
{

// This method takes no lock itself; getLIKEsubset calls it while holding indexLock. A null pattern
// falls back to an exact match on a null key.
if (pattern == null)
    return getEQsubset(context,pattern);
if (pattern.length() == 0)
	return getUIDVector(context,index,getUncommitedInserts(context),capacity);
char lastChar = pattern.charAt(pattern.length() - 1);
// The upper bound is the pattern with its last character incremented: "abc" gives the range
// ["abc","abd"), which holds "abc" and "abcz" but not "abd".
String endValue = pattern.substring(0,pattern.length() - 1) + Character.toString((char)(lastChar + 1));

SortedMap<Object,UIDVector> indexSubMap = index.subMap(pattern,endValue);

UIDTreeMap uncommitedInserts = getUncommitedInserts(context);
return getUIDVector
	(
	context,
	indexSubMap,
	uncommitedInserts != null ? uncommitedInserts.subMap(pattern,endValue) : null,
	capacity
	);
}

//----------------------------------------------------------------------------------------------
public final UIDVector getNEQsubset
(
NoahContext context,
Object keyValue
)
throws NoahException
{
keyValue = EntityComparator.toComparable(context,keyValue);
UIDVector uidSubset = null;

boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});

	// Used as the capacity hint for the partial results; it counts only committed keys.
	int capacity = index.size();
	boolean keyValueExists = index.containsKey(keyValue);
	// The transaction's own inserts count too, so a value that exists only uncommitted is still
	// excluded.
	if (!keyValueExists)
		{
		UIDTreeMap uncommitedInserts = getUncommitedInserts(context);
		if (uncommitedInserts != null)
			keyValueExists = uncommitedInserts.containsKey(keyValue);
		}
	if (keyValueExists)
		uidSubset = getLTsubset(context,keyValue,capacity).union(getGTsubset(context,keyValue,capacity));
	else
		uidSubset = getUIDVector(context,index,getUncommitedInserts(context),capacity);
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
return uidSubset;
}

//----------------------------------------------------------------------------------------------
protected final UIDVector getUIDVector(NoahContext context, SortedMap<Object,UIDVector> indexSubMap, SortedMap<Object,UIDVector> uncommitedSubMap, int capacity)
{
Iterator<Map.Entry<Object,UIDVector>> indexIterator = indexSubMap != null ? indexSubMap.entrySet().iterator() : null;
Iterator<Map.Entry<Object,UIDVector>> uncommitedIterator = uncommitedSubMap != null ? uncommitedSubMap.entrySet().iterator() : null;

Object key = null;
Object uncommitedKey = null;
// The second constructor argument is a quarter of capacity with a floor of 5: 5 for a capacity of
// 8, 25 for a capacity of 100.
UIDVector uidVector = new UIDVector(capacity,Math.max(5,capacity/4));
HashMap<Long,Object> deletedUIDs = null;

if (uncommitedTransDeletes != null)
	{
	synchronized (uncommitedTransDeletes)
		{
		// Only this transaction's deletes filter the result; other transactions' pending deletes
		// stay invisible here.
		deletedUIDs = uncommitedTransDeletes.get(new Long(context.getUID()));
		}
	}

Map.Entry<Object,UIDVector> uncommitedEntry = null;
if (uncommitedIterator != null) 
    uncommitedEntry = uncommitedIterator.hasNext() ? uncommitedIterator.next() : null;

// Merge committed and uncommitted entries in key order, skipping UIDs deleted by the transaction
boolean done = (indexIterator == null || !indexIterator.hasNext());
while (!done)
    {
    Map.Entry<Object,UIDVector> indexEntry = indexIterator.next();
    key = indexEntry.getKey(); 
    UIDVector entryUIDs = indexEntry.getValue(); 
    int size = entryUIDs != null ? entryUIDs.size() : 0;
    for (int idx = 0; idx < size; idx++)
		{
		long uid = entryUIDs.get(idx);  
		if (deletedUIDs == null || !deletedUIDs.containsKey(new Long(uid)))
			{
			// Uncommitted entries with smaller keys are emitted before each committed UID, so the
			// output stays in key order. An uncommitted entry whose key equals the committed key
			// follows that key's committed UIDs.
			while (uncommitedEntry != null && comparator.compare(key,uncommitedEntry.getKey()) > 0)
				{
				UIDVector uncommitedUIDs = uncommitedEntry.getValue(); 
				int uncommitedSize = uncommitedUIDs.size();
				for (int uncommitedIdx = 0; uncommitedIdx < uncommitedSize; uncommitedIdx++)
					uidVector.add(uncommitedUIDs.get(uncommitedIdx));
				uncommitedEntry = uncommitedIterator.hasNext() ? uncommitedIterator.next() : null;
				}
			// Example: committed {10:[1], 30:[3]} and uncommitted {20:[2], 30:[4]} give 1; then,
			// at key 30, 2 is flushed before 3; then the trailing loop adds 4, for [1,2,3,4].
			uidVector.add(uid);
			}
		}
    done = !indexIterator.hasNext();
    }

// Uncommitted keys beyond the last committed key, or all of them when no committed entries were
// selected, are appended in order.
while (uncommitedEntry != null)
	{
	UIDVector uncommitedUIDs = uncommitedEntry.getValue(); 
	int uncommitedSize = uncommitedUIDs.size();
	for (int uncommitedIdx = 0; uncommitedIdx < uncommitedSize; uncommitedIdx++)
		uidVector.add(uncommitedUIDs.get(uncommitedIdx));
	uncommitedEntry = uncommitedIterator.hasNext() ? uncommitedIterator.next() : null;
	}
return uidVector;
}

//----------------------------------------------------------------------------------------------
public final UIDVector getEQsubset
(
NoahContext context,
Object keyValue
)
throws NoahException
{
keyValue = EntityComparator.toComparable(context,keyValue);
UIDVector uidSubset = null;

boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});

	UIDVector indexSet = index.getUIDEntry(keyValue);
	// The committed UIDs for exactly this key go to the overlay step, which filters and extends
	// them for the current transaction.
	uidSubset = getUIDVector(context,keyValue,indexSet,indexSet != null ? indexSet.size() : 0);
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
return uidSubset;
}

//----------------------------------------------------------------------------------------------
protected final UIDVector getUIDVector
(
NoahContext context,
Object keyValue,
UIDVector indexSet,
int capacity
)
{
// Capacity is sized from the committed set; uncommitted additions may grow the vector past it.
UIDVector uidVector = new UIDVector(capacity,Math.max(5,capacity/4));

HashMap<Long,Object> deletedUIDs = null;
if (uncommitedTransDeletes != null)
	{
	synchronized (uncommitedTransDeletes)
		{
		deletedUIDs = uncommitedTransDeletes.get(new Long(context.getUID()));
		}
	}

UIDTreeMap uncommitedInserts = getUncommitedInserts(context);

int indexSetSize = indexSet != null ? indexSet.size() : 0;
for (int idx = 0; idx < indexSetSize; idx++)
    {
    long uid = indexSet.get(idx); 
	// UIDs this transaction deleted are dropped from the committed set.
	boolean isDeleted = deletedUIDs != null && deletedUIDs.containsKey(new Long(uid));
	// A committed UID is also left out when this transaction's inserts hold it with a value that
	// the comparator does not find equal to keyValue.
	boolean conflictsWithUncommited = 
    	(
    	uncommitedInserts != null &&
    	uncommitedInserts.containsValue(uid) &&
		comparator.compare(uncommitedInserts.getValue(uid),keyValue) != 0
		);
	if (!isDeleted && !conflictsWithUncommited)
	    uidVector.add(uid); 
    }

if (uncommitedInserts != null)
	{
	UIDVector uncommitedSet = uncommitedInserts.getUIDEntry(keyValue);
	int uncommitedSetSize = uncommitedSet != null ? uncommitedSet.size() : 0;
	for (int idx = 0; idx < uncommitedSetSize; idx++)
	    {
	    long uid = uncommitedSet.get(idx); 
	    // Uncommitted UIDs already present in the committed set are not added a second time.
	    if (indexSet == null || indexSet != null && !indexSet.contains(uid))
	    	uidVector.add(uid); 
	    }
	}
return uidVector;
}

//----------------------------------------------------------------------------------------------
public final UIDVector getINsubset
(
NoahContext context,
EntityFindSet entitySet, 
String fieldName
)
throws NoahException
{
// Each entity in the find set supplies one value to match, so the entity count serves as the
// capacity hint.
int capacity = entitySet.getSize();
UIDVector uidSubset = new UIDVector(capacity,Math.max(5,capacity/4));

HashMap<Long,Object>deletedUIDs = null;
if (uncommitedTransDeletes != null)
	{
	synchronized (uncommitedTransDeletes)
		{
		deletedUIDs = uncommitedTransDeletes.get(new Long(context.getUID()));
		}
	}

UIDTreeMap uncommitedTransInsert = getUncommitedInserts(context);

// Find-set positions are 1-based, and entityIdx runs from 1 to capacity inclusive.
for (int entityIdx = 1; entityIdx <= capacity; entityIdx++)
	{
	Object keyValue =
		EntityComparator.toComparable
			(
			context,
			entitySet.getEntityAt(context,entityIdx).getFieldValue(context,fieldName)
			);
	UIDVector indexSet = index.getUIDEntry(keyValue);
	int indexSetSize = indexSet != null ? indexSet.size() : 0;
	for (int idx = 0; idx < indexSetSize; idx++)
		{
		long uid = indexSet.get(idx); 
		if (deletedUIDs == null || !deletedUIDs.containsKey(new Long(uid)))
			uidSubset.add(uid); 
		}
	
	if (uncommitedTransInsert != null)
		{
		UIDVector uncommitedSet = uncommitedTransInsert.getUIDEntry(keyValue);
		int uncommitedSetSize = uncommitedSet != null ? uncommitedSet.size() : 0;
		for (int idx = 0; idx < uncommitedSetSize; idx++)
			uidSubset.add(uncommitedSet.get(idx));
		}
	}
// Several entities can share a field value, which would add the same UIDs again, so the result is
// deduplicated at the end.
uidSubset.removeDuplicates();
return uidSubset;
}

//----------------------------------------------------------------------------------------------
public final UIDVector getNINsubset
(
NoahContext context,
EntityFindSet entitySet, 
String fieldName
)
throws NoahException
{
// Every entry, committed and uncommitted, minus the IN result for the same field values.
return
	getUIDVector(context,index,getUncommitedInserts(context),index.size())
	.difference(getINsubset(context,entitySet,fieldName));
}

//----------------------------------------------------------------------------------------------
public final Iterator iterator()
{
boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});
	// The lock guards only the creation of the iterator and is released on return, before any
	// element is read.
	return index.getUIDIterator();
	}
catch (Exception exception)
	{
	// Wrapped unchecked, because this method declares no checked exceptions.
	throw new RuntimeException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
}

//----------------------------------------------------------------------------------------------
public final void checkEntityUniqueness
(
NoahContext context,
Entity entity
)
throws NoahException
{
// The key is computed before locking, so entity field access never happens while the lock is held.
Object keyValue = comparator.getKeyValue(context,entity);
long uid = entity.getUID();

boolean notFound = false;
boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});
	notFound = index.isUnique(keyValue,uid);
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}

if (!notFound)
	{
	String collectionName = collection.getTitle();
	String namesList = comparator.getFieldTitleList();
	String valuesListString = keyValue != null ? keyValue.toString() : "";
	// The OPA0006 report names the collection title, the field titles and the key text, which is
	// empty for a null key.
	context.handleException("OPA0006",new String[] {collectionName,namesList,valuesListString});
	}
}

//----------------------------------------------------------------------------------------------
public final void transactionCommited(NoahContext context)
{
// Commit and abort do the same thing here: both drop the transaction overlay, and neither one
// changes index.
transactionEnded(context);
}

//----------------------------------------------------------------------------------------------
public final void transactionAborted(NoahContext context)
{
transactionEnded(context);
}

//----------------------------------------------------------------------------------------------
protected final void transactionEnded(NoahContext context)
{
// The transaction is identified by the context UID, the same key that every overlay lookup uses.
Long transactionId = new Long(context.getUID());
if (uncommitedTransDeletes != null)
	{
	synchronized (uncommitedTransDeletes)
		{
		uncommitedTransDeletes.remove(transactionId);
		}
	}
if (uncommitedTransInserts != null)
	{
	synchronized (uncommitedTransInserts)
		{
		uncommitedTransInserts.remove(transactionId);
		}
	}
}

//----------------------------------------------------------------------------------------------
public final void putEntityUncommited
(
NoahContext context,
Entity oldVersion,
Entity entity
)
throws NoahException
{
Long transactionId = new Long(context.getUID());
if (uncommitedTransInserts == null)
	{
	// Double-checked creation under this object's monitor, so concurrent first inserts share one
	// map; after that, each access locks only the map itself.
	synchronized (this)
		{
		if (uncommitedTransInserts == null)
			uncommitedTransInserts = new HashMap<Long,UIDTreeMap>();
		}
	}

UIDTreeMap uncomittedInserts = null;
synchronized (uncommitedTransInserts)
	{
	uncomittedInserts = uncommitedTransInserts.get(transactionId);
	if (uncomittedInserts == null)
		{
		// Built on the same comparator and uniqueness setting as index, so merged lookups compare
		// keys the same way.
		uncomittedInserts = new UIDTreeMap(comparator,index.enforcesUniqueness());
		uncommitedTransInserts.put(transactionId,uncomittedInserts);
		}
	}
Object keyValue = comparator.getKeyValue(context,entity);
long uid = entity.getUID();

// The UID is already pending under its new key. If oldVersion's key differs, the stale uncommitted
// entry is removed and the insert goes ahead; if the keys are equal, there is nothing to change.
if (uncomittedInserts.containsUID(keyValue,uid))
	{
	Object oldKeyValue = comparator.getKeyValue(context,oldVersion);
	if (oldVersion != null && !ObjectTools.safeEquals(oldKeyValue,keyValue))
		removeEntityUncommited(context,uid,oldVersion);
	else
		return;
	}
// removeEntityUncommited above marks the UID as deleted; the step below clears that mark, so after
// the move the UID is pending only under its new key.
uncomittedInserts.insertUID(keyValue,uid);
if (uncommitedTransDeletes != null)
	{
	HashMap<Long,Object> uncommitedDeletes = null;
	synchronized (uncommitedTransDeletes)
		{
		uncommitedDeletes = uncommitedTransDeletes.get(new Long(context.getUID()));
		}
	Long uidKey = new Long(uid);
	// Reinserting a UID this transaction had deleted cancels the pending delete.
	if (uncommitedDeletes != null && uncommitedDeletes.containsKey(uidKey))
		uncommitedDeletes.remove(uidKey);
	}
}

//----------------------------------------------------------------------------------------------
protected final void replaceEntity(NoahContext context, Entity entity, Object oldKeyValue)
throws NoahException
{
Object keyValue = comparator.getKeyValue(context,entity);
// Removes the UID under the caller-supplied old key, then inserts it under its current key with no
// uniqueness shortcut.
removeEntity(context,oldKeyValue,entity);
putEntity(context,null,entity);
}

//----------------------------------------------------------------------------------------------
public final void putEntity
(
NoahContext context,
Entity oldVersion,
Entity entity
)
throws NoahException
{
long uid = entity.getUID();
Object keyValue = comparator.getKeyValue(context,entity);

boolean moveInIndex = false;
if (oldVersion != null)
	{
	Object oldKeyValue = comparator.getKeyValue(context,oldVersion);
	// The move is decided outside the lock. An unchanged key returns early. An old key that the
	// index does not hold for this UID leads to a plain insert with no removal.
	if (index.containsUID(oldKeyValue,uid))
		{
		if (!ObjectTools.safeEquals(oldKeyValue,keyValue))
			moveInIndex = true;
		else
		    return;
		}
	}

boolean inserted = false;
boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});
	if (moveInIndex)
		removeEntity(context,oldVersion);
	inserted = index.insertUID(keyValue,uid);
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}

// A false result from insertUID, such as a second UID under a key in a uniqueness-enforcing index,
// is reported as OPA0006.
if (!inserted)
	{
	String collectionName = collection.getTitle();
	String namesList = comparator.getFieldTitleList();
	String valuesListString = keyValue != null ? keyValue.toString() : "";
	context.handleException("OPA0006",new String[] {collectionName,namesList,valuesListString});
	}
}

//----------------------------------------------------------------------------------------------
public final void removeEntityUncommited
(
NoahContext context,
long uid,
Entity entity
)
throws NoahException
{
Long transactionId = new Long(context.getUID());
if (uncommitedTransDeletes == null)
	{
	synchronized (this)
		{
		if (uncommitedTransDeletes == null)
			uncommitedTransDeletes = new HashMap<Long,HashMap<Long,Object>>();
		}
	}

HashMap<Long,Object> uncommitedDeletes = null;
synchronized (uncommitedTransDeletes)
	{
	uncommitedDeletes = uncommitedTransDeletes.get(transactionId);
	if (uncommitedDeletes == null)
		{
		uncommitedDeletes = new HashMap<Long,Object>();
		uncommitedTransDeletes.put(transactionId,uncommitedDeletes);
		}
	}
// Recorded as a key with a null value, since only membership is ever checked.
uncommitedDeletes.put(new Long(uid),null);
if (uncommitedTransInserts != null)
	{
	UIDTreeMap uncommitedInserts = null;
	synchronized (uncommitedTransInserts)
		{
		uncommitedInserts = uncommitedTransInserts.get(transactionId);
		}
	Object keyValue = comparator.getKeyValue(context,entity);
	// Drops the UID only from the insert bucket of the entity's current key; a pending insert
	// under any other key stays in place.
	if (uncommitedInserts != null && uncommitedInserts.containsKey(keyValue))
		uncommitedInserts.removeUID(keyValue,uid);
	}
}

//----------------------------------------------------------------------------------------------
protected final void removeEntity
(
NoahContext context,
Object keyValue,
Entity entity
)
throws NoahException
{
long uid = entity.getUID();
boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});
	// keyValue may be null here when the public overload could not compute the key.
	index.removeUID(keyValue,uid);
	}
catch (Exception exception)
	{
	context.handleException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
}

//----------------------------------------------------------------------------------------------
public final void removeEntity(NoahContext context, Entity entity)
throws NoahException
{
Object keyValue = null;
try
	{
	keyValue = comparator.getKeyValue(context,entity);
	}
catch (Throwable throwable)
	{
	// The index may now hold the UID under a key that cannot be found. The entity is flagged for
	// reindex, and removal is still tried with a null key.
	requiresReindex = true;
	context.logException(throwable);
	}
removeEntity(context,keyValue,entity);
}

//----------------------------------------------------------------------------------------------
public int getSize()
{
boolean locked = false;
try
	{
	locked = indexLock.tryLock(lockTimeout,TimeUnit.MILLISECONDS);
	if (!locked)
		throw new NoahException("OPA0040",new String[] {getTitle()});
	// Counts entries, and rebind compares this count with the collection size. Exceptions are
	// wrapped unchecked because getSize declares none.
	return index.getEntriesCount();
	}
catch (Exception exception)
	{
	throw new RuntimeException(exception);
	}
finally
	{
	if (locked)
		indexLock.unlock();
	}
}

//----------------------------------------------------------------------------------------------
public String toString()
{
return "Index{" + comparator.getFieldNameList() + "}";
}

//----------------------------------------------------------------------------------------------
public EntityCollection getCollection()
{
return collection;
}

//----------------------------------------------------------------------------------------------
public EntityComparator getComparator()
{
return comparator;
}

}
//##############################################################################################
