/*
 * Stores any Java object in one binary column, serialized through ObjectTools, and deserializes it
 * again on read. The column's SQL type comes from the store spec's getBinaryType.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.FieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;

public class ObjectField extends JdbcField {

	public ObjectField(EntityClassFieldRef fieldRef, FieldMapping mapping) {
		super(fieldRef, mapping);
	}

	@Override
	public String generateDDL(JdbcEntityBaseSpec storeSpec, String columnName) {
		StringBuffer ret = new StringBuffer();
		ret.append(columnName).append(" ").append(storeSpec.getBinaryType());
		return ret.toString();
	}

	@Override
	public String generateDDL(JdbcEntityBaseSpec storeSpec) {
		return generateDDL(storeSpec, getMappedName());
	}

	/**
	 * A null blob, a zero-length blob or a NULL column all give null. Otherwise the blob's stream
	 * is deserialized and closed, and the blob is freed in the finally block whether reading
	 * succeeded or not.
	 */
	@Override
	public Object getSQLValue(NoahContext context, EntityCollection collection, ResultSet rs, int columnIdx, boolean notNullEnforced) throws NoahException {
		Object ret = null; 
		try {
			Blob data = rs.getBlob(columnIdx);
			try {
				if (data != null && data.length() != 0 && !rs.wasNull()) {
					try (InputStream is = data.getBinaryStream()) {
						ret = ObjectTools.streamToObject(is);
					}
				}
			} finally {
				if (data != null) {
					try {
						data.free();
					} catch (SQLFeatureNotSupportedException ignored) {
						// Driver keeps the blob until the connection releases it.
					}
				}
			}
		} catch (Exception e) {
			context.handleException(e);
		}
		return ret;
	}

	@Override
	public void setSQLValue(NoahContext context,EntityCollection collection, PreparedStatement stmt, int fieldIdx, Object value)
			throws NoahException {
		try {
			// The object is serialized fully into memory first, so its exact byte length can be
			// passed with the stream.
			byte[] buffer = ObjectTools.objectToBuffer(16535, value);
			stmt.setBinaryStream(fieldIdx, new ByteArrayInputStream(buffer), buffer.length);
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	@Override
	public void setSQLNull(NoahContext context, PreparedStatement stmt, int fieldIdx) throws NoahException {
		try {
			stmt.setNull(fieldIdx, java.sql.Types.BLOB);		
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	@Override
	public HashSet<ColumnDescription> getColumnDescriptions(JdbcEntityBaseSpec storeSpec) {
		// Cached after the first call, so the binary type from the first storeSpec passed in is
		// the one kept.
		if (columnDescriptions == null) {
			columnDescriptions = new HashSet<>();
			ColumnDescription col = new ColumnDescription();
			col.setColumnName(getMappedName());
			col.setColumnType(storeSpec.getBinaryType());
			columnDescriptions.add(col);
		}
		return columnDescriptions;
	}
}
