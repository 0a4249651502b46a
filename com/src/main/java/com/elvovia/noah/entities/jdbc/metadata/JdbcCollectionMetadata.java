/*
 * Builds and holds the JDBC metadata for one entity collection, starting from its
 * JdbcCollectionSpec. The constructor gives each entity class a small integer class UID. It then
 * reflects the instance fields of the main class and its subclasses into JdbcField objects,
 * indexed both by field name and by accessor name. Dotted names are resolved later, on demand,
 * through the metadata of the referenced collection and cached as synthetic fields. The same state
 * produces create, add-column and drop-column DDL and builds index definitions. getCollectionUID
 * creates the table (for non-views), loads the collection uid and seeds the shared entity counter,
 * so it must run before getNextUID or resetLastEntityUID.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasuredValue;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.entities.spec.jdbc.CharacterFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.DateTimeFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.DecimalFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.EntityRefMapping;
import com.elvovia.noah.entities.spec.jdbc.FieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcCollectionSpec;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;
import com.elvovia.noah.entities.spec.jdbc.ReferencedFieldMapping;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

//-----------------------------------------------------------------------------
public class JdbcCollectionMetadata {

  protected JdbcCollectionSpec spec;
  /**
   * Maps each entity class to its class UID. The spec's main class is 1 and subclasses follow as
   * 2, 3, ... in spec order, so 0 never appears as a value.
   */
  protected LinkedHashMap<Class, Integer> entityClassMap;
  /**
   * Holds one JdbcField per reflected field, in the order of the map built by extractEntityFields;
   * this order fixes the column order of the create DDL.
   */
  protected JdbcField[] fields;
  protected LinkedHashMap<String, JdbcField> fieldNameIndex;
  /**
   * Keyed by the mapping's accessor name, or by the plain field name when the field has no
   * mapping.
   */
  protected LinkedHashMap<String, JdbcField> accessorNameIndex;
  /**
   * Created lazily and caches the fields built for dotted names, keyed by the full dotted name.
   */
  LinkedHashMap<String, JdbcField> syntheticFields;
  /**
   * Cached after the first getCreateDDL call. Later calls return it unchanged, whatever spec and
   * schema they pass.
   */
  protected String createDdl;
  protected boolean tableCreated;
  /**
   * Long.MAX_VALUE means the uid has not been loaded yet; getCollectionUID relies on this value.
   */
  long collectionUID;
  /**
   * Stays null until getCollectionUID reads the table's last entity uid.
   */
  AtomicLong lastEntityUID;
  /**
   * Null until createEntityIndex first reads the index names from the database.
   */
  HashMap<String, EntityCollectionIndexSpec> currentTableIndexes;
  /**
   * Filled only by registerIndex and keyed by the generated index name.
   */
  LinkedHashMap<String, EntityCollectionIndexSpec> indexes;

  //---------------------------------------------------------------------------
  public JdbcCollectionMetadata(NoahContext context, JdbcEntityBase base, JdbcCollectionSpec spec) throws NoahException {
    super();
    this.spec = spec;
    tableCreated = false;
    collectionUID = Long.MAX_VALUE;
    lastEntityUID = null;
    // Class UIDs are assigned before fields are reflected; both steps read only the spec.
    extractEntityClasses();
    extractEntityFields(context, base);
  }

  //---------------------------------------------------------------------------
  protected void extractEntityClasses() throws NoahException {
    int i;

    entityClassMap = new LinkedHashMap<Class, Integer>();
    // UID 1 goes to the main class. With two subclasses A and B, the loop gives A=2 and B=3.
    entityClassMap.put(spec.getEntityClass(), new Integer(1));
    Class<?>[] subClasses = spec.getEntitySubClasses();
    int count = subClasses.length;
    for (i = 0; i < count; i++) {
      entityClassMap.put(subClasses[i], new Integer(i + 2));
    }
  }

  //---------------------------------------------------------------------------
  protected void extractEntityFields(NoahContext context, JdbcEntityBase base) throws NoahException {
    LinkedHashMap<String, EntityClassFieldRef> fields = new LinkedHashMap<String, EntityClassFieldRef>();
    // The main class is scanned first, so when a subclass declares a field name already collected,
    // the earlier entry wins.
    extractClassFields(spec.getEntityClass(), fields);
    Class<?>[] subClasses = spec.getEntitySubClasses();
    for (Class<?> subClass: subClasses) {
      extractClassFields(subClass, fields);
    }
    determineJdbcFields(context, base, fields);
  }

  //---------------------------------------------------------------------------
  protected void extractClassFields(Class<?> cls, LinkedHashMap<String, EntityClassFieldRef> fields) throws NoahException {
    try {
      String name;
      EntityClassFieldRef field;
      Class c = cls;
      ArrayList<Class<?>> superClassList = new ArrayList<Class<?>>(10);
      // Collects the class chain up to the root class. The loop below walks it root-first, so
      // superclass fields come before subclass fields in the map.
      while (c != null) {
        superClassList.add(c);
        c = c.getSuperclass();
      }
      int superClassCount = superClassList.size();
      for (int i = superClassCount - 1; i >= 0; i--) {
        c = superClassList.get(i);
        Field[] classFields = c.getDeclaredFields();
        for (Field f: classFields) {
          name = f.getName();
          // A name seen before is skipped, so a field shadowed in a subclass keeps the superclass
          // declaration.
          if (!fields.containsKey(name)) {
            // Three field names are always left out, as are transient and static fields.
            if (!name.equals("isPersistent") && !name.equals("networkSerialization") && !name.equals("transientFields")) {
              int modifiers = f.getModifiers();
              boolean isTransient = Modifier.isTransient(modifiers);
              boolean isStatic = Modifier.isStatic(modifiers);
              if (!isTransient && !isStatic) {
                field = new EntityClassFieldRef(c, name);
                fields.put(name, field);
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      // Any reflection failure is rethrown as a NoahException.
      throw NoahException.toNoahException(e);
    }
  }

  //---------------------------------------------------------------------------
  protected void determineJdbcFields(NoahContext context, JdbcEntityBase base, LinkedHashMap<String, EntityClassFieldRef> fields) throws NoahException {
    int i = 0;
    this.fields = new JdbcField[fields.size()];
    fieldNameIndex = new LinkedHashMap<String, JdbcField>();
    accessorNameIndex = new LinkedHashMap<String, JdbcField>();
    EntityClassFieldRef fieldRef;
    String fieldName;
    FieldMapping mapping;

    // User fields
    for (Map.Entry<String, EntityClassFieldRef> entry: fields.entrySet()) {
      fieldRef = entry.getValue();
      fieldName = entry.getKey();
      // The mapping may be null; createJdbcField then builds the field with type defaults.
      mapping = spec.getFieldMapping(fieldName);
      this.fields[i] = createJdbcField(context, base, fieldRef, mapping);
      // i is incremented here, so i - 1 on the next lines refers to the same field.
      fieldNameIndex.put(fieldName, this.fields[i++]);
      String accessorName = mapping != null ? mapping.getAccessorName() : fieldName;
      accessorNameIndex.put(accessorName, this.fields[i - 1]);
    }
  }

  //---------------------------------------------------------------------------
  protected JdbcField getReferencedJdbcField(NoahContext context, JdbcEntityBase base, String referencedFieldName) throws NoahException {
    if (syntheticFields == null) {
      syntheticFields = new LinkedHashMap<String, JdbcField>();
    }
    // Each dotted name is resolved once and served from the cache afterwards. The synthetic
    // reference is always built against the spec's main class.
    JdbcField jdbcField = syntheticFields.get(referencedFieldName);
    if (jdbcField == null) {
      try {
        EntitySyntheticFieldRef fieldRef = new EntitySyntheticFieldRef(spec.getEntityClass(), referencedFieldName);
        FieldMapping fieldMapping = spec.getFieldMapping(referencedFieldName);
        jdbcField = createJdbcField(context, base, fieldRef, fieldMapping);
        syntheticFields.put(referencedFieldName, jdbcField);
      }
      catch (Exception e) {
        throw NoahException.toNoahException(e);
      }
    }
    return jdbcField;
  }

  //---------------------------------------------------------------------------
  protected JdbcField createJdbcField(NoahContext context, JdbcEntityBase base, EntityClassFieldRef fieldRef, FieldMapping fieldMapping) throws NoahException {
    JdbcField jdbcField = null;
    ReferencedFieldMapping refMapping = null;

    // A ReferencedFieldMapping is set aside and fieldMapping cleared, so the type-specific
    // constructor below gets null. The result is wrapped in a ReferencedField at the end.
    if (fieldMapping instanceof ReferencedFieldMapping) {
      refMapping = (ReferencedFieldMapping) fieldMapping;
      fieldMapping = null;
    }

    // Chooses the field kind from the declared Java type. When a mapping is present, it must be of
    // the subtype cast in its branch, or the cast throws ClassCastException.
    Class type = fieldRef.getType();
    if (type == String.class) {
      jdbcField = new StringField(fieldRef, (CharacterFieldMapping) fieldMapping);
    }
    else if (type == Integer.class || type == int.class) {
      jdbcField = new IntegerField(fieldRef, fieldMapping);
    }
    else if (type == Long.class || type == long.class) {
      jdbcField = new LongField(fieldRef, fieldMapping);
    }
    else if (type == Double.class || type == double.class) {
      jdbcField = new DoubleField(fieldRef, (DecimalFieldMapping) fieldMapping);
    }
    else if (type == Float.class || type == float.class) {
      jdbcField = new FloatField(fieldRef, (DecimalFieldMapping) fieldMapping);
    }
    else if (type == BigDecimal.class) {
      jdbcField = new BigDecimalField(fieldRef, (DecimalFieldMapping) fieldMapping);
    }
    else if (type == Date.class) {
      jdbcField = new DateField(fieldRef, (DateTimeFieldMapping) fieldMapping);
    }
    else if (type == Boolean.class || type == boolean.class) {
      jdbcField = new BooleanField(fieldRef, fieldMapping);
    }
    else if (MeasuredValue.class.isAssignableFrom(type)) {
      jdbcField = new MeasuredValueField(fieldRef, (DecimalFieldMapping) fieldMapping);
    }
    else if (type == EntityRef.class || Entity.class.isAssignableFrom(type)) {
      if (refMapping == null) {
        jdbcField = new EntityRefField(fieldRef, (EntityRefMapping) fieldMapping);
      }
      else {
        // Resolve the field in the collection referenced by the base field
        EntityRefField baseField = (EntityRefField) getField(context, base, refMapping.getBaseFieldName());
        JdbcEntityCollection refCollection = (JdbcEntityCollection) baseField.getRefCollection(context, base);
        String refFieldName = fieldRef.getName();
        // Only the first segment of the dotted name is dropped. For "owner.address.city" the
        // referenced collection is asked for "address.city", and its getFieldByAccessor may
        // resolve that path again.
        jdbcField = refCollection.getMetadata().getFieldByAccessor(context, base,
            refFieldName.substring(refFieldName.indexOf('.') + 1));
      }
    }
    else {
      jdbcField = new ObjectField(fieldRef, fieldMapping);
    }

    // Wraps whatever field was built, including one taken from another collection, so the
    // reference mapping travels with it.
    if (refMapping != null) {
      jdbcField = new ReferencedField(jdbcField, refMapping);
    }
    return jdbcField;
  }

  //---------------------------------------------------------------------------
  public JdbcCollectionSpec getSpec() {
    return spec;
  }

  //---------------------------------------------------------------------------
  public int getEntityClassUID(Entity entity) {
    // Matches the exact runtime class, not assignability; a class missing from the spec gets 0.
    Integer uid = entityClassMap.get(entity.getClass());
    return uid != null ? uid.intValue() : 0;
  }

  //---------------------------------------------------------------------------
  public Class getEntityClass(int uid) {
    // Rows of the SQL views that collections read (setView) carry class UID 0: the collection's
    // own entity class.
    Class entityClass = uid == 0 && spec.isView() ? spec.getEntityClass() : null;
    // Linear scan of the map. Because stored UIDs start at 1, uid 0 never matches, so the result
    // stays the view class or null.
    Set<Class> keys = entityClassMap.keySet();
    for (Class key: keys) {
      if (entityClassMap.get(key).intValue() == uid) {
        entityClass = key;
        break;
      }
    }
    return entityClass;
  }

  //---------------------------------------------------------------------------
  public HashSet<String> getDropDDL(Connection conn, JdbcEntityBaseSpec spec, String schema, HashSet columnNames) throws Exception {
    // Returns null when no columns are given.
    if (columnNames != null && columnNames.size() != 0) {
      HashSet<String> sqlStatements = null;
      String table = this.spec.getTableName();
      // Existing index names are fetched from the database on every call.
      HashMap indexes = spec.getIndexNames(conn, schema, this.spec.getTableName());
      EntityCollectionIndexSpec index;
      // A HashSet keeps no order and merges identical statements.
      sqlStatements = new HashSet<String>();
      StringBuffer sql = new StringBuffer(40);
      Iterator iterator = columnNames.iterator();
      while (iterator.hasNext()) {
        String columnName = (String)iterator.next();
        // See if any indices have this column, if they do drop the index
        Iterator indexNameIterator = indexes.keySet().iterator();
        while (indexNameIterator.hasNext()) {
          String indexName = (String)indexNameIterator.next();
          index = (EntityCollectionIndexSpec)indexes.get(indexName);
          if (index.containsField(columnName)) {
            sql = new StringBuffer(40);
            sql.append("drop index ");
            sql.append(schema).append(".");
            sql.append(table).append(".");
            sql.append(indexName);
            sqlStatements.add(sql.toString());
            indexNameIterator.remove();
            break;
          }
        }

        sql = new StringBuffer(40);
        sql.append("ALTER TABLE ");
        sql.append(schema).append(".").append(table);
        sql.append(" DROP COLUMN ");
        // Produces for example "ALTER TABLE s.t DROP COLUMN (c)" when the dialect wants
        // parentheses, and "... DROP COLUMN c" otherwise.
        if (spec.usesParenthesisOnAlterTable()) {
          sql.append("(");
        }
        sql.append(columnName);
        if (spec.usesParenthesisOnAlterTable()) {
          sql.append(")");
        }
        sqlStatements.add(sql.toString());
      }
      return sqlStatements;
    }
    return null;
  }

  //---------------------------------------------------------------------------
  public HashSet<String> getInsertDDL(JdbcEntityBaseSpec spec, String schema, HashMap<String, JdbcField> columnDescriptions) {
    JdbcField jdbcField;
    HashSet<String> sqlStatements = null;
    // Returns null when there is nothing to add.
    if (columnDescriptions != null && columnDescriptions.size() != 0) {
      sqlStatements = new HashSet<String>();
      Iterator iterator = columnDescriptions.keySet().iterator();
      while (iterator.hasNext()) {
        StringBuffer sql = new StringBuffer(40);
        sql.append("ALTER TABLE ");
        sql.append(schema).append(".").append(this.spec.getTableName());
        sql.append(" ADD ");
        if (spec.usesParenthesisOnAlterTable()) {
          sql.append("(");
        }
        String columnName = (String)iterator.next();
        jdbcField = columnDescriptions.get(columnName);
        // The column name comes from the map key, not from the field, so one JdbcField can be
        // added under a chosen name.
        sql.append(jdbcField.generateDDL(spec, columnName));
        if (spec.usesParenthesisOnAlterTable()) {
          sql.append(")");
        }
        sqlStatements.add(sql.toString());
      }
      return sqlStatements;
    }
    return null;
  }

  //---------------------------------------------------------------------------
  public String getCreateDDL(JdbcEntityBaseSpec spec, String schema) {
    if (createDdl != null) {
      return createDdl;
    }
    int length = fields.length;
    // Allows about 20 characters per field as a starting size; the buffer grows if needed.
    StringBuffer buffer = new StringBuffer(length * 20);
    buffer.append("create ");
    buffer.append("table ").append(schema).append(".").append(this.spec.getTableName()).append(" (");
    // Every table starts with the class UID column that getEntityClassUID values are stored in.
    buffer.append("jfxclassuid smallint").append(", ");
    for (int i = 0; i < length; i++) {
      buffer.append(fields[i].generateDDL(spec));
      buffer.append(", ");
    }
    buffer.append("primary key (jfxuid)");
    buffer.append(")");
    createDdl = buffer.toString();
    return createDdl;
  }

  //---------------------------------------------------------------------------
  public JdbcField[] getFields() {
    return fields;
  }

  //---------------------------------------------------------------------------
  public JdbcField getFieldByAccessor(NoahContext context, JdbcEntityBase base, String accessorName) throws NoahException {
    // Tries the accessor index first, then the field-name index, then getField, which also
    // resolves dotted paths.
    JdbcField jdbcField = accessorNameIndex.get(accessorName);
    if (jdbcField == null) {
      jdbcField = fieldNameIndex.get(accessorName);
    }
    if (jdbcField == null) {
      jdbcField = getField(context, base, accessorName);
    }
    return jdbcField;
  }

  //---------------------------------------------------------------------------
  public JdbcField getField(NoahContext context, JdbcEntityBase base, String fieldName) throws NoahException {
    JdbcField jdbcField = fieldNameIndex.get(fieldName);
    // A '.' at position 0 does not count as a reference path.
    if (jdbcField == null && fieldName.indexOf('.') > 0) {
      jdbcField = getReferencedJdbcField(context, base, fieldName);
    }
    return jdbcField;
  }

  //---------------------------------------------------------------------------
  public void resetLastEntityUID(NoahContext context, JdbcEntityBase base) throws NoahException {
    String schema = base.getBaseSchema();
    String tableName = spec.getTableName();
    try {
      Connection conn = context.getConnection();
      try {
        JdbcEntityBaseMetadata metadata = base.getMetadata();
        long id = metadata.getLastEntityUID(context, conn, schema, tableName);
        // lastEntityUID must already exist, so getCollectionUID has to have run.
        lastEntityUID.set(id);
      }
      catch (Exception e) {
        // Rolls back only when a transaction is open, then rethrows so the outer handler sees the
        // failure.
        if (!conn.getAutoCommit()) {
          conn.rollback();
        }
        throw e;
      }
      finally {
        conn.close();
      }
    }
    catch (Exception e) {
      // Failures go to the context's handler and are not rethrown here.
      context.handleException(e);
    }
  }

  //---------------------------------------------------------------------------
  public long getCollectionUID(NoahContext context, JdbcEntityBase base) throws NoahException {
    // Long.MAX_VALUE marks the uid as not loaded, so the table setup below runs only until a uid
    // has been stored.
    if (this.collectionUID != Long.MAX_VALUE) {
      return collectionUID;
    }
    String schema = base.getBaseSchema();
    try {
      Connection conn = context.getConnection();
      try {
        JdbcEntityBaseMetadata metadata = base.getMetadata();
        // The table must exist before its collection uid and its last entity uid can be read.
        // Views are never created here.
        if (!spec.isView()) {
          // Temporary tables are created through the same call, with the spec's flag passed on.
          metadata.createCollectionTable(context, conn, this, spec.isTemporary());
        }
        String tableName = spec.getTableName();
        long id = metadata.getCollectionUID(context, conn, tableName);
        // This is initialised only once. Later counter refreshes go through resetLastEntityUID.
        if (lastEntityUID == null) {
          long last = metadata.getLastEntityUID(context, conn, schema, tableName);
          lastEntityUID = new AtomicLong(last);
        }
        // The uid is stored only after table creation and counter setup succeed. After a failure
        // it stays Long.MAX_VALUE, and the next call retries the whole setup.
        this.collectionUID = id;
        if (!conn.getAutoCommit()) {
          conn.commit();
        }
      }
      catch (Exception e) {
        if (!conn.getAutoCommit()) {
          conn.rollback();
        }
        throw e;
      }
      finally {
        conn.close();
      }
    }
    catch (Exception e) {
      context.handleException(e);
    }
    // If setup failed and handleException did not throw, this returns the Long.MAX_VALUE sentinel.
    return collectionUID;
  }

  //---------------------------------------------------------------------------
  public HashMap<String, EntityCollectionIndexSpec> getExistingTableIndexes() {
    return currentTableIndexes;
  }

  //---------------------------------------------------------------------------
  // Registers an index definition for this collection
  public void registerIndex(String[] fieldNames, boolean unique) {
    String tableName = spec.getTableName();
    // The name is built from the table and field names, e.g. table orders with fields a and b
    // gives idx_orders_a_b.
    String indexName = "idx_"+tableName;
    for (String fieldName : fieldNames) {
      indexName += "_"+fieldName;
    }
    if (indexes == null) {
      indexes = new LinkedHashMap<String, EntityCollectionIndexSpec>();
    }
    // Registering the same field list again replaces the earlier entry, including its unique flag.
    // Nothing is checked against the database here.
    indexes.put(indexName, new EntityCollectionIndexSpec(indexName, fieldNames, unique));
  }

  //---------------------------------------------------------------------------
  public void createEntityIndex(NoahContext context, Connection conn, JdbcEntityBase base, String[] fieldNames, boolean unique) throws NoahException {
    JdbcField jdbcField;
    String schema = base.getBaseSchema();
    String tableName = spec.getTableName();

    Statement stmt = null;
    try {
      // Uses the same naming scheme as registerIndex, so both produce the same name for the same
      // fields.
      String indexName = "idx_"+tableName;
      String[] mappedFieldNames;
      for (String fieldName : fieldNames) {
        indexName += "_"+fieldName;
      }

      // Existing index names are read from the database once per metadata instance and reused on
      // later calls.
      if (currentTableIndexes == null) {
        currentTableIndexes = ((JdbcEntityBaseSpec)base.getSpec()).getIndexNames(conn, schema, tableName);
      }
      //string is in hashmap as upperCase so make sure we verify it like this too
      if (currentTableIndexes.containsKey(indexName.toUpperCase())) {
        // An index whose name already exists is skipped, even if its columns or uniqueness differ.
        return;
      }

      StringBuffer sql = new StringBuffer();
      sql.append("create ");
      if (unique) {
        sql.append("unique ");
      }
      sql.append("index ").append(indexName);
      sql.append(" on ").append(schema).append(".").append(tableName);
      sql.append(" (");
      int fieldCount = fieldNames.length;
      for (int i = 0; i < fieldCount; i++) {
        if (i > 0) {
          sql.append(", ");
        }
        // A field can span several columns, and each is listed in its mapped order.
        jdbcField = getFieldByAccessor(context, base, fieldNames[i]);
        // Each named field is resolved by accessor name, so dotted reference paths are accepted
        // too.
        mappedFieldNames = jdbcField.getMappedFieldList();
        int mappedCount = jdbcField.getMappedFieldCount();
        for (int j = 0; j < mappedCount; j++) {
          sql.append(mappedFieldNames[j]);
          if (j < mappedCount - 1) {
            sql.append(", ");
          }
        }
      }
      sql.append(")");

      // Create index
      stmt = conn.createStatement();
      stmt.executeUpdate(sql.toString());
    }
    catch (Exception e) {
      // Failures are logged rather than thrown, so the caller continues as if the index were
      // created.
      context.logException(e);
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (Exception e) {
          // A failure while closing the statement is also only logged.
          context.logException(e);
        }
      }
    }
  }

  //---------------------------------------------------------------------------
  public EntityCollectionIndexSpec[] getIndexes(NoahContext context, Connection conn, JdbcEntityBase base) throws NoahException {
    // Returns only the definitions added through registerIndex, or an empty array when there are
    // none.
    if (indexes == null) {
      return new EntityCollectionIndexSpec[0];
    }
    EntityCollectionIndexSpec[] indexArray = new EntityCollectionIndexSpec[indexes.size()];
    // The array follows registration order.
    indexArray = indexes.values().toArray(indexArray);
    return indexArray;
  }

  //---------------------------------------------------------------------------
  public long getNextUID() {
    // The increment is atomic, so concurrent callers get distinct ids. getCollectionUID must have
    // run first to create the counter.
    return lastEntityUID.addAndGet(1);
  }

}
