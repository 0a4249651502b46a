/*
 * Presents several member collections as one collection by tagging each member's entity UID with
 * that member's position in the union. Reads, updates and removals split a union UID into a member
 * index (its low three bits) and a member UID, forward the call to that member, and for fetched or
 * stored entities write the union form back into the entity. Searches query every member with the
 * same constraints, merge the tagged UIDs into one vector, sort it when order-by fields are given
 * and wrap it in a find set; value searches are built on top of entity searches. Index specs are
 * gathered once at construction, and index creation, referential constraints and text search specs
 * are rejected.
 */
package com.elvovia.noah.entities.opera;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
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
import com.elvovia.noah.entities.opera.find.OperaEntityFindSet;
import com.elvovia.noah.entities.opera.find.OperaGroupedValuesFindSet;
import com.elvovia.noah.entities.opera.find.OperaValuesFindSet;
import com.elvovia.noah.entities.opera.find.UIDVector;
import com.elvovia.noah.entities.opera.index.EntityComparator;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.ref.ReferentialConstraint;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opera entity collection union.
 * Used to "unify" two or more collections into a single entity set.
 */
public class OperaEntityCollectionUnion extends NoahEntityCollection {

  private static final long serialVersionUID = 6948565370785497343L;

  /**
   * Member collections in union order; a member's position is the tag stored in every union UID,
   * so changing the order changes what existing union UIDs point to. Only positions 0 to 7 fit in
   * the three-bit tag.
   */
  protected EntityCollectionRef[] unionCollectionRefs;
  /**
   * Maps an entity class name to the member position used when storing an entity; if two members
   * share an entity class, the later member wins because put overwrites the earlier entry.
   */
  protected HashMap<String, Integer> entityClassMap;
  /**
   * Array form of commonIndexes values, in insertion order, returned directly by getIndexes.
   */
  protected EntityCollectionIndexSpec[] commonIndexTable;
  /**
   * Keyed by field name list; for a field list found in several members, the spec of the first
   * member that has it is kept.
   */
  protected LinkedHashMap<String, EntityCollectionIndexSpec> commonIndexes;
  protected EntityInvoker entityInvoker;

  public OperaEntityCollectionUnion(NoahContext context, String title, EntityCollectionRef[] collRefs, Class ifaceClass) throws NoahException {
    // The entity base comes from the first member, so an empty reference array fails here with an
    // index error.
    super(collRefs[0].get(context).getEntityBase(context), 0, title, ifaceClass);
    int n = collRefs.length;
    unionCollectionRefs = collRefs;
    entityClassMap = new HashMap<String, Integer>();
    commonIndexes = new LinkedHashMap<String, EntityCollectionIndexSpec>();
    for (int i = 0; i < n; i++) {
      EntityCollection coll = collRefs[i].get(context);
      entityClassMap.put(coll.getEntityClass().getName(), new Integer(i));
      EntityCollectionIndexSpec[] indices = coll.getIndexes(context);
      for (int j = 0, m = indices.length; j < m; j++) {
        String fieldList = indices[j].getFieldNameList();
        if (!commonIndexes.containsKey(fieldList)) {
          commonIndexes.put(fieldList, indices[j]);
        }
      }
    }
    // Copies the deduplicated specs in first-seen order, members first to last and each member's
    // indexes in their own order.
    commonIndexTable = new EntityCollectionIndexSpec[commonIndexes.size()];
    int nidx = 0;
    for (Iterator it = commonIndexes.entrySet().iterator(); it.hasNext();) {
      commonIndexTable[nidx] = (EntityCollectionIndexSpec)((Map.Entry)it.next()).getValue();
      nidx += 1;
    }
    entityInvoker = new EntityInvoker();
  }

  /**
   * Chooses the member by the entity's runtime class name, not by its UID; an unknown class is
   * reported as OPA0038, and if the handler returns, -1 is returned.
   */
  protected int getCollectionIndex(NoahContext context, Entity entity) throws NoahException {
    String className = entity.getClass().getName();
    Integer ci = entityClassMap.get(className);
    int idx = ci != null ? ci.intValue() : -1;
    if (idx < 0 || idx >= unionCollectionRefs.length)
      context.handleException("OPA0038", new String[] { className });
    return idx;
  }

  protected int getCollectionIndex(NoahContext context, long uid) throws NoahException {
    // The low three bits are the member index; for union UID 43 (binary 101011) this gives member
    // 3, and getActualUID gives member UID 5.
    int idx = (int)(uid & 7);
    if (idx < 0 || idx >= unionCollectionRefs.length)
      context.handleException("OPA0037", new String[] { String.valueOf(uid) });
    return idx;
  }

  /**
   * Drops the three tag bits with an arithmetic shift, undoing getUnionUID.
   */
  protected long getActualUID(long uid) {
    return uid >> 3;
  }

  /**
   * Inverse of the split above: getUnionUID(3, 5) is (5 << 3) | 3 = 43. The shift discards the top
   * three bits, so a member UID must fit in 60 bits to round-trip.
   */
  protected long getUnionUID(int collIdx, long uid) {
    return (uid << 3) | collIdx;
  }

  public EntityCollectionSpec getSpec(NoahContext context) throws NoahException {
    return null;
  }

  public TextSearchSpec getTextSearchSpec(NoahContext context, String name) throws NoahException {
    // Throwing and catching at once routes the refusal through context.handleException; if that
    // handler returns instead of throwing, the method returns null.
    try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      context.handleException(e);
      return null;
    }
  }


  public void createEntityIndex(NoahContext context, String name, TextSearchSpec searchSpec) throws NoahException {
    try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      context.handleException(e);
    }
  }

  public void createEntityIndex(NoahContext context, String name, boolean unique) throws NoahException {
    try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      context.handleException(e);
    }
  }

  public void createEntityIndex(NoahContext context, String[] fields, boolean unique) throws NoahException {
    try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      context.handleException(e);
    }
  }

  public final EntityCollectionIndexSpec[] getIndexes(NoahContext context) throws NoahException {
    return commonIndexTable;
  }

  /**
   * Looks the argument up as a whole field-list key, so it matches only when the name equals a
   * stored field list string exactly.
   */
  public boolean hasIndexOn(NoahContext context, String fieldName) throws NoahException {
    return commonIndexes.containsKey(fieldName);
  }

  /**
   * Asks members in union order and returns the first non-null hole; null when every member
   * returns null.
   */
  public Object[] findValuesHole(NoahContext context, String fieldName, Object from, int pageSize) throws NoahException {
    Object[] hole = null;

    for (EntityCollectionRef unionRef : unionCollectionRefs) {
      EntityCollection coll = unionRef.get(context);
      hole = coll.findValuesHole(context, fieldName, from, pageSize);
      if (hole != null)
        return hole;
    }
    return null;
  }

  public boolean isPersistent(NoahContext context) throws NoahException {
    return false;
  }

  public void addReferentialConstraint(NoahContext context, ReferentialConstraint constraint) throws NoahException {
    try {
      throw new UnsupportedOperationException();
    } catch (Exception e) {
      context.handleException(e);
    }
  }

  public ReferentialConstraint[] getReferentialConstraints(NoahContext context) throws NoahException {
    return null;
  }

  public EntityFindSet getEntities(NoahContext context, int first, int last, int prefetchSize, boolean setCurrent) throws NoahException {
    // Builds default constraints and always passes false for setCurrent, whatever the caller gave.
    return findEntities(context, createConstraints(context), first, last, prefetchSize, false);
  }

  public ValuesFindSet getValues(NoahContext context, String[] fieldNames, int first, int last, int prefetchSize, boolean setCurrent) throws NoahException {
    return findValues(context, fieldNames, createConstraints(context), first, last, prefetchSize, false);
  }

  public Class getConstraintsClass(NoahContext context) throws NoahException {
    return unionCollectionRefs[0].get(context).getConstraintsClass(context);
  }

  /**
   * Appends each member UID of vec to union in order, tagged with collIdx.
   */
  protected void appendUIDs(UIDVector union, int collIdx, UIDVector vec) {
    int n = vec.size();
    for (int i = 0; i < n; i++) {
      union.add(getUnionUID(collIdx, vec.get(i)));
    }
  }

  public EntityFindSet findEntities(NoahContext context, EntityFindConstraints constraints, int first, int last, int prefetchSize, boolean setCurrent) throws NoahException {
    int n = unionCollectionRefs.length;
    // Capacity arguments grow with last and the member count, each at least 2; for last 10 and 3
    // members they are 15 and 10, and for last -1 both are 2.
    UIDVector uidVector = new UIDVector(Math.max(2, last*n / 2), Math.max(2,last));
    for (int i = 0; i < n; i++) {
      // Every member gets the same constraints and the same first..last window, and results are
      // concatenated in member order before any sorting.
      NoahEntityFindSet set = (NoahEntityFindSet)unionCollectionRefs[i].get(context).findEntities(context, constraints, first, last, prefetchSize, false);
      appendUIDs(uidVector, i, set.getUIDs(context));
    }
    // Without order-by fields the merged vector stays in member order; with them, the comparator
    // is built on this union so it can resolve the tagged UIDs.
    OrderByField[] sortBy = constraints.getSorting().getOrderByFields();
    if (sortBy != null) {
      uidVector.sort(new EntityComparator(context, this, sortBy, false));
    }
    return new OperaEntityFindSet(context, this, uidVector, first, last, prefetchSize);
  }

  public ValuesFindSet findValues(NoahContext context, String[] fieldNames, EntityFindConstraints constraints, int first, int last, int prefetchSize, boolean setCurrent) throws NoahException {
    // When grouping fields exist, the caller's last is replaced by -1 before the entity search,
    // and the grouped values set is built over that search.
    String[] groupingFields = constraints.getSorting().getGroupByFieldNames();
    if (groupingFields != null) {
      last = -1;
    }
    NoahEntityFindSet entityFindSet = (NoahEntityFindSet)findEntities(context, constraints, first, last, prefetchSize, false);

    if (groupingFields != null) {
      return new OperaGroupedValuesFindSet(context, entityFindSet, fieldNames, groupingFields);
    } else {
      return new OperaValuesFindSet(context, entityFindSet, fieldNames);
    }
  }

  public int getSize(NoahContext context) throws NoahException {
    // Runs a default search with first 1 and last 0 and reports the size of the resulting find
    // set.
    return getEntities(context, 1, 0, 1, false).getSize();
  }

  /**
   * Decodes the union UID and asks the owning member about the member UID.
   */
  public boolean isValidUID(NoahContext context, long uid) throws NoahException {
    int idx = getCollectionIndex(context, uid);
    uid = getActualUID(uid);
    return unionCollectionRefs[idx].get(context).isValidUID(context, uid);
  }

  public boolean isProxyCollection() {
    return true;
  }

  public Entity getActualEntity(NoahContext context, long uid) throws NoahException {
    int idx = getCollectionIndex(context, uid);
    uid = getActualUID(uid);
    return unionCollectionRefs[idx].get(context).getEntity(context, uid);
  }

  /**
   * After the member fetch the entity is rebound to this union and given its union UID, so a later
   * put or remove through the union can decode it again.
   */
  public Entity getEntity(NoahContext context, long uid, boolean forUpdate) throws NoahException {
    int idx = getCollectionIndex(context, uid);
    uid = getActualUID(uid);
    Entity entity = unionCollectionRefs[idx].get(context).getEntity(context, uid, forUpdate);
    entityInvoker.rebindEntity(entity, this);
    entityInvoker.setEntityUID(entity, getUnionUID(idx, uid));
    return entity;
  }

  public long putEntity(NoahContext context, Entity entity) throws NoahException {
    // The member is chosen from the entity's class, not from the tag in its UID.
    int idx = getCollectionIndex(context, entity);
    long uid = entity.getUID();
    long newUid;
    // A UID of Long.MAX_VALUE is passed to the member unchanged; any other UID has its tag
    // stripped first.
    if (uid != Long.MAX_VALUE) {
      uid = getActualUID(uid);
      entityInvoker.setEntityUID(entity, uid);
    }
    newUid = unionCollectionRefs[idx].get(context).putEntity(context, entity);
    // The UID returned by the member is re-tagged, and that union UID is both stored in the entity
    // and returned.
    entityInvoker.setEntityUID(entity, getUnionUID(idx, newUid));
    return entity.getUID();
  }

  public long putEntity(NoahContext context, Entity entity, boolean validate, int flags) throws NoahException {
    int idx = getCollectionIndex(context, entity);
    long uid = entity.getUID();
    long newUid;
    if (uid != Long.MAX_VALUE) {
      uid = getActualUID(uid);
      entityInvoker.setEntityUID(entity, uid);
    }
    // The member always gets flags 0, whatever the caller passed.
    newUid = ((NoahEntityCollection)unionCollectionRefs[idx].get(context)).putEntity(context, entity, validate, 0);
    entityInvoker.setEntityUID(entity, getUnionUID(idx, newUid));
    return entity.getUID();
  }

  /**
   * Applies the same constraints and agent to every member, in union order.
   */
  public void updateEntities(NoahContext context, EntityFindConstraints constraints, EntityCollectionUpdateAgent agent) throws NoahException {
    for (int i = 0, n = unionCollectionRefs.length; i < n; i++) {
      unionCollectionRefs[i].get(context).updateEntities(context, constraints, agent);
    }
  }

  public void removeEntity(NoahContext context, long uid) throws NoahException {
    int idx = getCollectionIndex(context, uid);
    uid = getActualUID(uid);
    unionCollectionRefs[idx].get(context).removeEntity(context, uid);
  }

  public void removeEntity(NoahContext context, Entity entity) throws NoahException {
    long uid = entity.getUID();
    int idx = getCollectionIndex(context, uid);
    uid = getActualUID(uid);
    // The entity's UID is set to the member UID before removal and is not re-tagged afterwards.
    entityInvoker.setEntityUID(entity, uid);
    unionCollectionRefs[idx].get(context).removeEntity(context, entity);
  }

  public void removeEntity(NoahContext context, long uid, boolean validate) throws NoahException {
    removeEntity(context, uid, validate, true, false);
  }

  public void removeEntity(NoahContext context, long uid, boolean validate,
                           boolean checkVersion, boolean withReferenceLocked) throws NoahException {
    // The member receives validate and checkVersion as given, but always false for
    // withReferenceLocked.
    int idx = getCollectionIndex(context, uid);
    uid = getActualUID(uid);
    ((NoahEntityCollection)unionCollectionRefs[idx].get(context)).removeEntity(context, uid, validate, checkVersion, false);
  }

  public void removeEntity(NoahContext context, Entity entity, boolean validate) throws NoahException {
    long uid = entity.getUID();
    int idx = getCollectionIndex(context, uid);
    uid = getActualUID(uid);
    entityInvoker.setEntityUID(entity, uid);
    ((NoahEntityCollection)unionCollectionRefs[idx].get(context)).removeEntity(context, entity, validate);
  }

  public void removeEntities(NoahContext context, EntityFindConstraints constraints) throws NoahException {
    for (int i = 0, n = unionCollectionRefs.length; i < n; i++) {
      unionCollectionRefs[i].get(context).removeEntities(context, constraints);
    }
  }

  public void removeEntities(NoahContext context,
                             EntityFindConstraints constraints, boolean validate,
                             boolean checkVersion, boolean withReferenceLocked) throws NoahException {
    // Each member receives false for withReferenceLocked, whatever the caller passed.
    for (int i = 0, n = unionCollectionRefs.length; i < n; i++) {
      unionCollectionRefs[i].get(context).removeEntities(context, constraints, validate,
          checkVersion, false);
    }
  }

  /**
   * Cloning a union is always refused.
   */
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

}
