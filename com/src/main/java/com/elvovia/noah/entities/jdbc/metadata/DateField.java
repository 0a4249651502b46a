/*
 * Maps an entity's java.util.Date field to a date, time or timestamp column. For reads and writes,
 * the entity base's JDBC spec decides the mode. Without separate date/time fields a timestamp is
 * used; otherwise the mapping's storeTimeOnly flag picks time or date. The DDL, null binding and
 * column description consult only storeTimeOnly and take their type names from the spec. Values
 * cross the JDBC boundary as epoch milliseconds taken from getTime().
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.DateTimeFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashSet;

public class DateField extends JdbcField {
    public DateField(final EntityClassFieldRef field, final DateTimeFieldMapping mapping) {
        super(field, mapping);
    }

    @Override
    public String generateDDL(final JdbcEntityBaseSpec spec, final String colName) {
        StringBuffer ddl = new StringBuffer();
        // A null mapping counts as a date column, not a time-only one.
        if ((mapping != null) && ((DateTimeFieldMapping) mapping).storeTimeOnly()) {
            ddl.append(colName).append(" ").append(spec.getTimeType());
        } else {
            ddl.append(colName).append(" ").append(spec.getDateType());
        }
        return ddl.toString();
    }

    @Override
    public String generateDDL(final JdbcEntityBaseSpec spec) {
        return generateDDL(spec, getMappedName());
    }

    @Override
    public Object getSQLValue(final NoahContext context, final EntityCollection collection, final ResultSet resultSet,
                              final int columnIndex, final boolean required) throws NoahException {
        Date val = null;
        try {
            // The spec is looked up through the collection on every read, so the collection must
            // be able to return its entity base.
            if (!((JdbcEntityBaseSpec) collection.getEntityBase(context).getSpec()).separateDateTimeFields()) {
                Timestamp temp = resultSet.getTimestamp(columnIndex);
                if (!resultSet.wasNull() && (temp != null)) {
                    // The result is always a plain java.util.Date built from the same millisecond
                    // value, never the java.sql subtype the driver returned.
                    val = new Date(temp.getTime());
                } else {
                    val = null;
                }
            } else if ((mapping != null) && ((DateTimeFieldMapping) mapping).storeTimeOnly()) {
                Time temp = resultSet.getTime(columnIndex);
                if (!resultSet.wasNull() && (temp != null)) {
                    val = new Date(temp.getTime());
                } else {
                    val = null;
                }
            } else {
                java.sql.Date temp = resultSet.getDate(columnIndex);
                if (!resultSet.wasNull() && (temp != null)) {
                    val = new Date(temp.getTime());
                } else {
                    val = null;
                }
            }
        } catch (Exception e) {
            context.handleException(e);
        }

        // No default is substituted here. An empty column returns null even when required is
        // false, unlike the numeric and boolean fields.
        return val;
    }

    @Override
    public void setSQLValue(final NoahContext context, final EntityCollection collection, final PreparedStatement preparedStatement,
                            final int parmIndex, final Object value) throws NoahException {
        try {
            if (!((JdbcEntityBaseSpec) collection.getEntityBase(context).getSpec()).separateDateTimeFields()) {
                // value must be a java.util.Date. Its millisecond value is wrapped in the JDBC
                // type that matches the mode chosen in getSQLValue, so a write and a later read
                // use the same column type.
                preparedStatement.setTimestamp(parmIndex, new Timestamp(((Date) value).getTime()));
            } else if ((mapping != null) && ((DateTimeFieldMapping) mapping).storeTimeOnly()) {
                preparedStatement.setTime(parmIndex, new Time(((Date) value).getTime()));
            } else {
                preparedStatement.setDate(parmIndex, new java.sql.Date(((Date) value).getTime()));
            }
        } catch (Exception e) {
            context.handleException(e);
        }
    }

    @Override
    public void setSQLNull(final NoahContext context, final PreparedStatement preparedStatement, final int parmIndex)
            throws NoahException {
        try {
            // The NULL type follows storeTimeOnly alone: TIME for time-only mappings and DATE for
            // every other mapping, including timestamp mode.
            if ((mapping != null) && ((DateTimeFieldMapping) mapping).storeTimeOnly()) {
                preparedStatement.setNull(parmIndex, Types.TIME);
            } else {
                preparedStatement.setNull(parmIndex, Types.DATE);
            }
        } catch (Exception e) {
            context.handleException(e);
        }
    }

    @Override
    public HashSet<ColumnDescription> getColumnDescriptions(final JdbcEntityBaseSpec spec) {
        // Cached on the first call, so the spec passed then fixes the column type that later calls
        // return.
        if (columnDescriptions == null) {
            columnDescriptions = new HashSet<ColumnDescription>();

            ColumnDescription colDesc = new ColumnDescription();
            colDesc.setColumnName(getMappedName());
            if ((mapping != null) && ((DateTimeFieldMapping) mapping).storeTimeOnly()) {
                colDesc.setColumnType(spec.getTimeType());
            } else {
                colDesc.setColumnType(spec.getDateType());
            }
            columnDescriptions.add(colDesc);
        }
        return columnDescriptions;
    }

}
