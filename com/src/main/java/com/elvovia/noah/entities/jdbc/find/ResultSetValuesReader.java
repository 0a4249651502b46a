/*
 * Reads the values of the named fields for a set of entity uids in one SQL query and returns them
 * as a ValuesTable. open builds the query with SQLgenerator and runs it, getValues walks the
 * result set through getResultSetValues, and close releases the result set and statement, so the
 * calls go open, getValues, close. Without grouping, rows come back in the order of the uids
 * array; with group-by fields, each result row becomes one row numbered from 1.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.find.ValuesTable;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.JdbcCollectionMetadata;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class ResultSetValuesReader {

	NoahContext ctx;
	
	JdbcEntityCollection collection;
	
	String[] fieldNames;
	
	EntityCollectionSorting sorting;
	
	/**
	 * Uids whose rows are read; when not grouping, their order sets the row order of the result.
	 */
	long[] uids;
	
	Statement st;
	
	ResultSet rs;

	// ---- Public Methods

	public ResultSetValuesReader(NoahContext ctx, JdbcEntityCollection collection, String[] fieldNames, EntityCollectionSorting sorting, long[] uids){
		this.ctx = ctx;
		this.collection = collection;
		this.fieldNames = fieldNames;
		this.sorting = sorting;
		this.uids = uids;
		st = null;
		rs = null;
	}
	
	public void open() throws NoahException {
		
		try {
		
			Connection jdbcConnection = ctx.getConnection();
			
			StringBuffer query = new StringBuffer();
			SQLgenerator gen = new SQLgenerator(ctx, collection, fieldNames, null, sorting, true, null);
			query.append("select ").append(gen.generateSelectClause());
			// For example, uids {5, 7} give " where j0.jfxuid in (5, 7)"; the uids are written
			// into the SQL as literals, not bound as parameters.
			int k = uids.length;
			// An empty uids array gives "where 1 = 2", which matches no row; "in ()" is invalid SQL.
			query.append(k == 0 ? " where 1 = 2" : " where j0.jfxuid in (");
			for (int i = 0; i < k; i++){
				if (i > 0)
					query.append(", ");
				query.append(uids[i]);
			}
			if (k > 0)
				query.append(")");
			// An order by clause is built only when grouping; otherwise getValues restores row
			// order from uids.
			if (sorting != null && sorting.hasGroupByFields()){
				query.append(" group by ").append(gen.getGroupByClause());
				StringBuffer orderBy = new StringBuffer();
				OrderByField[] orderByFields = sorting.getOrderByFields();
				int nf = fieldNames.length;
				JdbcCollectionMetadata meta = collection.getMetadata();
				for (OrderByField obf : orderByFields){
					if (obf.isSorting()){
						// Counting restarts at 2 for each sorting field. Example: fieldNames {a,
						// b, c}, where a maps one column, b is computed and c maps two, put a at 2
						// and c at 3.
						int colPos = 2;
						for (int i = 0; i < nf; i++){
							JdbcField field = meta.getFieldByAccessor(ctx, (JdbcEntityBase)collection.getEntityBase(ctx), fieldNames[i]);
							boolean hasColumn = field != null && !field.isComputedField();
							if (hasColumn && fieldNames[i].equals(obf.getFieldName())){
								// Ordering uses select-list positions. Column 1 is the uid (or 0
								// when grouping); each mapped field then takes its mapped column
								// count and computed fields take none, so the first column of
								// fieldNames[i] is found by counting the columns before it.
								orderBy.append(colPos);
								if (!obf.isAscending())
									orderBy.append(" desc");
								orderBy.append(", ");
							}
							if (hasColumn)
								colPos += field.getMappedFieldCount();
						}
					}
				}
				if (orderBy.length() > 0){
					String sorting = orderBy.toString();
					// Drops the separator after the last position, so "2, 3 desc, " becomes "2, 3
					// desc".
					if (sorting.endsWith(", "))
						sorting = sorting.substring(0, sorting.length() - 2);
					query.append(" order by ").append(sorting);
				}
			}

			st = jdbcConnection.createStatement();
			// The fetch size hints at how many rows to fetch per round trip; an empty uid set
			// gives 0, which under JDBC leaves the choice to the driver.
			st.setFetchSize(uids.length);
			rs = st.executeQuery(query.toString());
			
		}
		catch (Exception err){
			ctx.handleException(err);
		}
	}
	
	public void close() throws NoahException {

		// Each close is tried on its own and a failure is only logged, so a failing result set
		// close still lets the statement close.
		if (rs != null){
			try {
				rs.close();
			}
			catch (Exception err){
				ctx.logException(err);
			}
		}
		if (st != null){
			try {
				st.close();
			}
			catch (Exception err){
				ctx.logException(err);
			}
		}
	}

	public ValuesTable getValues() throws NoahException {
		
		ValuesTable vt = null;
		
		JdbcCollectionMetadata meta = collection.getMetadata();

		try {

			Object[][] values = null;
			
			if (sorting != null && sorting.hasGroupByFields()){
				// Grouped rows no longer match single uids, so they are kept in result order and
				// not matched against uids.
				ArrayList list = new ArrayList(Math.max(10, uids.length / 10));
				// Grouped rows get uids 1, 2, 3 and so on in slot 0, in place of the 0 selected in
				// column 1.
				long uid = 1L;
				while (rs.next()){
					Object[] vec = getResultSetValues(ctx, rs, fieldNames, meta);
					vec[0] = new Long(uid++);
					list.add(vec);
				}
				values = (Object[][])list.toArray(new Object[list.size()][]);
			}
			else {
				HashMap valuesMap = new HashMap();
				while (rs.next()){
					Object[] vec = getResultSetValues(ctx, rs, fieldNames, meta);
					// Rows are keyed by uid so that they can be put back in the caller's order.
					valuesMap.put((Long)vec[0], vec);
				}
				int i, k = uids.length;
				values = new Object[k][];
				for (i = 0; i < k; i++){
					// A uid with no row gives a null entry, and a uid listed twice gets the same
					// array in both places.
					values[i] = (Object[])valuesMap.get(new Long(uids[i]));
				}
			}
			
			vt = new ValuesTable(ctx, fieldNames, collection.getEntityClass(), values, false);
			
		}
		catch (Exception err){
			ctx.handleException(err);
		}
		return vt;
	}

	// ---- Protected Methods

	protected Object[] getResultSetValues(NoahContext ctx, ResultSet rs, String[] fieldNames, JdbcCollectionMetadata meta) throws NoahException {

		// Slot 0 holds the uid and slots 1 to n the values of fieldNames, so vec is one longer
		// than fieldNames.
		int i, n = fieldNames.length;
		Object[] vec = new Object[n + 1];
		
		try {
			Entity entity = null;
			vec[0] = new Long(rs.getLong(1));
			int colPos = 2; // select list is preceded by jfxuid
			for (i = 1; i <= n; i++){
				String fieldName = fieldNames[i - 1];
				JdbcField field = meta.getFieldByAccessor(ctx, (JdbcEntityBase)collection.getEntityBase(ctx), fieldName);
				// These fields have no select-list column, so colPos is not advanced for them.
				if (field == null || field.isComputedField()){
					// retrieve the value from an entity instance
					try {
						// The entity is loaded at most once per row and reused for later computed
						// fields; when grouping, column 1 holds 0, so the lookup uses uid 0.
						if (entity == null)
							entity = collection.getEntity(ctx, ((Long)vec[0]).longValue());
						vec[i] = entity.getFieldValue(ctx, fieldName);
					}
					catch(Exception err){
						// A failure to load the entity or read its value leaves null for that
						// field and does not fail the row.
						vec[i] = null;
					}
				}
				else {
					vec[i] = field.getSQLValue(ctx, collection, rs, colPos, true);
					// A field with several columns takes consecutive positions, so a two-column
					// field at 3 moves the next field to 5.
					colPos += field.getMappedFieldCount();
				}
			}
		}
		catch(Exception err){
			ctx.handleException(err);
		}

		return vec;
	}

}
