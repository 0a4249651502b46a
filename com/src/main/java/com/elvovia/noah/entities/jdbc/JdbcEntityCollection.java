/*
 * Stores the entities of one collection as rows of a single database table, named by the
 * collection metadata and qualified by the entity base's schema. Insert, update, select and delete
 * statements are built from the metadata's field list, where one field may map to several columns
 * and a leading jfxclassuid column records the entity class. createEntity reads rows back in that
 * same column order. Unless the base spec reports native text search, writes and removals also
 * update the base's text-search index for the fields registered through createEntityIndex with a
 * TextSearchSpec. Paged finds and bulk reads go through result-set readers, and index management
 * combines metadata registration with physical creation inside an EntitySession.
 */
package com.elvovia.noah.entities.jdbc;

import com.elvovia.medical.apps.pacs.entities.security.PtsAuditOperation;
import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.EntityCollectionUpdateAgent;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.NoahEntityCollection;
import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.find.ValuesTable;
import com.elvovia.noah.entities.jdbc.find.JdbcEntityFindConstraints;
import com.elvovia.noah.entities.jdbc.find.ResultSetEntitiesReader;
import com.elvovia.noah.entities.jdbc.find.ResultSetUIDReader;
import com.elvovia.noah.entities.jdbc.find.ResultSetValuesReader;
import com.elvovia.noah.entities.jdbc.find.WhereClause;
import com.elvovia.noah.entities.jdbc.metadata.JdbcCollectionMetadata;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;
import com.elvovia.noah.entities.jdbc.metadata.JdbcTextSearchMetadata;
import com.elvovia.noah.entities.ref.ReferentialConstraint;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;
import com.elvovia.noah.entities.spec.jdbc.JdbcCollectionSpec;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JdbcEntityCollection extends NoahEntityCollection  {
  private static final long serialVersionUID = -6492159703460038372L;
  /**
   * Supplies the table name, the field-to-column mappings, class UIDs, the next entity UID and the
   * index registry used by every statement built here.
   */
  JdbcCollectionMetadata metadata;
  /**
   * Sets the UID, the persistence flag, the version and the owning collection on entities, none of
   * which is set through the entity's own methods here.
   */
  protected EntityInvoker entityInvoker;
  /**
   * Taken from the entity base at construction and put before the table name in every statement,
   * as schema.table.
   */
  String schema;
  /**
   * Maps a property name to its text-search spec; filled only by createEntityIndex(ctx, String,
   * TextSearchSpec). Its keys decide which fields are text-indexed, and when it is empty
   * removeEntity skips removeTextIndex.
   */
  HashMap<String, TextSearchSpec> textSearchSpecs;

  /**
   * The entity base must be a JdbcEntityBase, because the schema is read through that cast; the
   * name and entity class given to the superclass come from the metadata spec.
   */
  public JdbcEntityCollection(EntityBase entityBase, long id, JdbcCollectionMetadata metadata) throws NoahException {
    super(entityBase, id, metadata.getSpec().getName(), metadata.getSpec().getEntityClass());
    this.metadata = metadata;
    this.entityInvoker = new EntityInvoker();
    this.schema = ((JdbcEntityBase)entityBase).getBaseSchema();
    this.textSearchSpecs = new HashMap();
  }
  
  public JdbcCollectionMetadata getMetadata() {
    return metadata;
  }
  
  /**
   * Rebuilds the text index for the whole collection by reading only the registered text fields of
   * the entities matched by fresh constraints from createConstraints. Both writers go on to
   * updateTextIndex, whereas the per-entity paths pass null for them. This method does not check
   * hasNativeTextSearch.
   */
  public void updateTextIndexes(
    NoahContext ctx, Writer indexWriter, Writer summaryWriter) 
    throws NoahException {
    
    ctx.logInfo(
      "text-search reindexing collection: " + getInfoSourceName(), null);
    
    // The key order is fixed once here, so each row is read back under the same names it was
    // fetched with.
    String[] lFieldNames = textSearchSpecs.keySet().toArray(new String[0]);

    ValuesFindSet lValues = 
      findValues(ctx, lFieldNames, createConstraints(ctx), 100);
    JdbcTextSearchMetadata lSearchMetadata = 
      ((JdbcEntityBase)getEntityBase(ctx)).getMetadata().getSearchMetadata();
    Connection lConnection = ctx.getConnection();
    int lSize = lValues.getSize();
    // Positions in the values set run from 1 to lSize inclusive.
    for (int i = 1; i <= lSize; i++) {
      Values lVals = lValues.getValuesAt(ctx, i);
      for (String lFieldName : lFieldNames) {
        // Each registered field is cast to String; a null value is skipped, so no index entry is
        // written for it.
        String lText = (String)lVals.getValue(lFieldName);
        if (lText == null) {
          continue;
        }
        lSearchMetadata.updateTextIndex(
          ctx,
          getUID(),
          lVals.getUID(),
          lText,
          textSearchSpecs.get(lFieldName),
          lConnection,
          indexWriter,
          summaryWriter);
      }
      // Progress is logged every 1000 rows: with 2500 entities, messages appear at 1000 and 2000
      // and the final count is not logged.
      if (i % 1000 == 0) {
        ctx.logInfo("indexed " + i + "/" + lSize + " entities", null);
      }
    }
  }

  /**
   * Reindexes the registered text fields of one entity loaded by UID. Unlike updateTextIndexes, a
   * null field value is passed to updateTextIndex instead of being skipped. When the base spec
   * reports native text search, it returns without touching the index.
   */
  public void updateEntityTextIndexes(NoahContext ctx, long entityUID) 
    throws NoahException {
    Entity lEntity = getEntity(ctx, entityUID);
    JdbcEntityBase lEntityBase = (JdbcEntityBase)getEntityBase(ctx);
    JdbcEntityBaseSpec lEntityBaseSpec =
      (JdbcEntityBaseSpec)lEntityBase.getSpec();
    if (lEntityBaseSpec.hasNativeTextSearch()) {
      return;
    }
    JdbcTextSearchMetadata lSearchMetadata = 
      lEntityBase.getMetadata().getSearchMetadata();
    Connection lConnection = ctx.getConnection();
    for (Map.Entry<String, TextSearchSpec> lEntry : 
            textSearchSpecs.entrySet()) {
      String lText = (String)lEntity.getFieldValue(ctx, lEntry.getKey());
      lSearchMetadata.updateTextIndex(
        ctx,
        getUID(), 
        lEntity.getUID(), 
        lText, 
        lEntry.getValue(), 
        lConnection,
        null, null);
    }
  }

  /**
   * Updates the entity when it is already persistent and inserts it otherwise, then refreshes its
   * text-index entries unless the base uses native text search. Bit 0 of flags (value 1) asks for
   * an audit record on insert, and bit 1 (value 2) sets forceUpdate, which gates the audit record
   * on update. The returned UID is the one assigned by insertEntity for a new entity.
   */
  @Override
  public long putEntity(
    NoahContext ctx,
    Entity entity,
    boolean validate,
    int flags) throws NoahException {
    // Rebinding first makes the entity report this collection to its callbacks and field mappings
    // during the write.
    if (entity.getCollection() != this) {
      entityInvoker.rebindEntity(entity, this);
    }
    // For example, flags 3 sets both options, and flags 2 gives createAuditRecord false and
    // forceUpdate true.
    boolean createAuditRecord = (flags & (1)) > 0;
    boolean forceUpdate = (flags & (1<<1)) > 0;
    if (entity.isPersistent()) {
      updateEntity(ctx, entity, validate, forceUpdate);
    } else {
      insertEntity(ctx, entity, validate, createAuditRecord);
    }

    JdbcEntityBase lEntityBase = (JdbcEntityBase)getEntityBase(ctx);
    JdbcEntityBaseSpec lEntityBaseSpec =
      (JdbcEntityBaseSpec)lEntityBase.getSpec();
    if (lEntityBaseSpec.hasNativeTextSearch()) {
      return entity.getUID();
    }
    // Each registered field is cast to String and written to the index for this collection's UID
    // and the entity's UID.
    JdbcTextSearchMetadata lSearchMetadata = 
      lEntityBase.getMetadata().getSearchMetadata();
    Connection lConnection = ctx.getConnection();
    for (Map.Entry<String, TextSearchSpec> lEntry : 
            textSearchSpecs.entrySet()) {
      String lText = (String)entity.getFieldValue(ctx, lEntry.getKey());
      lSearchMetadata.updateTextIndex(
        ctx,
        getUID(), 
        entity.getUID(), 
        lText, 
        lEntry.getValue(), 
        lConnection, 
        null, null);
    }
    return entity.getUID();
  }

  /**
   * Steps run in this order: validate, onBeforeInsert, take the next UID from metadata,
   * onGeneratedUID, build and execute the insert, mark persistent, onAfterInsert, then the
   * optional audit record. The UID is assigned before the values are bound, so the entity already
   * carries it when its fields are written.
   */
  protected void insertEntity(NoahContext ctx, Entity entity, boolean validate, boolean createAuditRecord) throws NoahException {
    PreparedStatement statement = null;
    try {
      if (validate) {
        entity.validate(ctx);
      }
      entity.onBeforeInsert(ctx);
      Connection conn = ctx.getConnection();
      
      long uid = metadata.getNextUID();
      entityInvoker.setEntityUID(entity, uid);
      entity.onGeneratedUID(ctx);
      // build an SQL statement with proper columns
      JdbcField[] fields = metadata.getFields();
      int numFields = fields.length;
      StringBuffer sql = new StringBuffer();
      // Fields mapped to [a] and [b, c] produce "insert into S.T (jfxclassuid, a, b, c" here and "
      // values (?, ?, ?, ?)" below.
      sql.append("insert into ").append(schema).append(".").append(metadata.getSpec().getTableName()).append(" (");
      sql.append("jfxclassuid, ");
      for (int i = 0; i < numFields; i++) {
        if (i > 0) {
          sql.append(", ");
        }
        String[] names = fields[i].getMappedFieldList();
        int numNames = fields[i].getMappedFieldCount();
        for (int j = 0; j < numNames; j++) {
          sql.append(names[j]);
          if (j < numNames-1) {
            sql.append(", ");
          }
        }
      }
      sql.append(") values (");
      // The first placeholder takes the class UID, which setStatementValues binds at index 1.
      sql.append("?, ");
      for (int i = 0; i < numFields; i++) {
        if (i > 0) {
          sql.append(", ");
        }
        int numNames = fields[i].getMappedFieldCount();
        for (int j = 0; j < numNames; j++) {
          sql.append("?");
          if (j < numNames-1) {
            sql.append(", ");
          }
        }
      }
      sql.append(")");

      // create and execute the statement
      statement = conn.prepareStatement(sql.toString());
      // Values are bound in the same field and column order used to build the column list, so the
      // placeholders line up.
      setStatementValues(ctx, statement, 1, fields, entity);
      statement.execute();

      // finish building the entity
      entityInvoker.setEntityIsPersistent(entity, true);
      entity.onAfterInsert(ctx);
      // An INSERT audit record needs both the flag bit and an audit trail enabled on the base.
      if (createAuditRecord && getEntityBase(ctx).isAuditTrailEnabled(ctx)) {
        PtsAuditRecord.create(ctx, PtsAuditOperation.INSERT, null, entity, false);
      }
    } catch (Exception e) {
      // On any failure the UID is reset to Long.MAX_VALUE and the persistence flag is cleared, so
      // putEntity treats the entity as new again. The exception then goes to ctx.handleException.
      entityInvoker.setEntityUID(entity, Long.MAX_VALUE);
      entityInvoker.setEntityIsPersistent(entity, false);
      ctx.handleException(e);
    } finally {
      // Close failures are only logged, so they never replace an earlier exception.
      if (statement != null) {
        try {
          statement.close();
        } catch (Exception e) {
          ctx.logException(e);
        }
      }
    }
  }

  /**
   * Overwrites every mapped column of the row with the entity's jfxuid. The previous state is
   * loaded first with pAuditQuery false, so no VIEW audit record is written, and serves as the old
   * image of an UPDATE audit record. That load runs outside the try block, so its failures do not
   * pass through this method's catch.
   */
  protected void updateEntity(
    NoahContext ctx,
    Entity entity,
    boolean validate,
    boolean forceUpdate) 
    throws NoahException {
    PreparedStatement statement = null;
    Entity lPrevEntity = getEntity(ctx, entity.getUID(), false);
    try {
      if (validate) {
        entity.validate(ctx);
      }
      entity.onBeforeUpdate(ctx);
      Connection conn = ctx.getConnection();
      JdbcField[] fields = metadata.getFields();
      int numFields = fields.length;
      // build an SQL statement with proper columns
      StringBuffer sql = new StringBuffer();
      // Fields mapped to [a] and [b, c] with UID 42 give "update S.T set jfxclassuid = ?, a = ?, b
      // = ?, c = ? where jfxuid = 42".
      sql.append("update ").append(schema).append(".").append(metadata.getSpec().getTableName()).append(" set ");
      sql.append("jfxclassuid = ?, ");
      for (int i = 0; i < numFields; i++) {
        if (i > 0) {
          sql.append(", ");
        }
        String[] names = fields[i].getMappedFieldList();
        int numNames = fields[i].getMappedFieldCount();
        for (int j = 0; j < numNames; j++) {
          sql.append(names[j]).append(" = ?");
          if (j < numNames - 1) {
            sql.append(", ");
          }
        }
      }
      sql.append(" where jfxuid = ").append(entity.getUID());
      // create and execute the statement
      statement = conn.prepareStatement(sql.toString());
      // The version is raised on the entity before the values are bound.
      entityInvoker.setEntityVersion(entity, entity.getVersion()+1);
      setStatementValues(ctx, statement, 1, fields, entity);
      statement.execute();

      // finish the entity update
      entity.onAfterUpdate(ctx);
      // An UPDATE audit record is written only when forceUpdate is set and the base has an audit
      // trail enabled.
      if (forceUpdate && getEntityBase(ctx).isAuditTrailEnabled(ctx)) {
        PtsAuditRecord.create(ctx, PtsAuditOperation.UPDATE, lPrevEntity, entity, false);
      }
    } catch (Exception e) {
      ctx.handleException(e);
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch (Exception e) {
          ctx.logException(e);
        }
      }
    }
  }

  /**
   * Binds the class UID at index and then each field's columns at the following positions, and
   * returns the next free position. For example, with index 1 and fields of 1 and 2 columns, the
   * class UID goes to 1, the first field to 2 and the second to 3 and 4, and 5 is returned.
   */
  protected int setStatementValues(
    NoahContext ctx, 
    PreparedStatement statement,
    int index, 
    JdbcField[] fields, 
    Entity entity) throws NoahException {
    int index1 = index;
    try {
      int classUID = metadata.getEntityClassUID(entity);
      // A class UID of 0 means the metadata does not know the entity's class; it is reported as
      // JDB0002 with the collection name and class name.
      if (classUID == 0) {
        ctx.handleException(
          "JDB0002", 
          new String[] {
            getInfoSourceName(), entity.getClass().getName()
          }
        );
      }
      statement.setInt(index1++, classUID);
      int numFields = fields.length;
      for (int i = 0; i < numFields; i++) {
        fields[i].setSQLValue(ctx, this, statement, index1, entity);
        // Moving by the field's column count keeps a multi-column field from overlapping the next
        // one.
        index1 += fields[i].getMappedFieldCount();
      }
    } catch (Exception e) {
      ctx.handleException(e);
    }
    return index1;
  }

  @Override
  public void removeEntity(NoahContext ctx, long entityUID, boolean validate) throws NoahException {
    // Callbacks are enabled and no deletion audit record is written.
    removeEntity(ctx, entityUID, validate, true, false);
  }

  /**
   * Loads the entity before deleting it, so that validation, callbacks, text-index removal and the
   * audit record all have it. The row is deleted by jfxuid; index entries are removed when text
   * search is not native and at least one spec is registered. onAfterRemove runs whether or not
   * pDoCallbacks is set, and the DELETE audit record needs pDeleteAuditRecords and an enabled
   * audit trail.
   */
  @Override
  public void removeEntity(
    NoahContext pCtx, 
    long entityUID, 
    boolean validate, 
    boolean pDoCallbacks,
    boolean pDeleteAuditRecords) throws NoahException {
    Statement statement = null;
    try {
      Entity entity = getEntity(pCtx, entityUID);
      if (validate) {
        entity.validateRemove(pCtx);
      }
      if (pDoCallbacks) {
        entity.onBeforeRemove(pCtx);
      }
      Connection conn = pCtx.getConnection();
      // build an SQL statement to delete our entity
      StringBuffer sql = new StringBuffer();
      sql.append("delete from ").append(schema).append(".").append(metadata.getSpec().getTableName());
      sql.append(" where jfxuid = ").append(entityUID);
      // create and execute the statement
      statement = conn.createStatement();
      statement.executeUpdate(sql.toString());
      JdbcEntityBase lEntityBase = (JdbcEntityBase)getEntityBase(pCtx);
      JdbcEntityBaseSpec lEntityBaseSpec =
        (JdbcEntityBaseSpec)lEntityBase.getSpec();
      if (! lEntityBaseSpec.hasNativeTextSearch()) {
        if (! textSearchSpecs.isEmpty()) {
          JdbcTextSearchMetadata lSearchMetadata = 
            lEntityBase.getMetadata().getSearchMetadata();
          lSearchMetadata.removeTextIndex(
            pCtx, getUID(), entity.getUID(), conn);
        }
      }
      // finish the deletion of the entity
      entity.onAfterRemove(pCtx);
      if (pDeleteAuditRecords && getEntityBase(pCtx).isAuditTrailEnabled(pCtx)) {
        PtsAuditRecord.create(pCtx, PtsAuditOperation.DELETE, entity, null, false);
      }
    } catch (Exception e) {
      pCtx.handleException(e);
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch (Exception e) {
          pCtx.logException(e);
        }
      }
    }
  }

  @Override
  public void removeEntity(NoahContext ctx, Entity entity, boolean validate) throws NoahException {
    // Only the UID is passed on, so the row is reloaded and the given instance itself is not used
    // for callbacks.
    removeEntity(ctx, entity.getUID(), validate);
  }

  @Override
  public boolean isPersistent(NoahContext ctx) throws NoahException {
    // Every collection of this class reports itself as persistent.
    return true;
  }
  
  @Override
  public EntityCollectionSpec getSpec(NoahContext pCtx) throws NoahException {
    return metadata.getSpec();
  }

  /**
   * Drops table indexes that no defined index claims. Each index from metadata.getIndexes is
   * struck from the existing-index map by its label, and every remaining entry is dropped unless
   * its spec contains jfxuid. For example, existing {IX_A, IX_B, PK on jfxuid} with defined {IX_A}
   * drops only IX_B. Errors are logged, not passed to handleException.
   */
  public void synchronizeIndexes(NoahContext ctx) throws NoahException {
    Statement stmt = null;
    try {
      // first process all indexes we have defined
      Connection conn = ctx.getConnection();
      stmt = conn.createStatement();
      HashMap existingIndexes = metadata.getExistingTableIndexes();
      if (existingIndexes == null) {
        // With no existing-index map there is nothing to compare against, so the method returns
        // without commit; the finally block still closes the statement.
        return;
      }
      JdbcEntityBase lEntityBase = (JdbcEntityBase)getEntityBase(ctx);
      EntityCollectionIndexSpec[] indexes = 
        metadata.getIndexes(ctx, conn, lEntityBase);
      for (EntityCollectionIndexSpec indexInfo1 : indexes) {
        if (existingIndexes.containsKey(indexInfo1.getLabel())) {
          existingIndexes.remove(indexInfo1.getLabel());
        }
      }

      // now process any possible orphan indexes left
      String schemaName = lEntityBase.getBaseSchema();
      String tableName = metadata.getSpec().getTableName();
      // The map is raw, so its keys are cast to Set<String>; null keys are skipped.
      for (String indexName : (Set<String>)existingIndexes.keySet()) {
        if (indexName == null) {
          continue;
        }
        EntityCollectionIndexSpec lIndexSpec = 
          (EntityCollectionIndexSpec)existingIndexes.get(indexName);
        // do not drop a primary key index!
        if (lIndexSpec.containsField("jfxuid")) {
          continue;
        }
        // The drop statement names the index as schema.table.index.
        stmt.executeUpdate(
          "drop index " + schemaName + "." + tableName + "." + indexName);
      }
      // Commits after all drops so they take effect on this connection.
      conn.commit();
    } catch (Exception e) {
      ctx.logException(e);
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception e) {
          ctx.logException(e);
        }
      }
    }
  }

  /**
   * Stores the spec, replacing any earlier one for the same property, and registers a non-unique
   * single-field index in the metadata without creating one in the database.
   */
  @Override
  public void createEntityIndex(NoahContext pCtx, String propertyName, TextSearchSpec searchSpec) throws NoahException {
    textSearchSpecs.put(propertyName, searchSpec);
    metadata.registerIndex(new String[]{propertyName}, false);
  }
  
  @Override
  public TextSearchSpec getTextSearchSpec(NoahContext pCtx, String propertyName) throws NoahException {
    // Returns null when no spec has been registered for the property.
    return textSearchSpecs.get(propertyName);
  }

  @Override
  public void createEntityIndex(NoahContext ctx, String fieldName, boolean enforcedUnique) throws NoahException {
    // Wraps the single field in an array and uses the multi-field path.
    createEntityIndex(ctx, new String[]{fieldName}, enforcedUnique);
  }

  /**
   * Names are checked in order. A name containing '.' registers the whole list and returns at
   * once, and a plain name that getFieldByAccessor cannot resolve returns with nothing registered.
   * So ["a.b", "x"] is registered, while ["x", "a.b"] with x unknown is not. Otherwise the session
   * returns if an existing index already matches the names, and else creates the index (not on a
   * view) and registers it.
   */
  @Override
  public void createEntityIndex(NoahContext ctx, String[] names, boolean enforceUniqueness) throws NoahException {
    // if any of the specified field names are nested, the index is only
    // registered with the metadata, not physically created here
    int numNames = names.length;
    for (int i = 0; i < numNames; i++) {
      if (names[i].indexOf('.') >= 0) {
        metadata.registerIndex(names, enforceUniqueness);
        return;
      } else {
        JdbcField field = 
          metadata.getFieldByAccessor(
            ctx, (JdbcEntityBase)getEntityBase(ctx), names[i]);
        if (field == null) {
          return;
        }
      }
    }

    new EntitySession(ctx) {
      @Override
      public void process() throws NoahException {
        Connection conn = ctx.getConnection();
        JdbcEntityBase lEntityBase = 
          (JdbcEntityBase)JdbcEntityCollection.this.getEntityBase(ctx);
        EntityCollectionIndexSpec[] indexes = 
          JdbcEntityCollection.this.metadata.getIndexes(ctx, conn, lEntityBase);
        for (EntityCollectionIndexSpec index : indexes) {
          if (index.matches(names)) {
            return;
          }
        }
        // don't try to do it on a view
        if (!((JdbcCollectionSpec)JdbcEntityCollection.this.getSpec(ctx)).isView()) {
          // create the index
          JdbcEntityCollection.this.metadata.createEntityIndex(
            ctx, conn, lEntityBase, names, enforceUniqueness);
        }
        // register the index with our metadata
        JdbcEntityCollection.this.metadata.registerIndex(names, enforceUniqueness);
      }
    }.execute();
  }

  @Override
  public EntityCollectionIndexSpec[] getIndexes(
    NoahContext ctx) throws NoahException {
    // The index list is read inside an EntitySession and cast back from the Object it returns.
    return 
      (EntityCollectionIndexSpec[])new EntitySession(ctx) {
        @Override
        public Object compute() throws NoahException {
          Connection conn = ctx.getConnection();
          JdbcEntityBase lEntityBase = (JdbcEntityBase)JdbcEntityCollection.this.getEntityBase(ctx);
          return JdbcEntityCollection.this.metadata.getIndexes(ctx, conn, lEntityBase);
        }
      }.execute();
  }

  @Override
  public boolean hasIndexOn(NoahContext pCtx, final String indexName) throws NoahException {
    return 
      ((Boolean)new EntitySession(pCtx) {
        @Override
        public Object compute() throws NoahException {
          Connection lConn = ctx.getConnection();
          JdbcEntityBase lEntityBase = (JdbcEntityBase)JdbcEntityCollection.this.getEntityBase(ctx);
          EntityCollectionIndexSpec[] lIndexSpecs = 
            JdbcEntityCollection.this.metadata.getIndexes(ctx, lConn, lEntityBase);
          // Only an index matching the single-element array [indexName] counts; matches decides
          // whether a multi-field index qualifies.
          String[] lIndexFields = new String[]{indexName};
          for (EntityCollectionIndexSpec lIndexSpec : lIndexSpecs) {
            if (lIndexSpec.matches(lIndexFields)) {
              return Boolean.TRUE;
            }
          }
          return Boolean.FALSE;
        }
      }.execute()).booleanValue();
  }

  @Override
  public Object[] findValuesHole(
    NoahContext ctx, 
    String name, 
    Object character, 
    int lastDigitsCount)
    throws NoahException {
    // Returns null for every argument.
    return null;
  }

  /**
   * Constraints are not stored, which matches getReferentialConstraints returning null.
   */
  @Override
  public void addReferentialConstraint(
    NoahContext ctx, 
    ReferentialConstraint constraint)
    throws NoahException {
  }

  @Override
  public EntityFindSet getEntities(
    NoahContext pCtx,
    int startAtLine, 
    int count, 
    int lockType, 
    boolean determineTotalCount) throws NoahException {
    // The reader has no where clause and no sorting, so it pages over the whole table.
    ResultSetUIDReader lReader = 
      new ResultSetUIDReader(
        pCtx, this, null, null, lockType, determineTotalCount);
    lReader.open();
    return lReader.getEntitiesSet(startAtLine, count);
  }

  @Override
  public ValuesFindSet getValues(
    NoahContext ctx, 
    String[] fieldNames, 
    int startAtLine, 
    int count, 
    int lockType, 
    boolean determineTotalCount) throws NoahException {
    ResultSetUIDReader reader =
      new ResultSetUIDReader(
        ctx, this, null, null, lockType, determineTotalCount);
    reader.open();
    return reader.getValuesSet(fieldNames, startAtLine, count);
  }

  @Override
  public Entity[] getEntities(NoahContext pCtx, long[] uids) throws NoahException {
    Entity[] lEntities = null;
    // The reader is closed in the finally block whether or not reading succeeds.
    ResultSetEntitiesReader lReader = 
      new ResultSetEntitiesReader(pCtx, this, uids);
    try {
      lReader.open();
      lEntities = lReader.getEntities();
    } finally {
      lReader.close();
    }
    return lEntities;
  }

  @Override
  public ValuesTable getValues(
    NoahContext pCtx, 
    String[] propertyNames, 
    EntityCollectionSorting sorting, 
    long[] uids)
    throws NoahException {
    ValuesTable lValues = null;
    // Closed in finally, like the UID-array entity read above.
    ResultSetValuesReader lReader = 
      new ResultSetValuesReader(pCtx, this, propertyNames, sorting, uids);
    try {
      lReader.open();
      lValues = lReader.getValues();
    } finally {
      lReader.close();
    }
    return lValues;
  }

  @Override
  public Class getConstraintsClass(NoahContext pCtx) throws NoahException {
    // Constraints handed to the find methods are cast to this class.
    return JdbcEntityFindConstraints.class;
  }

  @Override
  public EntityFindSet findEntities(
    NoahContext pCtx,
    EntityFindConstraints constraints, 
    int startLineInclusive,
    int endLineExclusive, 
    int lockType,
    boolean pUseCountQuery)
    throws NoahException {
    EntityFindSet lEntities = null;
    JdbcEntityFindConstraints lFindConstraints = null;
    // Constraints of any other class fail this cast with a ClassCastException, which is not caught
    // here.
    lFindConstraints = (JdbcEntityFindConstraints)constraints;
    WhereClause lWhereClause = lFindConstraints.getWhereClause(pCtx, this);
    ResultSetUIDReader lUidsReader = 
      new ResultSetUIDReader(
        pCtx, this, lWhereClause, constraints.getSorting(),
        lockType, pUseCountQuery);
    lUidsReader.open();
    // Lines run from startLineInclusive up to but not including endLineExclusive.
    lEntities = lUidsReader.getEntitiesSet(startLineInclusive, endLineExclusive);
    return lEntities;
  }

  @Override
  public ValuesFindSet findValues(
    NoahContext pCtx,
    String[] propertyNames, 
    EntityFindConstraints pFindConstraints,
    int startLineInclusive, 
    int endLineExclusive, 
    int lockType,
    boolean pUseCountQuery) throws NoahException {
    ValuesFindSet lValues = null;
    JdbcEntityFindConstraints lFindConstraints = null;
    lFindConstraints = (JdbcEntityFindConstraints)pFindConstraints;
    WhereClause lWhereClause = 
      lFindConstraints.getWhereClause(pCtx, this);
    ResultSetUIDReader lUidsReader = 
      new ResultSetUIDReader(
        pCtx, this, lWhereClause, pFindConstraints.getSorting(),
        lockType, pUseCountQuery);
    lUidsReader.open();
    String[] lGroupByPropertyNames = 
      pFindConstraints.getSorting().getGroupByFieldNames();
    // When the sorting defines group-by fields, a grouped set is returned and the line range is
    // not passed to the reader.
    if (lGroupByPropertyNames != null) {
      lValues = 
        lUidsReader.getGroupedValuesSet(propertyNames, lGroupByPropertyNames);
    } else {
      lValues = 
        lUidsReader.getValuesSet(
          propertyNames, startLineInclusive, endLineExclusive);
    }
    return lValues;
  }

  @Override
  public int getSize(NoahContext ctx) throws NoahException {
    int result = 0;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      Connection conn = ctx.getConnection();
      // build an SQL statement to retrieve our data
      StringBuffer sql = new StringBuffer();
      // The count covers every row of the table, with no filter.
      sql.append("select count(*) from ").append(schema).append(".").append(metadata.getSpec().getTableName());
      // create and execute the statement
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql.toString());
      // The result stays 0 when the query returns no row.
      if (rs.next()) {
        result = rs.getInt(1);
      }
    } catch (Exception e) {
      ctx.handleException(e);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
          ctx.logException(e);
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception e) {
          ctx.logException(e);
        }
      }
    }
    return result;
  }

  @Override
  public boolean isValidUID(NoahContext ctx, long entityUID) throws NoahException {
    boolean result = false;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      Connection conn = ctx.getConnection();
      // build an SQL statement to retrieve our data
      StringBuffer sql = new StringBuffer();
      sql.append("select jfxuid");
      sql.append(" from ").append(schema).append(".").append(metadata.getSpec().getTableName());
      // The UID is appended as a numeric literal, and one matching row is enough for true.
      sql.append(" where jfxuid = ").append(entityUID);

      // create and execute the query
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql.toString());
      if (rs.next()) {
        result = true;
      }
    } catch (Exception e) {
      ctx.handleException(e);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
          ctx.logException(e);
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception e) {
          ctx.logException(e);
        }
      }
    }
    return result;
  }

  /**
   * Expects rs positioned on a row whose first column is jfxclassuid and whose next columns follow
   * the metadata field order, as getEntity selects them. For example, a first field of two columns
   * is read from positions 2 and 3 and the next field starts at 4. An unknown class UID is
   * reported as JDB0003. The entity is marked persistent and bound before onRetrieve runs.
   */
  public Entity createEntity(NoahContext ctx, ResultSet rs, JdbcField[] fields) throws NoahException {
    Entity entity = null;
    try {
      int index = 1;
      int classUID = rs.getInt(index ++);
      Class entityClass = metadata.getEntityClass(classUID);
      if (entityClass == null) {
        ctx.handleException(
          "JDB0003", 
          new String[] {
            getInfoSourceName(), String.valueOf(classUID)
          }
        );
      }
      // create entity
      entity = AbstractEntity.createEntity(ctx, this, entityClass, null);
      // set field values
      int numFields = fields.length;
      for (int i = 0; i < numFields; i++) {
        fields[i].getSQLValue(ctx, this, rs, index, entity);
        index += fields[i].getMappedFieldCount();
      }
      // finalize entity
      entityInvoker.setEntityIsPersistent(entity, true);
      entityInvoker.rebindEntity(entity, this);
      entity.onRetrieve(ctx);
    } catch (Exception e) {
      ctx.handleException(e);
    }
    return entity;
  }

  @Override
  public Entity getEntity(NoahContext pCtx, long entityUID, boolean pAuditQuery) throws NoahException {
    Entity lEntity = null;
    Statement lStmt = null;
    ResultSet rs = null;
    try {
      Connection lConn = pCtx.getConnection();
      // build an SQL statement to retrieve our data
      JdbcField[] fields = metadata.getFields();
      int numFields = fields.length;
      StringBuffer sql = new StringBuffer();
      // The column order matches the insert statement and the order createEntity reads in.
      sql.append("select ");
      sql.append("jfxclassuid, ");
      for (int i = 0; i < numFields; i++) {
        if (i > 0) {
          sql.append(", ");
        }
        String names[] = fields[i].getMappedFieldList();
        int nameCount = fields[i].getMappedFieldCount();
        for (int j = 0; j < nameCount; j ++) {
          sql.append(names[j]);
          if (j < nameCount-1) {
            sql.append(", ");
          }
        }
      }
      sql.append(" from ").append(schema).append(".").append(metadata.getSpec().getTableName());
      sql.append(" where jfxuid = ").append(entityUID);
      // create and execute the statement
      lStmt = lConn.createStatement();
      rs = lStmt.executeQuery(sql.toString());
      // create our entity
      if (rs.next()) {
        lEntity = createEntity(pCtx, rs, fields);
      }
    } catch (Exception e) {
      pCtx.handleException(e);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
          pCtx.logException(e);
        }
      }
      if (lStmt != null) {
        try {
          lStmt.close();
        } catch (Exception e) {
          pCtx.logException(e);
        }
      }
    }
    // A missing row is reported as JDB0001 with the collection title and the UID.
    if (lEntity == null) {
      pCtx.handleException(
        "JDB0001", new String[] {getTitle(), String.valueOf(entityUID)}
      );
    }
    // A VIEW audit record is written only when pAuditQuery is set and the audit trail is enabled;
    // updateEntity passes false.
    if (pAuditQuery && getEntityBase(pCtx).isAuditTrailEnabled(pCtx)) {
      PtsAuditRecord.create(pCtx, PtsAuditOperation.VIEW, lEntity, null, true);
    }
    return lEntity;
  }

  @Override
  public long putEntity(NoahContext ctx, Entity entity) throws NoahException {
    // Validation is on and flags are 0, so no audit record is written on insert or on update.
    return putEntity(ctx, entity, true, 0);
  }

  @Override
  public void updateEntities(
    NoahContext ctx, 
    EntityFindConstraints constraints, 
    EntityCollectionUpdateAgent updateAgent) 
    throws NoahException {
    // Each found entity is handed to the agent, which decides how it is changed; the set size is
    // read again on every pass.
    EntityFindSet entities = findEntities(ctx, constraints, 10);
    for (int i = 1; i <= entities.getSize(); i ++) {
      updateAgent.updateEntity(ctx, this, entities.getEntityAt(ctx, i));
    }
  }

  @Override
  public void removeEntity(NoahContext ctx, long entityUID) throws NoahException {
    // Removes with validation on, callbacks on and no deletion audit record.
    removeEntity(ctx, entityUID, true);
  }

  @Override
  public void removeEntities(NoahContext ctx, EntityFindConstraints constraints) throws NoahException {
    // Validation and callbacks are on and no deletion audit records are written.
    removeEntities(ctx, constraints, true, true, false);
  }

  /**
   * Cancellation is checked before each removal and raised as JDB0005. The per-entity removal
   * passes deleteAuditRecords on, so each removed entity gets its deletion audit record when asked.
   */
  @Override
  public void removeEntities(
    NoahContext ctx, 
    EntityFindConstraints constraints, 
    boolean validate,
    boolean doCallbacks,
    boolean deleteAuditRecords) throws NoahException {
    ProgressReporter progressReporter = constraints.getProgressReporter();
    EntityFindSet lFindSet = 
      findEntities(ctx, constraints, 10);
    // The size is taken once before removal starts, and UIDs are read by position from the set
    // found before any row is deleted.
    int numEntities = lFindSet.getSize();
    for (int i = 1; i <= numEntities; i ++) {
      if (progressReporter != null && progressReporter.cancelRequested()) {
        ctx.handleException("JDB0005");
      }
      removeEntity(
        ctx, 
        lFindSet.getUIDAt(ctx, i), 
        validate, doCallbacks, deleteAuditRecords);
    }
    // For constraints without an expression, the metadata's last entity UID is reset after the
    // loop.
    if (constraints.getExpression() == null) {
      metadata.resetLastEntityUID(ctx, (JdbcEntityBase)getEntityBase(ctx));
    }
  }

  @Override
  public ReferentialConstraint[] getReferentialConstraints(NoahContext ctx) 
    throws NoahException {
    // Returns null whatever constraints were passed to addReferentialConstraint.
    return null;
  }

  @Override
  public void removeEntity(NoahContext ctx, Entity entity) 
    throws NoahException {
    // Validation is on; the removal then goes through the entity's UID.
    removeEntity(ctx, entity, true);
  }
}
