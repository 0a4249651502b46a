/*
 * Loads full entities for a given list of UIDs with one plain SQL select against the collection's
 * table, and returns them in the order of that list. The constructor records the UIDs and the
 * schema, open() builds and runs the query, getEntities() turns the rows into entities, and
 * close() releases the statement and result set. Calls must come in that order, and getEntities()
 * closes nothing itself, so the caller still has to call close().
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.JdbcCollectionMetadata;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

public class ResultSetEntitiesReader
{
    NoahContext ctx;
    JdbcEntityCollection collection;
    /**
     * Requested UIDs; their order decides the order of the array getEntities returns.
     */
    long[] uids;
    Statement st;
    ResultSet rs;
    String schema;

    public ResultSetEntitiesReader(NoahContext ctx, JdbcEntityCollection collection, long[] uids)
            throws NoahException
    {
        this.ctx = ctx;
        this.collection = collection;
        this.uids = uids;
        this.st = null;
        this.rs = null;
        JdbcEntityBase entityBase = (JdbcEntityBase)collection.getEntityBase(ctx);
        // Schema resolved once here and used in open() to qualify the table name.
        this.schema = entityBase.getBaseSchema();
    }

    public void open() throws NoahException
    {
        try
        {
            JdbcCollectionMetadata metaData = this.collection.getMetadata();

            Connection conn = this.ctx.getConnection();

            JdbcField[] fields = metaData.getFields();
            int fieldCount = fields.length;

            StringBuffer sqlBuffer = new StringBuffer();

            sqlBuffer.append("select ");
            sqlBuffer.append("jfxclassuid, ");

            // Writes each field's mapped columns, separated by commas, after jfxclassuid; for
            // example, a first field mapped to columns a and b gives "jfxclassuid, a, b".
            for (int i = 0; i < fieldCount; i++)
            {
                if (i > 0)
                    sqlBuffer.append(", ");

                String[] mappedNames = fields[i].getMappedFieldList();
                int mappedCount = fields[i].getMappedFieldCount();

                for (int j = 0; j < mappedCount; j++)
                {
                    sqlBuffer.append(mappedNames[j]);

                    if (j < mappedCount - 1)
                        sqlBuffer.append(", ");
                }
            }

            sqlBuffer.append(" from ").append(this.schema).append(".").append(metaData.getSpec().getTableName());

            // UIDs go into the text as numbers rather than as bound parameters: a single UID uses
            // "=", and more than one uses an in list, so {7, 9} gives "where jfxuid in (7, 9)".
            int sz = this.uids.length;

            if (sz > 1)
            {
                sqlBuffer.append(" where jfxuid in (");
                for (int i = 0; i < sz; i++) {
                    if (i > 0)
                        sqlBuffer.append(", ");
                    sqlBuffer.append(this.uids[i]);
                }
                sqlBuffer.append(")");
            }
            else
            {
                sqlBuffer.append(" where jfxuid = ");
                sqlBuffer.append(this.uids[0]);
            }

            this.st = conn.createStatement();
            // The fetch size hint is set to the number of requested rows.
            this.st.setFetchSize(this.uids.length);

            this.rs = this.st.executeQuery(sqlBuffer.toString());
        }
        catch (Exception exc)
        {
            this.ctx.handleException(exc);
        }
    }

    public void close() throws NoahException
    {
        // The result set is closed before its statement, and a failure on either is only logged,
        // so the second close still runs.
        if (this.rs != null) {
            try {
                this.rs.close();
            } catch (Exception exc) {
                this.ctx.logException(exc);
            }
        }
        if (this.st != null)
            try {
                this.st.close();
            } catch (Exception exc) {
                this.ctx.logException(exc);
            }
    }

    public Entity[] getEntities()
            throws NoahException
    {
        HashMap map = new HashMap();
        try
        {
            JdbcCollectionMetadata metaData = (this.collection.getMetadata());
            JdbcField[] fields = metaData.getFields();

            // Rows arrive in database order, so entities are first keyed by UID and then placed by
            // position.
            while (this.rs.next())
            {
                Entity entity = this.collection.createEntity(this.ctx, this.rs, fields);
                map.put(new Long(entity.getUID()), entity);
            }
        }
        catch (Exception exc)
        {
            this.ctx.handleException(exc);
        }

        int sz = this.uids.length;

        Entity[] entities = new Entity[sz];

        for (int i = 0; i < sz; i++)
        {
            // A UID with no matching row leaves null at its position, and a UID listed twice gets
            // the same entity object in both positions.
            entities[i] = ((Entity)map.get(new Long(this.uids[i])));
        }

        return entities;
    }

    public long[] getUIDs()
    {
        return this.uids;
    }
}
