/*
 * Runs a find query that selects only entity UIDs, can also count the matching rows, and turns a
 * page of those UIDs into an entity find set, a values set or a plain array. The constructor
 * stores the query inputs. open() builds the SQL from the where clause or the bare table, adds the
 * order by list, binds parameters and runs the queries. After that, one reading method is called;
 * each one reads from the open result set and closes it in its finally block. Paging uses 1-based
 * row positions on a scrollable cursor.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.JdbcCollectionMetadata;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;
import com.elvovia.noah.entities.opera.find.UIDVector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class ResultSetUIDReader
{
    NoahContext ctx;
    JdbcEntityCollection collection;
    WhereClause where;
    EntityCollectionSorting sorting;
    /**
     * cacheSize is the fetch size of the main statement and is passed on to the find sets;
     * totalRecords holds the count query result, or -1 when calculateSize is false.
     */
    int cacheSize,
    totalRecords;
    PreparedStatement ps;
    ResultSet rs;
    String schema;
    boolean calculateSize;

    public ResultSetUIDReader(NoahContext ctx, JdbcEntityCollection collection, WhereClause where, EntityCollectionSorting sorting, int cacheSize, boolean calculateSize)
            throws NoahException
    {
        this.ctx = ctx;
        this.collection = collection;
        this.where = where;
        this.sorting = sorting;
        this.cacheSize = cacheSize;
        this.ps = null;
        this.rs = null;
        JdbcEntityBase entityBase = (JdbcEntityBase)collection.getEntityBase(ctx);
        this.schema = entityBase.getBaseSchema();
        this.calculateSize = calculateSize;
    }

    public void open()
            throws NoahException
    {
        try
        {
            // generateSQL fills this map; the order by step reads it and swaps a field's mapped
            // name for the value stored under it.
            HashMap map = new HashMap();

            JdbcCollectionMetadata metaData = this.collection.getMetadata();

            Connection conn = this.ctx.getConnection();

            StringBuffer sqlBuffer = new StringBuffer();

            // There are three query shapes. With a where clause, it generates the SQL with true.
            // With neither a where clause nor sorting, it selects jfxuid from the schema-qualified
            // table. With sorting only, an empty WhereClause generates the rest after "select
            // j0.jfxuid".
            if (this.where != null)
            {
                sqlBuffer.append("select ");
                sqlBuffer.append(this.where.generateSQL(this.ctx, true, this.collection, this.sorting, map));
            }
            else if (this.sorting == null)
            {
                sqlBuffer.append("select jfxuid from ");
                sqlBuffer.append(this.schema).append(".").append(metaData.getSpec().getTableName());
            }
            else
            {
                WhereClause newWhere = new WhereClause();
                sqlBuffer.append("select j0.jfxuid ");
                sqlBuffer.append(newWhere.generateSQL(this.ctx, false, this.collection, this.sorting, map));
            }
            PreparedStatement auxPs = null;

            if (this.calculateSize)
            {
                // count query built from the same select, before ordering is appended
                String auxStr = sqlBuffer.toString();

                // The UID column is swapped for count(*), so "select jfxuid from S.T" becomes
                // "select count(*) from S.T"; when the text contains j0, the qualified j0.jfxuid
                // is the one replaced.
                if (auxStr.contains("j0")) {
                    auxStr = auxStr.replace("j0.jfxuid", "count(*)");
                }
                else
                    auxStr = auxStr.replace("jfxuid", "count(*)");
                auxPs = conn.prepareStatement(auxStr);
            }

            if (this.sorting != null)
            {
                OrderByField[] ofields = this.sorting.getOrderByFields();

                int sz = ofields.length;

                if (sz > 0)
                {
                    boolean first = true;

                    // Aggregate fields are skipped. The first flag makes " order by " appear once
                    // even if leading fields were skipped, and leaves it out when every field is
                    // aggregate.
                    for (int i = 0; i < sz; i++)
                    {
                        String fieldName = ofields[i].getFieldName();

                        if (EntityFields.isAggregateFieldName(fieldName))
                            continue;
                        sqlBuffer.append(first ? " order by " : ", ");
                        first = false;

                        JdbcField joinField = this.collection.getMetadata().getFieldByAccessor(this.ctx, (JdbcEntityBase)this.collection.getEntityBase(this.ctx), fieldName);

                        String mappedName = joinField.getMappedName();

                        // Uses the substitute name that generateSQL recorded for this column,
                        // otherwise the column's mapped name.
                        if (map.containsKey(mappedName))
                            mappedName = (String)map.get(mappedName);
                        sqlBuffer.append(mappedName);
                        sqlBuffer.append(ofields[i].isAscending() ? " asc" : " desc");
                    }

                }

            }

            // scroll insensitive, read only
            this.ps = conn.prepareStatement(sqlBuffer.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // The page readers call relative() to reach the first requested row, and that is why
            // the statement is scrollable.
            this.ps.setFetchSize(this.cacheSize);

            if (this.where != null)
            {
                // Both statements bind from parameter index 1 because the count query copies the
                // same select text, with the same placeholders in the same order; the order by
                // list adds none.
                this.where.setClauseValues(this.ctx, this.collection, this.ps, 1);
                if (this.calculateSize)
                {
                    this.where.setClauseValues(this.ctx, this.collection, auxPs, 1);
                }

            }

            if (this.calculateSize)
            {
                ResultSet auxRs = auxPs.executeQuery();
                // The total is read from the first column of the count query's first row.
                auxRs.next();

                this.totalRecords = auxRs.getInt(1);

                auxRs.close();
                auxPs.close();
            }
            else
            {
                this.totalRecords = -1;
            }
            this.rs = this.ps.executeQuery();
        }
        catch (Exception exc)
        {
            this.ctx.handleException(exc);
        }
    }

    /**
     * It is private and called only from the reading methods' finally blocks, so each reader
     * serves a single read.
     */
    private void close() throws NoahException
    {
        if (this.rs != null) {
            try {
                this.rs.close();
            } catch (Exception exc) {
                this.ctx.logException(exc);
            }
        }
        if (this.ps != null)
            try {
                this.ps.close();
            } catch (Exception exc) {
                this.ctx.logException(exc);
            }
    }

    public EntityFindSet getEntitiesSet(int firstResult, int maxResults)
            throws NoahException
    {
        // When maxResults is zero or less, there is no row limit and 100 is passed in its place.
        UIDVector uidVector = new UIDVector(maxResults > 0 ? maxResults : 100, 1000);

        int cnt = 0;

        try
        {
            // next() moves to row 1, then relative(firstResult - 1) moves to row firstResult, so
            // firstResult 5 lands on row 5 after relative(4). If that row does not exist, or there
            // are no rows, no UID is added.
            if (this.rs.next())
            {
                boolean notAtLast = !this.rs.relative(firstResult - 1);

                while (!notAtLast)
                {
                    uidVector.add(uidVector.size(), this.rs.getLong(1));

                    cnt++;

                    // Stops once maxResults UIDs are collected; otherwise the loop runs until
                    // next() reports the end.
                    if ((maxResults > 0) && (cnt >= maxResults))
                        break;
                    notAtLast = !this.rs.next();
                }

            }

        }
        catch (Exception exc)
        {
            this.ctx.handleException(exc);
        }
        finally
        {
            close();
        }

        // totalRecords is -1 here when no count was requested.
        return new JdbcEntityFindSet(this.ctx, this.collection, uidVector, firstResult, maxResults, this.cacheSize, this.totalRecords);
    }

    public ValuesFindSet getGroupedValuesSet(String[] fieldNames, String[] groupByFieldNames)
            throws NoahException
    {
        // Reads every UID with no paging; the field names, group by names and sorting are all
        // passed on to JdbcGroupedValuesFindSet.
        UIDVector uidVector = new UIDVector(1000);

        try
        {
            while (this.rs.next())
            {
                uidVector.add(uidVector.size(), this.rs.getLong(1));
            }

        }
        catch (Exception exc)
        {
            this.ctx.handleException(exc);
        }
        finally
        {
            close();
        }

        return new JdbcGroupedValuesFindSet(this.ctx, this.collection, uidVector, fieldNames, groupByFieldNames, this.sorting);
    }

    public ValuesFindSet getValuesSet(String[] fieldNames, int firstResult, int maxResults)
            throws NoahException
    {
        // Uses the same paging as getEntitiesSet; the resulting set also gets the value field
        // names, with its last argument true.
        UIDVector uidVector = new UIDVector(maxResults > 0 ? maxResults : 100, 1000);

        int cnt = 0;

        try
        {
            if (this.rs.next())
            {
                boolean notAtLast = !this.rs.relative(firstResult - 1);

                while (!notAtLast)
                {
                    uidVector.add(uidVector.size(), this.rs.getLong(1));

                    cnt++;

                    if ((maxResults > 0) && (cnt >= maxResults))
                        break;
                    notAtLast = !this.rs.next();
                }

            }

        }
        catch (Exception exc)
        {
            this.ctx.handleException(exc);
        }
        finally
        {
            close();
        }

        return new JdbcValuesFindSet(this.ctx, this.collection, uidVector, firstResult, maxResults, this.cacheSize, this.totalRecords, fieldNames, true);
    }

    /**
     * Uses the same paging as getEntitiesSet, but returns the UIDs as a bare array without a find
     * set or a count.
     */
    public long[] getUIDs(int firstResult, int maxResults)
            throws NoahException
    {
        UIDVector uidVector = new UIDVector(maxResults > 0 ? maxResults : 100, 1000);

        int cnt = 0;

        try
        {
            if (this.rs.next())
            {
                boolean notAtLast = !this.rs.relative(firstResult - 1);

                while (!notAtLast)
                {
                    uidVector.add(uidVector.size(), this.rs.getLong(1));

                    cnt++;

                    if ((maxResults > 0) && (cnt >= maxResults))
                        break;
                    notAtLast = !this.rs.next();
                }

            }

        }
        catch (Exception exc)
        {
            this.ctx.handleException(exc);
        }
        finally
        {
            close();
        }

        return uidVector.toArray();
    }
}
