/*
 * Wraps an EntityStore as an entity collection. Most store calls go through one ReentrantLock,
 * taken with tryLock for lockTimeout milliseconds, and bind the store first when it is not yet
 * bound. Writes run in two phases. Phase zero checks uniqueness, versions or references, runs
 * validation and entity callbacks, and stages a clone with putUncommited or removes with
 * removeUncommited. Phase one applies store.put or store.remove, and the public put and remove
 * methods then call commitStore; updates and removals also hold a per-UID OperaEntityLock from the
 * locks map. Find methods turn UID vectors from the store or from OperaEntityFindConstraints into
 * find sets, and audit records are written for AuditableEntity classes when the base has its audit
 * trail on.
 */
package com.elvovia.noah.entities.opera;

import com.elvovia.medical.apps.pacs.entities.security.PtsAuditOperation;
import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.string.OpenStringBuffer;
import com.elvovia.noah.common.tools.CloseableIterator;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.EntityCollectionUpdateAgent;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.NoahEntityCollection;
import com.elvovia.noah.entities.NoahEntityFindSet;
import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.opera.find.OperaEntityFindConstraints;
import com.elvovia.noah.entities.opera.find.OperaEntityFindSet;
import com.elvovia.noah.entities.opera.find.OperaGroupedValuesFindSet;
import com.elvovia.noah.entities.opera.find.OperaValuesFindSet;
import com.elvovia.noah.entities.opera.find.UIDVector;
import com.elvovia.noah.entities.opera.index.EntityComparator;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;
import com.elvovia.noah.entities.opera.store.EntityStore;
import com.elvovia.noah.entities.opera.store.PersistentEntityStore;
import com.elvovia.noah.entities.ref.ReferentialConstraint;
import com.elvovia.noah.entities.spec.DataContainerSpec;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;
import com.elvovia.noah.entities.spec.NoahCollectionSpec;
import com.elvovia.noah.server.services.security.AuditableEntity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OperaEntityCollection extends NoahEntityCollection {
   /**
    * Lock wait in milliseconds, used when the collection is built without an entity base;
    * otherwise the base's entity lock timeout applies. It is public, static and not final, so a
    * change affects collections constructed afterwards.
    */
   public static long DEFAULT_LOCK_TIMEOUT = 5000L;
   /**
    * Backing store for entities, indexes and spec. The constructor binds the collection to it, and
    * most methods bind it again on demand wherever isBound() reports false.
    */
   protected EntityStore store;
   /**
    * Serializes access to the store. Each guarded method uses tryLock with lockTimeout
    * milliseconds and raises OPA0039 with the collection title when the wait runs out. It unlocks
    * in finally only if the lock was actually acquired.
    */
   protected Lock storeLock;
   /**
    * Per-UID entity locks shared by concurrent writers, guarded by synchronizing on the map
    * itself. Being transient, it is skipped by Java serialization; lockEntity and unlockEntity do
    * nothing while it is null.
    */
   transient HashMap<Long, OperaEntityLock> locks;
   /**
    * Timeout in milliseconds for both the store lock and each OperaEntityLock created by
    * lockEntity.
    */
   long lockTimeout;
   /**
    * Sets UID, persistence flag, version, network serialization and collection binding on
    * entities, mostly on clones passed to or read from the store.
    */
   protected EntityInvoker entityInvoker;
   /**
    * Starts true and is set again by each insert or update phase zero; checkpoint clears it once
    * the store has checkpointed.
    */
   boolean requiresCheckpoint;
   /**
    * Null until the first constraint is added. Insertion order sets the order in which
    * ensureUnreferenced checks constraints, and an equal constraint added twice is kept once.
    */
   LinkedHashSet<ReferentialConstraint> referentialConstraints;
   /**
    * True when the entity class implements AuditableEntity. Audit records are written only if this
    * holds and the entity base also has its audit trail enabled.
    */
   boolean auditable;
   private static final long serialVersionUID = -1915585608788660388L;

   /**
    * The lock timeout is read from the base, falling back to DEFAULT_LOCK_TIMEOUT when base is
    * null. store.bind runs last, after every field is set, since it receives this collection.
    */
   public OperaEntityCollection(NoahContext context, EntityBase base, EntityStore store, long uid, String name, Class entityClass) throws NoahException {
      super(base, uid, name, entityClass);
      this.store = store;
      this.storeLock = new ReentrantLock();
      this.locks = new HashMap();
      this.lockTimeout = base != null ? base.getEntityLockTimeout() : DEFAULT_LOCK_TIMEOUT;
      this.entityInvoker = new EntityInvoker();
      this.requiresCheckpoint = true;
      this.referentialConstraints = null;
      this.auditable = AuditableEntity.class.isAssignableFrom(entityClass);
      store.bind(context, this);
   }

   /**
    * A constraint whose referring field has no index in the referring collection is reported
    * through context.handleException with OPA0022. This check runs before the set is created or
    * changed.
    */
   public void addReferentialConstraint(NoahContext context, ReferentialConstraint constraint) throws NoahException {
      EntityCollection referringCollection = constraint.getReferringCollection(context);
      if (!referringCollection.hasIndexOn(context, constraint.getReferringFieldName())) {
         context.handleException("OPA0022", new String[]{referringCollection.getTitle(), constraint.getReferringFieldName()});
      }

      if (this.referentialConstraints == null) {
         this.referentialConstraints = new LinkedHashSet();
      }

      this.referentialConstraints.add(constraint);
   }

   /**
    * Returns null, not an empty array, when no constraint was ever added; otherwise one
    * constraint.clone() result per constraint, in insertion order.
    */
   public ReferentialConstraint[] getReferentialConstraints(NoahContext context) throws NoahException {
      if (this.referentialConstraints == null) {
         return null;
      } else {
         ReferentialConstraint[] constraints = new ReferentialConstraint[this.referentialConstraints.size()];
         int i = 0;
         Iterator iterator = this.referentialConstraints.iterator();

         while(iterator.hasNext()) {
            ReferentialConstraint constraint = (ReferentialConstraint)iterator.next();
            constraints[i] = constraint.clone();
            i++;
         }

         return constraints;
      }
   }

   /**
    * Reads the spec from the store under the store lock, without binding the store first. A lock
    * timeout or store failure goes to context.handleException, and null is returned if that call
    * comes back.
    */
   public EntityCollectionSpec getSpec(NoahContext context) throws NoahException {
      NoahCollectionSpec spec = null;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         spec = (NoahCollectionSpec)this.store.getSpec(true);
         if (spec.getUID() == 0) {
            // give a spec without UID the UID of this collection
            try {
               // setUID is called by reflection with accessibility forced. Any failure there is
               // ignored, so the spec keeps UID 0.
               Method setUID = NoahCollectionSpec.class.getDeclaredMethod("setUID", new Class[]{Long.TYPE});
               setUID.setAccessible(true);
               setUID.invoke(spec, this.getUID());
            } catch (Exception e) {
            }
         }
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return spec;
   }

   public TextSearchSpec getTextSearchSpec(NoahContext context, String fieldName) throws NoahException {
      try {
         throw new UnsupportedOperationException();
      } catch (Exception e) {
         context.handleException(e);
         return null;
      }
   }

   /**
    * Replaces the store's spec under the store lock; unlike most methods here, it does not bind
    * the store first.
    */
   public void resetSpec(NoahContext context, EntityCollectionSpec spec) throws NoahException {
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         this.store.resetSpec(context, spec);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

   }

   /**
    * Only a PersistentEntityStore can take a data container, and the call is made without the
    * store lock. Any other store type is reported as OPA0043 with the info source name.
    */
   public void addContainer(NoahContext context, DataContainerSpec spec) throws NoahException {
      if (this.store instanceof PersistentEntityStore) {
         ((PersistentEntityStore)this.store).addContainer(context, spec);
      } else {
         context.handleException("OPA0043", new String[]{this.getInfoSourceName()});
      }

   }

   /**
    * Lets callers force or skip the next checkpoint; the next insert or update phase zero sets it
    * back to true.
    */
   public void setRequiresCheckpoint(boolean requiresCheckpoint) {
      this.requiresCheckpoint = requiresCheckpoint;
   }

   public boolean requiresCheckpoint() {
      return this.requiresCheckpoint;
   }

   /**
    * The field name UID is refused with a plain NoahException before the store lock is taken, so
    * that case never goes through context.handleException. The text search spec is passed
    * unchanged to the store.
    */
   public void createEntityIndex(NoahContext context, String fieldName, TextSearchSpec spec) throws NoahException {
      if (fieldName.equals("UID")) {
         throw new NoahException("Cannot create index on UID!");
      } else {
         boolean locked = false;

         try {
            locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
            if (!locked) {
               throw new NoahException("OPA0039", new String[]{this.getTitle()});
            }

            if (!this.store.isBound()) {
               this.store.bind(context, this);
            }

            this.store.createEntityIndex(context, fieldName, spec);
         } catch (Exception e) {
            context.handleException(e);
         } finally {
            if (locked) {
               this.storeLock.unlock();
            }

         }

      }
   }

   /**
    * Same UID refusal as the text search variant; unique is passed to the store, which builds the
    * single-field index.
    */
   public void createEntityIndex(NoahContext context, String fieldName, boolean unique) throws NoahException {
      if (fieldName.equals("UID")) {
         throw new NoahException("Cannot create index on UID!");
      } else {
         boolean locked = false;

         try {
            locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
            if (!locked) {
               throw new NoahException("OPA0039", new String[]{this.getTitle()});
            }

            if (!this.store.isBound()) {
               this.store.bind(context, this);
            }

            this.store.createEntityIndex(context, fieldName, unique);
         } catch (Exception e) {
            context.handleException(e);
         } finally {
            if (locked) {
               this.storeLock.unlock();
            }

         }

      }
   }

   /**
    * Every name is checked before the lock is taken, so one "UID" among the fields, e.g. {"name",
    * "UID"}, rejects the whole compound index.
    */
   public void createEntityIndex(NoahContext context, String[] fieldNames, boolean unique) throws NoahException {
      for(int i = 0; i < fieldNames.length; ++i) {
         if (fieldNames[i].equals("UID")) {
            throw new NoahException("Cannot create index on UID!");
         }
      }

      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         this.store.createEntityIndex(context, fieldNames, unique);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

   }

   /**
    * Returns the store's index specs; null is returned only when a failure was passed to
    * context.handleException and that call came back.
    */
   public final EntityCollectionIndexSpec[] getIndexes(NoahContext context) throws NoahException {
      EntityCollectionIndexSpec[] specs = null;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         specs = this.store.getIndexSpecs(context);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return specs;
   }

   /**
    * True exactly when the store returns an index for this field name; false is reached only after
    * a failure was passed to context.handleException.
    */
   public boolean hasIndexOn(NoahContext context, String fieldName) throws NoahException {
      boolean result = false;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         return this.store.getEntityIndex(context, fieldName) != null;
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return result;
   }

   /**
    * Looks up the field's index and delegates to findKeyValuesHole(key, count) while the store
    * lock is held. Returns null when the field has no index.
    */
   public Object[] findValuesHole(NoahContext context, String fieldName, Object key, int count) throws NoahException {
      Object[] values = null;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         OperaEntityIndex index = this.store.getEntityIndex(context, fieldName);
         if (index != null) {
            values = index.findKeyValuesHole(key, count);
         }
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return values;
   }

   /**
    * No store lock and no bind: the answer comes straight from the store.
    */
   public boolean isPersistent(NoahContext context) throws NoahException {
      return this.store.isPersistent();
   }

   /**
    * The index is returned after the store lock is released, so callers use it without that lock
    * held.
    */
   public OperaEntityIndex getEntityIndex(NoahContext context, String fieldName) throws NoahException {
      OperaEntityIndex index = null;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         index = this.store.getEntityIndex(context, fieldName);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return index;
   }

   /**
    * Compound-field variant of the single-field lookup, with the same locking, lazy bind and null
    * result when no such index exists.
    */
   public OperaEntityIndex getEntityIndex(NoahContext context, String[] fieldNames) throws NoahException {
      OperaEntityIndex index = null;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         index = this.store.getEntityIndex(context, fieldNames);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return index;
   }

   /**
    * The iterator comes straight from the store, without the store lock or a bind, and is a
    * CloseableIterator for the caller to close.
    */
   public CloseableIterator<Object> getObjects(NoahContext context) throws NoahException {
      return this.store.getObjects();
   }

   /**
    * UID vector of all stored entities, read under the store lock after binding the store if
    * needed.
    */
   public UIDVector getUIDs(NoahContext context) throws NoahException {
      UIDVector uids = null;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         uids = this.store.getUIDs(context);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return uids;
   }

   /**
    * A snapshot of all UIDs is taken under the store lock. The find set is built after the lock is
    * released and pages through that snapshot with start, count and pageSize.
    */
   public EntityFindSet getEntities(NoahContext context, int start, int count, int pageSize, boolean lazy) throws NoahException {
      UIDVector uids = null;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         uids = this.store.getUIDs(context);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return new OperaEntityFindSet(context, this, uids, start, count, pageSize);
   }

   /**
    * Always requests the entities with lazy false, then wraps that find set in an
    * OperaValuesFindSet over fieldNames.
    */
   public ValuesFindSet getValues(NoahContext context, String[] fieldNames, int start, int count, int pageSize, boolean lazy) throws NoahException {
      EntityFindSet entities = this.getEntities(context, start, count, pageSize, false);
      return new OperaValuesFindSet(context, (NoahEntityFindSet)entities, fieldNames);
   }

   /**
    * Tells callers which constraints type to build; findEntities, updateEntities and
    * removeEntities cast their constraints to it.
    */
   public Class getConstraintsClass(NoahContext context) throws NoahException {
      return OperaEntityFindConstraints.class;
   }

   /**
    * With no expression, every UID in the store is used; otherwise the Opera constraints compute
    * the matching UIDs. Order-by fields sort the vector in place with an EntityComparator, so the
    * find set applies start and count to the sorted order.
    */
   public EntityFindSet findEntities(NoahContext context, EntityFindConstraints constraints, int start, int count, int pageSize, boolean lazy) throws NoahException {
      UIDVector uids;
      if (constraints.getExpression() != null) {
         uids = ((OperaEntityFindConstraints)constraints).execute(context, this);
      } else {
         uids = this.getUIDs(context);
      }

      OrderByField[] orderByFields = constraints.getSorting().getOrderByFields();
      if (orderByFields != null) {
         uids.sort(new EntityComparator(context, this, orderByFields, true));
      }

      return new OperaEntityFindSet(context, this, uids, start, count, pageSize);
   }

   /**
    * With group-by fields, the caller's count is replaced by -1 before the find, and the find set
    * is grouped by OperaGroupedValuesFindSet. Without them, the rows go to OperaValuesFindSet as
    * in getValues.
    */
   public ValuesFindSet findValues(NoahContext context, String[] fieldNames, EntityFindConstraints constraints, int start, int count, int pageSize, boolean lazy) throws NoahException {
      String[] groupByFieldNames = constraints.getSorting().getGroupByFieldNames();
      if (groupByFieldNames != null) {
         count = -1;
      }

      NoahEntityFindSet entities = (NoahEntityFindSet)this.findEntities(context, constraints, start, count, pageSize, false);
      return (ValuesFindSet)(groupByFieldNames != null ? new OperaGroupedValuesFindSet(context, entities, fieldNames, groupByFieldNames) : new OperaValuesFindSet(context, entities, fieldNames));
   }

   /**
    * The count comes from store.getEntityCount() under the store lock; 0 is returned only after a
    * failure was passed to context.handleException.
    */
   public final int getSize(NoahContext context) throws NoahException {
      int size = 0;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         return this.store.getEntityCount();
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return size;
   }

   /**
    * Asks the store whether the UID is valid, under the store lock; false is also the result after
    * a failure passed to context.handleException.
    */
   public boolean isValidUID(NoahContext context, long uid) throws NoahException {
      boolean result = false;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         return this.store.isValidUID(uid);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return result;
   }

   public Entity getUncommittedEntity(NoahContext context, long uid) throws NoahException {
      Entity entity = null;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      return entity;
   }

   /**
    * The stored entity is read under the store lock and cloned after release; a null result is
    * reported as OPA0031. The clone gets the stored UID, persistence flag and version set
    * explicitly through entityInvoker, is rebound to this collection and receives onRetrieve.
    */
   public Entity getEntity(NoahContext context, long uid, boolean forUpdate) throws NoahException {
      Long key = new Long(uid);
      Entity stored = null;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         stored = this.store.get(context, uid);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      if (stored == null) {
         context.handleException("OPA0031");
      }

      Entity copy = (Entity)stored.clone();
      this.entityInvoker.setEntityUID(copy, stored.getUID());
      this.entityInvoker.setEntityIsPersistent(copy, stored.isPersistent());
      this.entityInvoker.setEntityVersion(copy, stored.getVersion());
      this.entityInvoker.rebindEntity(copy, this);
      copy.onRetrieve(context);
      return copy;
   }

   /**
    * Shortcut that validates the entity and passes flags 0.
    */
   public long putEntity(NoahContext context, Entity entity) throws NoahException {
      return this.putEntity(context, entity, true, 0);
   }

   /**
    * Dispatches on isPersistent(): a non-persistent entity is inserted and a persistent one
    * updated. Phase zero stages the change, phase one writes it, and commitStore commits. Example:
    * a new entity with UID Long.MAX_VALUE gets the store's next UID, say 42, in
    * insertEntityPhaseZero, and 42 is returned.
    */
   public long putEntity(NoahContext context, Entity entity, boolean validate, int flags) throws NoahException {
      if (entity == null) {
         context.handleException("OPA0010", new String[]{this.getTitle()});
      }

      // An entity bound to another collection is rebound to this one before any phase runs.
      if (entity.getCollection() != this) {
         this.entityInvoker.rebindEntity(entity, this);
      }

      if (!entity.isPersistent()) {
         this.insertEntityPhaseZero(context, entity, validate, true);
      } else {
         this.updateEntityPhaseZero(context, entity, validate, true);
      }

      if (!entity.isPersistent()) {
         this.insertEntityPhaseOne(context, entity);
      } else {
         this.updateEntityPhaseOne(context, entity);
      }

      this.commitStore(context);
      return entity.getUID();
   }

   /**
    * Update phase zero takes the PUT entity lock, then, under the store lock, checks uniqueness
    * and the version. The caller's version must equal the stored one: stored 3 against caller 2
    * gives OPA0036. With no stored entity, the version check is skipped. Any failure in this block
    * releases the entity lock before being reported.
    */
   protected final void updateEntityPhaseZero(NoahContext context, Entity entity, boolean validate, boolean fireEvents) throws NoahException {
      this.requiresCheckpoint = true;
      long uid = entity.getUID();
      boolean locked = false;
      Entity stored = null;
      // The entity lock is taken before the store lock, so no wait for it holds off other store
      // access for this collection.
      this.lockEntity(context, uid, OperaEntityLock.PUT);

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         this.store.checkEntityUniqueness(context, entity);
         Long key = new Long(uid);
         stored = this.store.get(context, uid);
         if (stored != null) {
            int version = stored.getVersion();
            if (entity.getVersion() != version) {
               context.handleException("OPA0036", new String[]{String.valueOf(entity.getUID()), this.getTitle()});
            }
         }

      } catch (Exception e) {
         this.unlockEntity(context, uid);
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      // Validation and onBeforeUpdate run without the store lock held. What gets staged with
      // putUncommited is a clone with the caller's UID, persistence flag and version, and with
      // network serialization off.
      try {
         if (validate) {
            entity.validate(context);
         }

         if (fireEvents) {
            entity.onBeforeUpdate(context);
         }

         Entity copy = (Entity)entity.clone();
         this.entityInvoker.setEntityUID(copy, entity.getUID());
         this.entityInvoker.setEntityIsPersistent(copy, entity.isPersistent());
         this.entityInvoker.setEntityVersion(copy, entity.getVersion());
         this.entityInvoker.setNetworkSerialization(copy, false);
         // Reset so that the finally below unlocks only if this second tryLock succeeds.
         locked = false;

         try {
            locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
            if (!locked) {
               throw new NoahException("OPA0039", new String[]{this.getTitle()});
            }

            this.store.putUncommited(context, copy);
         } finally {
            if (locked) {
               this.storeLock.unlock();
            }

         }
      } catch (Exception e) {
         this.unlockEntity(context, uid);
         // A NoahException is rethrown as it is after the entity lock is released; other
         // exceptions go through context.handleException.
         if (e instanceof NoahException) {
            throw (NoahException)e;
         }

         context.handleException(e);
      }

      // onAfterUpdate runs only after the clone was staged without error.
      if (fireEvents) {
         entity.onAfterUpdate(context);
      }

      // The update audit record carries the stored entity read above and the new one.
      if (this.auditable && this.getEntityBase(context).isAuditTrailEnabled(context)) {
         PtsAuditRecord.create(context, PtsAuditOperation.UPDATE, stored, entity, false);
      }

   }

   /**
    * Update phase one writes the caller's entity itself, not the staged clone, with store.put
    * under the store lock. A failure releases the entity lock taken in phase zero.
    */
   protected final void updateEntityPhaseOne(NoahContext context, Entity entity) throws NoahException {
      long uid = entity.getUID();

      try {
         boolean locked = false;

         try {
            locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
            if (!locked) {
               throw new NoahException("OPA0039", new String[]{this.getTitle()});
            }

            this.store.put(context, entity);
         } finally {
            if (locked) {
               this.storeLock.unlock();
            }

         }
      } catch (Exception e) {
         this.unlockEntity(context, uid);
         if (e instanceof NoahException) {
            throw (NoahException)e;
         }

         context.handleException(e);
      }

   }

   /**
    * Insert phase zero takes no entity lock. Under the store lock it checks uniqueness and then
    * assigns the next store UID if the entity has none, so the UID exists before validation and
    * onBeforeInsert run.
    */
   protected final void insertEntityPhaseZero(NoahContext context, Entity entity, boolean validate, boolean fireEvents) throws NoahException {
      this.requiresCheckpoint = true;
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         this.store.checkEntityUniqueness(context, entity);
         // Long.MAX_VALUE marks an entity that has no UID yet
         if (entity.getUID() == Long.MAX_VALUE) {
            long nextUID = this.store.getNextUID();
            this.entityInvoker.setEntityUID(entity, nextUID);
         }
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      // Validation and callbacks run outside the store lock; unlike the update path, an exception
      // here reaches the caller without any entity lock being released.
      if (validate) {
         entity.validate(context);
      }

      if (fireEvents) {
         entity.onBeforeInsert(context);
      }

      // The staged clone gets the caller's UID, persistence flag and version explicitly, with
      // network serialization off, matching the update path.
      Entity copy = (Entity)entity.clone();
      this.entityInvoker.setEntityUID(copy, entity.getUID());
      this.entityInvoker.setEntityIsPersistent(copy, entity.isPersistent());
      this.entityInvoker.setEntityVersion(copy, entity.getVersion());
      this.entityInvoker.setNetworkSerialization(copy, false);
      locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         this.store.putUncommited(context, copy);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      if (fireEvents) {
         entity.onAfterInsert(context);
      }

      // INSERT audit records have no old entity, only the new one.
      if (this.auditable && this.getEntityBase(context).isAuditTrailEnabled(context)) {
         PtsAuditRecord.create(context, PtsAuditOperation.INSERT, (Entity)null, entity, false);
      }

   }

   /**
    * Insert phase one stores the caller's entity with store.put under the store lock; failures go
    * to context.handleException.
    */
   protected final void insertEntityPhaseOne(NoahContext context, Entity entity) throws NoahException {
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         this.store.put(context, entity);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

   }

   /**
    * Applies the agent to every entity matched by the constraints, or to every stored entity when
    * the constraints yield null UIDs. Each entity is fetched with getEntity(context, uid) and
    * passed to agent.updateEntity one at a time.
    */
   public void updateEntities(NoahContext context, EntityFindConstraints constraints, EntityCollectionUpdateAgent agent) throws NoahException {
      UIDVector uids = ((OperaEntityFindConstraints)constraints).execute(context, this);
      boolean flag;
      if (uids == null) {
         flag = false;

         try {
            flag = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
            if (!flag) {
               throw new NoahException("OPA0039", new String[]{this.getTitle()});
            }

            if (!this.store.isBound()) {
               this.store.bind(context, this);
            }

            uids = this.store.getUIDs(context);
         } catch (Exception e) {
            context.handleException(e);
         } finally {
            if (flag) {
               this.storeLock.unlock();
            }

         }
      }

      EntityBase entityBase = this.getEntityBase(context);
      // from here on the flag holds the previous audit trail setting
      flag = entityBase != null ? entityBase.isAuditTrailEnabled(context) : false;
      // When the agent turns auditing off, the base's audit trail is disabled for the loop, and
      // the earlier setting is restored in finally even if an update throws.
      if (!agent.enableAuditTrail() && entityBase != null) {
         entityBase.setAuditTrailEnabled(context, false);
      }

      try {
         int size = uids.size();

         for(int i = 0; i < size; ++i) {
            long uid = uids.get(i);
            Entity entity = this.getEntity(context, uid);
            agent.updateEntity(context, this, entity);
         }
      } finally {
         if (!agent.enableAuditTrail() && entityBase != null) {
            entityBase.setAuditTrailEnabled(context, flag);
         }

      }

   }

   /**
    * Removes by UID. Phase zero loads the stored entity for validation, events and audit; phase
    * one removes it, and commitStore commits.
    */
   public void removeEntity(NoahContext context, long uid) throws NoahException {
      this.removeEntityPhaseZero(context, uid, (Entity)null, true, true);
      this.removeEntityPhaseOne(context, uid);
      this.commitStore(context);
   }

   /**
    * Rebinds the given entity to this collection, then removes it with validation and events,
    * using that instance rather than a fresh read for callbacks and audit.
    */
   public void removeEntity(NoahContext context, Entity entity) throws NoahException {
      this.entityInvoker.rebindEntity(entity, this);
      long uid = entity.getUID();
      this.removeEntityPhaseZero(context, uid, entity, true, true);
      this.removeEntityPhaseOne(context, uid);
      this.commitStore(context);
   }

   /**
    * Like removeEntity(context, uid), with validation switched on or off by the caller.
    */
   public void removeEntity(NoahContext context, long uid, boolean validate) throws NoahException {
      this.removeEntityPhaseZero(context, uid, (Entity)null, validate, true);
      this.removeEntityPhaseOne(context, uid);
      this.commitStore(context);
   }

   /**
    * Validation and events are chosen by the caller; the entity is loaded from the store in phase
    * zero.
    */
   public void removeEntity(NoahContext context, long uid, boolean validate, boolean fireEvents, boolean cascade) throws NoahException {
      this.removeEntityPhaseZero(context, uid, (Entity)null, validate, fireEvents);
      this.removeEntityPhaseOne(context, uid);
      this.commitStore(context);
   }

   /**
    * Uses the given entity for validation, events and audit, without rebinding it.
    */
   public void removeEntity(NoahContext context, Entity entity, boolean validate) throws NoahException {
      long uid = entity.getUID();
      this.removeEntityPhaseZero(context, uid, entity, validate, true);
      this.removeEntityPhaseOne(context, uid);
      this.commitStore(context);
   }

   /**
    * Remove phase zero takes the REMOVE entity lock, probes the store for the UID and, if no
    * entity was given, loads it. A failed probe is only logged and sets readFailed. That skips the
    * load, validation and events, but the reference check and staged removal still run.
    */
   protected final void removeEntityPhaseZero(NoahContext context, long uid, Entity entity, boolean validate, boolean fireEvents) throws NoahException {
      Long key = new Long(uid);
      boolean locked = false;
      boolean readFailed = false;
      this.lockEntity(context, uid, OperaEntityLock.REMOVE);

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         boolean exists = true;

         // Throwable is caught here so that a failed read is logged without ending the removal.
         // Errors elsewhere in the outer try still release the entity lock.
         try {
            exists = this.store.get(context, uid) != null;
         } catch (Throwable e) {
            context.logException(e);
            readFailed = true;
         }

      } catch (Exception e) {
         this.unlockEntity(context, uid);
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

      try {
         if (entity == null && !readFailed) {
            locked = false;

            try {
               locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
               if (!locked) {
                  throw new NoahException("OPA0039", new String[]{this.getTitle()});
               }

               entity = this.store.get(context, uid);
            } finally {
               if (locked) {
                  this.storeLock.unlock();
               }

            }

            // With no stored entity and none given, phase zero ends here with nothing staged and
            // no events fired.
            if (entity == null) {
               return;
            }
         }

         if (entity != null) {
            if (validate) {
               entity.validateRemove(context);
            }

            if (fireEvents) {
               entity.onBeforeRemove(context);
            }
         }

         // Any referring entity makes ensureUnreferenced report OPA0021 before the removal is
         // staged.
         this.ensureUnreferenced(context, uid);
         locked = false;

         try {
            locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
            if (!locked) {
               throw new NoahException("OPA0039", new String[]{this.getTitle()});
            }

            this.store.removeUncommited(context, uid);
         } finally {
            if (locked) {
               this.storeLock.unlock();
            }

         }
      } catch (Exception e) {
         this.unlockEntity(context, uid);
         if (e instanceof NoahException) {
            throw (NoahException)e;
         }

         context.handleException(e);
      }

      // After-remove events and the DELETE audit record, whose old value is the removed entity,
      // both need an entity. When a failed read leaves none, both are skipped.
      if (entity != null) {
         if (fireEvents) {
            entity.onAfterRemove(context);
         }

         if (this.auditable && this.getEntityBase(context).isAuditTrailEnabled(context)) {
            PtsAuditRecord.create(context, PtsAuditOperation.DELETE, entity, (Entity)null, false);
         }
      }

   }

   /**
    * Remove phase one checks references again right before removing, so a reference added after
    * phase zero still blocks it. It then removes the entity and hands its UID back with freeUID,
    * both under the store lock.
    */
   public final void removeEntityPhaseOne(NoahContext context, long uid) throws NoahException {
      try {
         this.ensureUnreferenced(context, uid);
         boolean locked = false;

         try {
            locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
            if (!locked) {
               throw new NoahException("OPA0039", new String[]{this.getTitle()});
            }

            this.store.remove(context, uid);
            this.store.freeUID(uid);
         } finally {
            if (locked) {
               this.storeLock.unlock();
            }

         }
      } catch (Exception e) {
         this.unlockEntity(context, uid);
         if (e instanceof NoahException) {
            throw (NoahException)e;
         }

         context.handleException(e);
      }

   }

   /**
    * Constraints that yield null UIDs mean every stored entity. Each UID goes through
    * removeEntity(context, uid), which commits on its own, so a failure partway leaves the earlier
    * removals committed.
    */
   public void removeEntities(NoahContext context, EntityFindConstraints constraints) throws NoahException {
      UIDVector uids = ((OperaEntityFindConstraints)constraints).execute(context, this);
      boolean locked;
      if (uids == null) {
         locked = false;

         try {
            locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
            if (!locked) {
               throw new NoahException("OPA0039", new String[]{this.getTitle()});
            }

            if (!this.store.isBound()) {
               this.store.bind(context, this);
            }

            uids = this.store.getUIDs(context);
         } catch (Exception e) {
            context.handleException(e);
         } finally {
            if (locked) {
               this.storeLock.unlock();
            }

         }
      }

      int size = uids.size();

      for(int i = 0; i < size; ++i) {
         long uid = uids.get(i);
         this.removeEntity(context, uid);
      }

   }

   /**
    * Same loop as the other removeEntities, with caller-chosen validation and events and cascade
    * passed as false; each removal also commits on its own.
    */
   public void removeEntities(NoahContext context, EntityFindConstraints constraints, boolean validate, boolean fireEvents, boolean cascade) throws NoahException {
      UIDVector uids = ((OperaEntityFindConstraints)constraints).execute(context, this);
      boolean locked;
      if (uids == null) {
         locked = false;

         try {
            locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
            if (!locked) {
               throw new NoahException("OPA0039", new String[]{this.getTitle()});
            }

            if (!this.store.isBound()) {
               this.store.bind(context, this);
            }

            uids = this.store.getUIDs(context);
         } catch (Exception e) {
            context.handleException(e);
         } finally {
            if (locked) {
               this.storeLock.unlock();
            }

         }
      }

      int size = uids.size();

      for(int i = 0; i < size; ++i) {
         long uid = uids.get(i);
         this.removeEntity(context, uid, validate, fireEvents, false);
      }

   }

   /**
    * Checks the constraints in insertion order and reports OPA0021, with the referring collection
    * title and count, for any constraint with references; e.g. 3 referring rows give count 3. With
    * no constraints, nothing is checked.
    */
   public void ensureUnreferenced(NoahContext context, long uid) throws NoahException {
      if (this.referentialConstraints != null) {
         Iterator iterator = this.referentialConstraints.iterator();

         while(iterator.hasNext()) {
            ReferentialConstraint constraint = (ReferentialConstraint)iterator.next();
            int referencesCount = constraint.getReferencesCount(context, uid);
            if (referencesCount > 0) {
               context.handleException("OPA0021", new String[]{constraint.getReferringCollection(context).getTitle(), String.valueOf(referencesCount)});
            }
         }

      }
   }

   /**
    * The lock object is looked up or created under the map's monitor, but lock(context, mode)
    * waits outside it, so locking other UIDs is not held up. After the wait, the map must still
    * hold the same object for the UID. If unlockEntity removed it meanwhile, this one is released
    * and the loop retries.
    */
   protected final void lockEntity(NoahContext context, long uid, int mode) throws NoahException {
      if (this.locks != null) {
         Long key = new Long(uid);
         OperaEntityLock lock;
         while(true) {
            synchronized(this.locks) {
               lock = this.locks.get(key);
               if (lock == null) {
                  lock = new OperaEntityLock(this, uid, this.lockTimeout);
                  this.locks.put(key, lock);
               }
            }

            lock.lock(context, mode);
            synchronized(this.locks) {
               if (this.locks.get(key) == lock) {
                  return;
               }
            }

            lock.unlock(context);
         }
      }
   }

   /**
    * Releases one hold and drops the map entry once the lock reports it is no longer locked. This
    * keeps the map limited to locked UIDs and makes a waiting lockEntity retry on a fresh object.
    */
   protected final void unlockEntity(NoahContext context, long uid) throws NoahException {
      if (this.locks != null) {
         Long key = new Long(uid);
         synchronized(this.locks) {
            OperaEntityLock lock = this.locks.get(key);
            if (lock != null) {
               lock.unlock(context);
               if (!lock.isLocked()) {
                  this.locks.remove(key);
               }
            }

         }
      }
   }

   /**
    * A pending checkpoint reported by the store forces one even if no write set the flag. The flag
    * is cleared only after store.checkpoint returns, so a failed checkpoint is attempted again on
    * the next call.
    */
   public void checkpoint(NoahContext context) throws NoahException {
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         if (this.store.pendingCheckpoint()) {
            this.requiresCheckpoint = true;
         }

         if (this.requiresCheckpoint) {
            context.logInfo("OPA0001", new String[]{this.getInfoSourceName()});
            this.store.checkpoint(context);
            this.requiresCheckpoint = false;
         }
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

   }

   /**
    * Asks the store to commit its transaction under the store lock; the put and remove paths call
    * it after phase one.
    */
   public void commitStore(NoahContext context) throws NoahException {
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         this.store.commitTransaction(context);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

   }

   /**
    * Asks the store to abort its transaction, under the store lock and after binding the store if
    * needed.
    */
   public void rollbackStore(NoahContext context) throws NoahException {
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         this.store.abortTransaction(context);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

   }

   /**
    * The store is bound first if needed and then closed, all under the store lock.
    */
   public void close(NoahContext context) throws NoahException {
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (!this.store.isBound()) {
            this.store.bind(context, this);
         }

         this.store.close(context);
      } catch (Exception e) {
         context.handleException(e);
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

   }

   /**
    * Collections cannot be copied; clone always throws.
    */
   public Object clone() throws CloneNotSupportedException {
      throw new CloneNotSupportedException();
   }

   /**
    * Writes the store's dump only when the store is already bound, and never binds it. Every
    * exception, including a lock timeout, is swallowed, so dump never fails.
    */
   public void dump(OpenStringBuffer buffer) {
      boolean locked = false;

      try {
         locked = this.storeLock.tryLock(this.lockTimeout, TimeUnit.MILLISECONDS);
         if (!locked) {
            throw new NoahException("OPA0039", new String[]{this.getTitle()});
         }

         if (this.store.isBound()) {
            this.store.dump(buffer);
         }
      } catch (Exception e) {
      } finally {
         if (locked) {
            this.storeLock.unlock();
         }

      }

   }
}
