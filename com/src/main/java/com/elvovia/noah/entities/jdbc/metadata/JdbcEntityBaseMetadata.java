package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;

public class JdbcEntityBaseMetadata {
    /**
     * The entity base this metadata belongs to.
     */
    JdbcEntityBase base;

    /**
     * The names of all the tables in this entity base.
     */
    HashSet<String> tables;

    /**
     * The column description of all the columns of all the tables in this entity base.
     */
    HashMap<String, HashMap<String,ColumnDescription>> tableColumns;

    JdbcTextSearchMetadata searchMetadata;

    protected static final String UIDS_TABLE_NAME = "jfx_uids";

    public JdbcEntityBaseMetadata(JdbcEntityBase base) {
        this.base = base;
        tables = new HashSet<String>();
        tableColumns = new HashMap<String,HashMap<String,ColumnDescription>>();
        // getBaseSchema reads base, so base must be assigned first. The search metadata receives
        // this same tables set instance.
        searchMetadata = new JdbcTextSearchMetadata(getBaseSchema(), tables);
    }

    public String getBaseSchema() {
        return base.getBaseSchema();
    }


    /**
     * Load all the table and related column information of the entity base.
     */
    protected void loadTables(NoahContext options, Connection conn, String schemaName) throws NoahException {
        ResultSet tableRS = null;
        ResultSet columnRS = null;

        try {
            tableRS = conn.getMetaData().getTables(null,null,null,null);
            while(tableRS.next()) {
                String tableSchem = tableRS.getString("TABLE_SCHEM");

                // A table whose driver reports no schema is taken as belonging to this schema. The
                // schema match ignores case.
                if(tableSchem==null || tableSchem.toLowerCase().equals(schemaName.toLowerCase())) {
                    String tableName = tableRS.getString("TABLE_NAME");
                    HashMap<String,ColumnDescription> columns = new HashMap<String,ColumnDescription>();

                    // Stored as lowercase schema.table, the same form that every contains() lookup
                    // builds.
                    tables.add((schemaName + "." + tableName).toLowerCase());

                    // The schema pattern "%" matches any schema, so columns are found by table
                    // name alone.
                    columnRS = conn.getMetaData().getColumns(null,"%", tableName,
                            "%");
                    readColumns(columnRS, columns);
                    columnRS.close();
                    // Keyed by the lowercase table name without the schema, unlike the tables set.
                    tableColumns.put(tableName.toLowerCase(), columns);
                }
            }
        }
        catch(Exception e) {
            // Failures go to handleException. Tables read before the failure stay recorded.
            options.handleException(e);
        }
        finally {
            try {
                if(columnRS!=null)
                    columnRS.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
            try {
                if(tableRS!=null)
                    tableRS.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
        }
    }

    /**
     * Adds a column description for every row of a getColumns result set.
     */
    private static void readColumns(ResultSet columnRS, HashMap<String,ColumnDescription> columns) throws SQLException {
        while(columnRS.next()) {
            ColumnDescription desc = new ColumnDescription();
            desc.columnName = columnRS.getString("COLUMN_NAME"); // Column name
            desc.columnType = columnRS.getString("TYPE_NAME");      // VARCHAR, TEXT, INT, etc
            // This column size does matter for char/varchar fields only
            desc.columnSize = columnRS.getInt("COLUMN_SIZE");
            // getInt returns 0 when the driver reports no size, which leaves hasSize
            // false.
            desc.hasSize = desc.columnSize>0;
            desc.decimalDigits = columnRS.getInt("DECIMAL_DIGITS"); // Decimal digits. For doubles etc
            desc.nullable = columnRS.getInt("NULLABLE"); // equals to 1 if nullable
            // Keys are lowercase so updateCollectionTable can match field columns
            // regardless of case.
            columns.put(desc.columnName.toLowerCase(), desc);
        }
    }

    private HashMap<String,ColumnDescription> loadColumns(NoahContext options, Connection conn, String tableName) throws NoahException {
        HashMap<String,ColumnDescription> columns = new HashMap<String,ColumnDescription>();
        ResultSet columnRS = null;
        try {
            columnRS = conn.getMetaData().getColumns(null,"%", tableName, "%");
            readColumns(columnRS, columns);
        }
        catch(Exception e) {
            options.handleException(e);
        }
        finally {
            try {
                if(columnRS!=null)
                    columnRS.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
        }
        return columns;
    }

    public void createUIDTable(NoahContext options, Connection conn) throws NoahException {
        String schemaName = getBaseSchema();
        String uidPermTableName = schemaName + "." + UIDS_TABLE_NAME;

        // This fast path relies on the lowercase names filled in by loadTables, so it must run
        // after it.
        if(tables.contains(uidPermTableName.toLowerCase()))
            return;

        Statement stmt = null;
        ResultSet res = null;
        try {
            // A second check against the live catalog, for a table created after loadTables ran.
            res = conn.getMetaData().getColumns(null,schemaName,
                    UIDS_TABLE_NAME, null);

            if(!res.next()) {
                stmt = conn.createStatement();

                String sql = "create table " + schemaName + "." + UIDS_TABLE_NAME +
                        "(collectionuid bigint not null," +  // Column
                        "tablename varchar(256) not null," + // Column
                        "primary key (collectionuid))";

                stmt.executeUpdate(sql);

                sql = "create index idx_jfx_uids_tablename on " + schemaName + "." + UIDS_TABLE_NAME + " (tablename)";
                stmt.executeUpdate(sql);
            }
            // Recorded even when the table already existed, so later calls take the fast path.
            tables.add((schemaName + "." + UIDS_TABLE_NAME).toLowerCase());
        }
        catch(Exception e) {
            options.handleException(e);
        }
        finally {
            try {
                if(res!=null)
                    res.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
            try {
                if(stmt!=null)
                    stmt.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
        }
    }


    public void initialize(NoahContext options, Connection conn) throws NoahException {
        // Order matters here. loadTables fills the cache that createUIDTable checks first, and
        // jfx_uids must exist before updateEntityBaseUID reads or inserts the ENTITYBASE row.
        loadTables(options, conn, getBaseSchema());  // so to be aware what tables exist in the database

        // First create the universal entity IDs table
        createUIDTable(options, conn);
        updateEntityBaseUID(options, conn);

        // Create search tables
        searchMetadata.createTextSearchTables(options, conn);
    }


    /**
     * Creates (if not existent) a table for this metadata object.
     * If the table is already known, its columns are updated instead.
     * The format of database table names is schema.dbTableName.
     *
     * @param options The context used for exception handling.
     * @param conn The database Connection
     * @param metadata The collection metadata describing the table.
     * @param create Whether to drop or not the table is it finds an
     * existing table with the same name.
     */
    public void createCollectionTable(NoahContext options, Connection conn, JdbcCollectionMetadata metadata, boolean create) throws NoahException {
        Statement stmt = null;
        String schemaName = this.getBaseSchema();
        String dbTableName;
        String sql;
        ResultSet res = null;
        boolean executed = false;

        dbTableName = metadata.getSpec().getTableName();

        /**
         * Check whether a table of similar name exists.
         */
        if(tables.contains((schemaName + "." + dbTableName).toLowerCase())) {
            // A table that loadTables already saw is altered in place; the create flag is not
            // consulted on this path.
            updateCollectionTable(options, conn, metadata);
            // in order to actually execute the first commands
            try {
                // Commits the statements that updateCollectionTable ran.
                conn.commit();
            }
            catch(Exception e) {
                options.handleException(e);
            }

            return;
        }

        sql = metadata.getCreateDDL((JdbcEntityBaseSpec)base.getSpec(), schemaName);

        try {
            res = conn.getMetaData().getColumns(null,schemaName,
                    dbTableName, null);

            // The table is absent from the cache but present in the database. With create it is
            // dropped and rebuilt from the DDL. Without create it is kept as is, and its columns
            // are not compared.
            if(res.next()) {
                if (create) {
                    stmt = conn.createStatement();

                    stmt.executeUpdate("drop table " + schemaName + "." + dbTableName);
                }
                else {
                    // The database table of this class store exists, so move on...
                    executed = true;
                }
            }


            if(!executed) {
                if(stmt==null)
                    stmt = conn.createStatement();
                stmt.executeUpdate(sql);
            }

            // Recorded in both cases, so a later call for the same table goes to
            // updateCollectionTable.
            tables.add((schemaName + "." +dbTableName).toLowerCase());

            conn.commit();
        }
        catch(Exception e) {
            options.handleException(e);
        }
        finally {
            try {
                if(res!=null)
                    res.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
            try {
                if(stmt!=null)
                    stmt.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
        }
    }


    protected void updateCollectionTable(NoahContext options, Connection conn, JdbcCollectionMetadata metadata)
        throws NoahException {
        StringBuilder messg = new StringBuilder();
        String schemaName;
        String dbTableName;
        Statement stmt = null;
        HashSet<String> dropNames = new HashSet<String>();
        HashMap<String,JdbcField> addFields = new HashMap<String,JdbcField>();
        JdbcField[] fields;
        HashMap<JdbcField, HashSet<ColumnDescription>> fieldMaps = new HashMap<JdbcField,HashSet<ColumnDescription>>();

        schemaName = this.getBaseSchema();
        dbTableName = metadata.getSpec().getTableName();

        fields = metadata.getFields();

        messg.append("\n---------------------------------------------------------------\n");
        messg.append("Collection: " + metadata.getSpec().getName()).append("\n");

        /**
         * First we'll retrieve the field that the implementing class
         * has requested and the database table structure.
         */
        for(int i=0;i<fields.length;i++) {
            // One field may map to several columns.
            HashSet<ColumnDescription> fieldMap = fields[i].getColumnDescriptions((JdbcEntityBaseSpec)base.getSpec());
            fieldMaps.put(fields[i], fieldMap);
            messg.append("RequestedField: " + fields[i].getName()).append("\n");
        }

        // also get the columns from jvm table
        HashMap<String, ColumnDescription> jvmTableMap = tableColumns.get(dbTableName.toLowerCase());
        if(jvmTableMap==null) {
            jvmTableMap = loadColumns(options, conn, dbTableName);
            tableColumns.put(dbTableName.toLowerCase(), jvmTableMap);
        }

        /**
         * First we'll parse the fields and see which ones exist as columns
         * in the database table. If a column differs in the data type
         * we'll drop the column (we'll need to drop it will be very complex to
         * actually update it in the majority of existing databases)
         */
        for(JdbcField fld: fieldMaps.keySet()) {
            HashSet<ColumnDescription> descs = fieldMaps.get(fld);
            for(ColumnDescription desc: descs) {
                String colName = desc.getColumnName();

                // jvmTableMap holds the columns cached by loadTables or read from the database
                // above.
                if(jvmTableMap.containsKey(colName.toLowerCase())) {
                    /**
                     * We have a match, but is it a match? Check,
                     * if the types match.
                     */
                    messg.append(colName.toLowerCase()).append(" already exists.\n");
                    ColumnDescription dbCol = jvmTableMap.get(colName.toLowerCase());
                    // Types are compared by name, ignoring case. Integer types match on the "int"
                    // prefix alone: "int4" against "integer" keeps the column, but "bigint" does
                    // not start with "int", so "bigint" against "int4" drops the column and
                    // re-adds its field.
                    if(!dbCol.getColumnType().toLowerCase().equals(desc.getColumnType().toLowerCase())) {
                        messg.append(dbCol.getColumnName()).append(" already exists but differ in TYPE. ");
                        // integer types are treated as convertible to each other
                        if(dbCol.getColumnType().toLowerCase().startsWith("int") &&
                            desc.getColumnType().toLowerCase().startsWith("int")) {
                            messg.append(" Anyways, we'll keep it.\n");
                            dbCol.toBeDropped = false;
                        }
                        else {
                            messg.append(" Will be dropped and added.\n");
                            dbCol.toBeDropped = true;
                            // Keyed by the column name as the field gives it. A field that spans
                            // several columns can appear under several keys.
                            addFields.put(colName,fld);
                        }
                    }
                    else {
                        dbCol.toBeDropped = false;
                    }
                }
                else {
                    messg.append(colName.toLowerCase()).append(" DOES NOT exist. Will have to be added.\n");
                    addFields.put(colName,fld);
                }
            }
        }

        // toBeDropped is only set above for columns some field maps to. An unmatched column keeps
        // whatever value its cached description already holds. The flag lives on the descriptions
        // in tableColumns, so it carries over between calls. jfxclassuid is never dropped.
        for(String colName: jvmTableMap.keySet()) {
            ColumnDescription dbCol = jvmTableMap.get(colName);
            // Never drop jfxclassuid.
            if(!colName.equalsIgnoreCase("jfxclassuid") && dbCol.isToBeDropped()) {
                messg.append(dbCol.getColumnName()).append(" will be dropped.\n");
                dropNames.add(dbCol.getColumnName());
            }
        }

        // Drops run before adds, so a column dropped for a type change can be re-added under the
        // same name. Nothing is dropped when the spec reports no drop support.
        try {
            stmt = conn.createStatement();
            if(!dropNames.isEmpty() && ((JdbcEntityBaseSpec)base.getSpec()).supportsDropColumns()) {
                messg.append("\n=== FIELD DROPPING SECTION ========================\n");
                HashSet<String> dropDDLs = metadata.getDropDDL(conn, (JdbcEntityBaseSpec)base.getSpec(),
                        schemaName, dropNames);

                if(dropDDLs!=null) {
                    for(String ddl: dropDDLs) {
                        messg.append("DDL statement: " + ddl + "\n");
                        stmt.executeUpdate(ddl);
                    }
                }
                else {
                    messg.append("Cannot acquire Drop DDLs. They were NULL.\n");
                }
            }

            if(!addFields.isEmpty()) {
                messg.append("\n=== FIELD ADDING SECTION ========================\n");
                HashSet<String> createDDLs = metadata.getInsertDDL((JdbcEntityBaseSpec)base.getSpec(),
                        schemaName, addFields);

                if(createDDLs!=null) {
                    for(String ddl: createDDLs) {
                        messg.append("DDL statement: " + ddl + "\n");
                        stmt.executeUpdate(ddl);
                    }
                }
                else {
                    messg.append("Cannot acquire Create DDLs. They were NULL.\n");
                }
            }

            options.logInfo(messg.toString(), null);
        }
        catch(Exception e) {
            // DDL failures are only logged, not passed to handleException, so
            // createCollectionTable still goes on to commit. In that case the collected message is
            // never logged.
            options.logException(e);
        }
        finally {
            try {
                if(stmt!=null)
                    stmt.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
        }
    }


    /**
     * Retrieves the UID of the entity base itself from the jfx_uids table,
     * inserting a new entry if none exists.
     */
    protected void updateEntityBaseUID(NoahContext options, Connection conn) throws NoahException {
        Statement stmt = null;
        ResultSet res = null;
        String sql;
        String schemaName = getBaseSchema();
        long uid;

        try {
            stmt = conn.createStatement();
            sql = "select collectionuid from " + schemaName + "." + UIDS_TABLE_NAME +
                " where tablename = 'ENTITYBASE'";

            res =  stmt.executeQuery(sql);

            if(res.next()) {
                uid = res.getLong(1);
                base.setUID(uid);
            }
            else {
                // Long.MAX_VALUE makes the entity base generate its UID when no ENTITYBASE row
                // exists. The generated UID is stored, so later runs read back the same value.
                base.setUID(Long.MAX_VALUE);
                uid = base.getUID();
                sql = "insert into " + schemaName + "." + UIDS_TABLE_NAME +
                    " (collectionuid, tablename) values(" + uid + ", 'ENTITYBASE')";

                stmt.executeUpdate(sql);
            }
        }
        catch(Exception e) {
            options.handleException(e);
        }
        finally {
            try {
                if(res!=null)
                    res.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
            try {
                if(stmt!=null)
                    stmt.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
        }
    }

    /**
     * Retrieves the collection UID from the jfx_uids table.
     * If no entry is found we insert a new row and retrieve
     * a new UID.
     *
     * @param tableName The table name whose UID is looked up.
     * @return the collection UID. In case of failure it will
     * return Long.MAX_VALUE.
     */
    protected long getCollectionUID(NoahContext options, Connection conn, String tableName) throws NoahException {
        Statement stmt = null;
        ResultSet res = null;
        String sql;
        String schemaName = getBaseSchema();
        // Stays Long.MAX_VALUE if a query fails and handleException returns.
        long uid = Long.MAX_VALUE;

        try {
            stmt = conn.createStatement();
            sql = "select collectionuid from " + schemaName + "." + UIDS_TABLE_NAME +
                " where tablename = '" + tableName + "'";

            res =  stmt.executeQuery(sql);

            if(res.next()) {
                uid = res.getLong(1);
            }
            else {
                // No row exists for this table yet, so one is inserted. The first result set is
                // closed before the same statement runs the max query.
                res.close();

                // Next uid after the current maximum.
                sql = "select max(collectionuid) from " + schemaName + "." + UIDS_TABLE_NAME;
                res = stmt.executeQuery(sql);

                // An empty table makes max() return a single NULL row. getLong reads that NULL as
                // 0, so only wasNull tells the two apart, and the first UID becomes 1. Otherwise
                // the new UID is one past the maximum: a maximum of 7 gives 8.
                uid = 1;
                if(res.next()) {
                    uid = res.getLong(1);
                    if(res.wasNull())
                        uid = 1;
                    else
                        uid++;
                }

                sql = "insert into " + schemaName + "." + UIDS_TABLE_NAME +
                    " (collectionuid, tablename) values(" + uid + ", '" + tableName + "')";

                stmt.executeUpdate(sql);
            }
        }
        catch(Exception e) {
            options.handleException(e);
        }
        finally {
            try {
                if(res!=null)
                    res.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
            try {
                if(stmt!=null)
                    stmt.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
        }
        return uid;
    }


    /**
     * Call this method in order to find the last UID (Long) issued
     * to entities in this collection.
     * IMPORTANT: Care of uid order (sequential etc) should be taken.
     *
     * @param schema The schema of the table.
     * @param tableName The collection (table name) whose last UID
     * one wants to retrieve.
     * @return the UID of the last created entity of the table specified,
     * 0 if the table is empty, OR Long.MAX_VALUE in case of failure.
     */
    public long getLastEntityUID(NoahContext options, Connection conn, String schema, String tableName) throws NoahException {
        // Remains Long.MAX_VALUE only when the query fails and handleException returns.
        long res = Long.MAX_VALUE;
        Statement statement = null;
        ResultSet results = null;

        try {
            statement = conn.createStatement();
            results = statement.executeQuery("select max(jfxuid) from " + schema + "." + tableName);
            // An aggregate query always yields one row. On an empty table max() is NULL, and
            // getLong reads it as 0.
            results.next();
            res = results.getLong(1);
        }
        catch(Exception e) {
            options.handleException(e);
        }
        finally {
            try {
                if(results!=null)
                    results.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
            try {
                if(statement!=null)
                    statement.close();
            }
            catch(Exception e) {
                options.logException(e);
            }
        }

        return res;
    }

    public JdbcTextSearchMetadata getSearchMetadata() {
        return searchMetadata;
    }
}
