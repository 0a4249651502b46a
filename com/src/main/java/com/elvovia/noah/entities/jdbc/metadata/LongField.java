/*
 * Maps a Long entity field to a single bigint column, producing its DDL and column description and
 * moving values between JDBC rows and Long objects.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.FieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

/**
 * JDBC driver stores Long in the table column of type bigint
 *
 */
public class LongField extends JdbcField {

	public LongField(EntityClassFieldRef fieldRef, FieldMapping mapping) {
		super(fieldRef, mapping);
	}

	@Override
	public String generateDDL(JdbcEntityBaseSpec storeSpec, String columnName) {
		StringBuffer ret = new StringBuffer();
		// Example: column "amount" gives "amount bigint".
		ret.append(columnName).append(" ").append("bigint");
		return ret.toString();
	}

	@Override
	public String generateDDL(JdbcEntityBaseSpec storeSpec) {
		return generateDDL(storeSpec, getMappedName());
	}

	/**
	 * getLong returns 0 for a SQL NULL, so wasNull tells the two apart. A NULL yields null when
	 * notNullEnforced is true and 0 otherwise.
	 */
	@Override
	public Object getSQLValue(NoahContext context, EntityCollection collection, ResultSet rs, int columnIdx, boolean notNullEnforced) throws NoahException {
		Long ret = null;
		try {
			long res = rs.getLong(columnIdx);
			if (!rs.wasNull()) {
				ret = new Long(res);
			}
		} catch (Exception e) {
			context.handleException(e);
		}
		if (ret == null && !notNullEnforced) {
			ret = new Long(0);
		}
		return ret;
	}

	@Override
	public void setSQLValue(NoahContext context, EntityCollection collection, PreparedStatement stmt, int fieldIdx, Object value)
			throws NoahException {
		// value must be a Long; a cast failure or driver error is passed to
		// context.handleException.
		try {
			stmt.setLong(fieldIdx, ((Long)value).longValue());
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	@Override
	public void setSQLNull(NoahContext context, PreparedStatement stmt, int fieldIdx) throws NoahException {
		try {
			stmt.setNull(fieldIdx, java.sql.Types.BIGINT);		
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	@Override
	public HashSet<ColumnDescription> getColumnDescriptions(JdbcEntityBaseSpec storeSpec) {
		// Built on the first call and cached in the inherited columnDescriptions field; later
		// calls return the same set.
		if (columnDescriptions == null) {
			columnDescriptions = new HashSet<>();
			ColumnDescription col = new ColumnDescription();
			col.setColumnName(getMappedName());
			col.setColumnType("bigint");
			columnDescriptions.add(col);
		}
		return columnDescriptions;
	}
	
	@Override
	public String toString() {
		return getField().getName();
	}

}
