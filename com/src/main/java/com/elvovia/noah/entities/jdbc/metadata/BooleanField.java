/*
 * Stores an entity's boolean field as a smallint column that holds 1 for true and 0 for false. The
 * DDL and the column description use the same type name, so schema creation and schema checks
 * agree. Reads and writes convert between Boolean and that integer. Reading is lenient: any
 * nonzero number counts as true and an empty column counts as false.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.FieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashSet;

public class BooleanField extends JdbcField {
    /**
     * These are the values written for true and false. On read only DB_FALSE maps to false, so a
     * stored 2 or -1 also reads as true.
     */
    final static protected int DB_TRUE = 1;
    final static protected int DB_FALSE = 0;

    public BooleanField(final EntityClassFieldRef field, final FieldMapping mapping) {
        super(field, mapping);
    }

    @Override
    public String generateDDL(final JdbcEntityBaseSpec spec, final String colName) {
        StringBuffer ddl = new StringBuffer();
        ddl.append(colName).append(" ").append("smallint");
        return ddl.toString();
    }

    @Override
    public String generateDDL(final JdbcEntityBaseSpec spec) {
        return generateDDL(spec, getMappedName());
    }

    @Override
    public Object getSQLValue(final NoahContext context, final EntityCollection collection, final ResultSet resultSet,
                              final int columnIndex, final boolean required) throws NoahException {
        Boolean val = null;
        try {
            int temp = resultSet.getInt(columnIndex);
            if (!resultSet.wasNull()) {
                val = (temp != DB_FALSE) ? Boolean.TRUE : Boolean.FALSE;
            }
        } catch (Exception e) {
            context.handleException(e);
        }
        // A SQL NULL, or a read failure that handleException lets pass, yields FALSE whether or
        // not the field is required. So this method never returns null.
        if (val == null) {
            val = Boolean.FALSE;
        }
        return val;
    }

    @Override
    public void setSQLValue(final NoahContext context, final EntityCollection collection, final PreparedStatement preparedStatement,
                            final int parmIndex, final Object value) throws NoahException {
        try {
            // The value is cast to Boolean, so callers must pass a Boolean here.
            preparedStatement.setInt(parmIndex, (((Boolean) value).booleanValue()) ? DB_TRUE : DB_FALSE);
        } catch (Exception e) {
            context.handleException(e);
        }
    }

    @Override
    public void setSQLNull(final NoahContext context, final PreparedStatement preparedStatement, final int parmIndex)
            throws NoahException {
        try {
            preparedStatement.setNull(parmIndex, Types.SMALLINT);
        } catch (Exception e) {
            context.handleException(e);
        }
    }

    @Override
    public HashSet<ColumnDescription> getColumnDescriptions(final JdbcEntityBaseSpec spec) {
        // Built on the first call and cached, so later calls return the same set and ignore spec.
        if (columnDescriptions == null) {
            columnDescriptions = new HashSet<ColumnDescription>();

            ColumnDescription colDesc = new ColumnDescription();
            colDesc.setColumnName(getMappedName());
            colDesc.setColumnType("smallint");
            columnDescriptions.add(colDesc);
        }
        return columnDescriptions;
    }
}
