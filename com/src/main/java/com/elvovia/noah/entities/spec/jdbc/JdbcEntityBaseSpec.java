/*
 * Holds the settings shared by JDBC-backed entity bases: data folder, name, schema, and a
 * DataSource that the subclass builds through createConnectionPool when initialize is called. The
 * other public methods return SQL dialect defaults, such as type names and alter-table options,
 * which subclasses may override. Index metadata is read from the database on the first
 * getIndexNames call and kept in tableIndexes, keyed by upper-cased table and index names.
 */
package com.elvovia.noah.entities.spec.jdbc;

import com.elvovia.noah.Noah;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.spec.EntityBaseSpec;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.DataSource;

/**
 * This is an implementation of the entity Object model that uses a database to
 * store entities
 *
 */
public abstract class JdbcEntityBaseSpec implements EntityBaseSpec {

  /**
   * Serialize ID
   */
  private static final long serialVersionUID = 2578750126569109566L;
  protected File dataFolder;
  String name;

  protected String url;

  /**
   * Transient, so a deserialized spec has no data source until initialize runs again.
   */
  transient DataSource dataSource;

  /**
   * Index specs per table of the schema, cached so the database metadata is
   * only queried once
   */
  protected HashMap<String, HashMap<String, EntityCollectionIndexSpec>> tableIndexes;

  boolean hasNativeTextSearch;

  String schema;

  public JdbcEntityBaseSpec(File folder, String name, String schema) {
    this.dataFolder = folder;
    this.name = name;
    this.schema = schema;
  }

  /**
   * The name argument goes to createConnectionPool and does not change the spec's own name field.
   */
  protected void initialize(String username, String password, int port, String server, String name) {
    this.dataSource = createConnectionPool(username, password, port, server, name);
  }

  protected abstract DataSource createConnectionPool(String username, String password, int port,
          String server, String name);

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public int getProvider() {
    return Noah.JDBC_PROVIDER;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public String getBinaryType() {
    return "blob";
  }

  public String getDateType() {
    return "date";
  }

  public String getTimeType() {
    return "time";
  }

  public boolean separateDateTimeFields() {
    return true;
  }

  public String getTextColumnType(int length) {
    return "varchar";
  }

  public boolean usesTextColumnSize(int length) {
    return true;
  }

  public HashMap<String, EntityCollectionIndexSpec> getIndexNames(Connection connection, String schema,
          String tableName) throws SQLException {
    // The cache is filled on the first call only, with that call's schema; later calls with
    // another schema still read the same cache.
    if (tableIndexes == null) {
      loadIndexNames(connection, schema);
    }
    HashMap<String, EntityCollectionIndexSpec> map = tableIndexes.get(tableName.toUpperCase());
    // A table with no recorded indexes gets a fresh empty map that is not stored in the cache.
    if (map == null) {
      map = new HashMap<String, EntityCollectionIndexSpec>();
    }
    return map;
  }

  protected void loadIndexNames(Connection connection, String schema) throws SQLException {

    tableIndexes = new HashMap<String, HashMap<String, EntityCollectionIndexSpec>>();

    DatabaseMetaData metaData = connection.getMetaData();

    // Load all index names
    String schemaU = schema.toUpperCase();
    // Index info is asked table by table (a null table gives no rows or an error), for unique and
    // non-unique indexes alike; approximate=true lets the driver return cached statistics.
    ResultSet tables = metaData.getTables(null, null, null, null);
    try {
    while (tables.next()) {
      String tableSchem = tables.getString("TABLE_SCHEM");
      // Tables outside the requested schema are skipped, compared case-insensitively, and so are
      // tables with no schema.
      if (tableSchem == null || !tableSchem.toUpperCase().equals(schemaU)) {
        continue;
      }
      ResultSet rs = metaData.getIndexInfo(null, tableSchem, tables.getString("TABLE_NAME"), false, true);
      try {
      while (rs.next()) {
        String tableSchema = rs.getString("TABLE_SCHEM");
        if (!tableSchema.toUpperCase().equals(schemaU)) {
          continue;
        }
        String tableName = rs.getString("TABLE_NAME");
        HashMap<String, EntityCollectionIndexSpec> indexes = tableIndexes.get(tableName.toUpperCase());
        // The table's map is created before the null check below, so a table whose rows lack index
        // or column names still gets an empty entry.
        if (indexes == null) {
          indexes = new HashMap<String, EntityCollectionIndexSpec>();
          tableIndexes.put(tableName.toUpperCase(), indexes);
        }
        String indexName = rs.getString("INDEX_NAME");
        String columnName = rs.getString("COLUMN_NAME");
        // Rows without an index or column name, such as a table-statistic row a driver may report,
        // carry no column to record.
        if (indexName == null || columnName == null) {
          continue;
        }
        boolean unique = !rs.getBoolean("NON_UNIQUE");
        EntityCollectionIndexSpec index = indexes.get(indexName.toUpperCase());
        if (index == null) {
          index = new EntityCollectionIndexSpec(indexName.toUpperCase(), (String[]) null, unique);
          indexes.put(indexName.toUpperCase(), index);
        }
        // A multi-column index yields one row per column, so each row appends its column to the
        // same spec.
        index.addColumn(columnName.toUpperCase());
      }
      } finally {
      rs.close();
      }
    }
    } finally {
    tables.close();
    }
  }

  public void shutDown() throws SQLException {
    // Only a JdbcConnectionPool is closed here; other data sources are left as they are.
    if (dataSource instanceof JdbcConnectionPool) {
      ((JdbcConnectionPool) dataSource).closeConnections();
    }
  }

  public boolean supportsDropColumns() {
    return true;
  }

  public boolean usesParenthesisOnAlterTable() {
    return false;
  }

  public boolean createSchema() {
    return false;
  }

  public boolean hasNativeTextSearch() {
    return false;
  }

  public String getTextSearchExpression(String field, String search) {
    return "";
  }

  public String getSchema() {
    return schema;
  }

}
