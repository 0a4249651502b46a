/*
 * Maps an entity's numeric field to a decimal(precision, scale) column. Precision and scale come
 * from the decimal mapping, or are 10 and 2 when no mapping is given. Reads return a Double,
 * preferring the driver's BigDecimal and falling back to getDouble, and give 0.0 for an empty
 * optional field. Writes scale the double to exactly maxDecimals places before binding it as a
 * BigDecimal. The DDL and the cached column description use the same two numbers, so generated and
 * described schemas match.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.DecimalFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashSet;

public class DoubleField extends JdbcField {
    /**
     * Total digit count of the column. With the defaults, the DDL reads "name decimal(10, 2)".
     */
    protected int maxLength;
    protected int maxDecimals;

    /**
     * Protected, so instances are created only by subclasses or code in this package.
     */
    protected DoubleField(final EntityClassFieldRef field, final DecimalFieldMapping mapping) {
        super(field, mapping);
        maxLength = (mapping != null) ? mapping.getMaxLength() : 10;
        maxDecimals = (mapping != null) ? mapping.getMaxDecimals() : 2;
    }

    @Override
    public String generateDDL(final JdbcEntityBaseSpec spec, final String colName) {
        StringBuffer ddl = new StringBuffer();
        ddl.append(colName).append(" ").append("decimal");
        ddl.append("(").append(maxLength).append(", ").append(maxDecimals).append(")");
        return ddl.toString();
    }

    @Override
    public String generateDDL(final JdbcEntityBaseSpec spec) {
        return generateDDL(spec, getMappedName());
    }

    @Override
    public Object getSQLValue(final NoahContext context, final EntityCollection collection, final ResultSet resultSet,
                              final int columnIndex, final boolean required) throws NoahException {
        Double val = null;
        try {
            boolean getDouble = false;
            try {
                BigDecimal temp = resultSet.getBigDecimal(columnIndex);
                if ((temp != null) && !resultSet.wasNull()) {
                    val = new Double(temp.doubleValue());
                }
            } catch (Exception e) {
                // Any failure from getBigDecimal switches to reading the column as a double
                // instead of abandoning the read.
                getDouble = true;
            }
            if (getDouble) {
                double temp = resultSet.getDouble(columnIndex);
                if (!resultSet.wasNull()) {
                    val = new Double(temp);
                }
            }
        } catch (Exception e) {
            context.handleException(e);
        }

        // Only an optional field gets 0.0 for an empty column; a required one returns null.
        if ((val == null) && !required) {
            val = new Double(0);
        }
        return val;
    }

    @Override
    public void setSQLValue(final NoahContext context, final EntityCollection collection, final PreparedStatement preparedStatement,
                            final int parmIndex, final Object value) throws NoahException {
        try {
            // With maxDecimals 2, if MathTools.round yields 12.35, temp is about 1235.0.
            // Math.round below turns it into the long 1235, so binary noise such as 1234.9999 does
            // not carry into the stored digits.
            double temp = MathTools.round(((Double) value).doubleValue(), maxDecimals) * Math.pow(10, maxDecimals);
            BigInteger bi = new BigInteger(String.valueOf(Math.round(temp)));
            // An unscaled value of 1235 with scale 2 gives the BigDecimal 12.35. The bound value
            // therefore always has exactly maxDecimals fractional digits.
            preparedStatement.setBigDecimal(parmIndex, new BigDecimal(bi, maxDecimals));
        } catch (Exception e) {
            context.handleException(e);
        }
    }

    @Override
    public void setSQLNull(final NoahContext context, final PreparedStatement preparedStatement, final int parmIndex)
            throws NoahException {
        try {
            preparedStatement.setNull(parmIndex, Types.DECIMAL);
        } catch (Exception e) {
            context.handleException(e);
        }
    }

    public int getMaxDecimals() {
        return maxDecimals;
    }

    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public HashSet<ColumnDescription> getColumnDescriptions(final JdbcEntityBaseSpec spec) {
        // Cached on the first call; later calls return the same set.
        if (columnDescriptions == null) {
            columnDescriptions = new HashSet<ColumnDescription>();

            ColumnDescription colDesc = new ColumnDescription();
            colDesc.setColumnName(getMappedName());
            colDesc.setColumnType("decimal");
            colDesc.setColumnSize(maxLength);
            colDesc.setDecimalDigits(maxDecimals);
            columnDescriptions.add(colDesc);
        }
        return columnDescriptions;
    }
}
