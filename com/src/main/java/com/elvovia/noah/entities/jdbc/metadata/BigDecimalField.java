/*
 * Maps an entity field to a SQL decimal column and keeps its value as a BigDecimal instead of a
 * double. It reuses the parent double mapping's column size, scale, DDL, null binding and column
 * description, and replaces only how values are read and written. Reads return a BigDecimal, with
 * zero used when the column is empty and the field is not required.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.DecimalFieldMapping;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class BigDecimalField extends DoubleField {
    public BigDecimalField(final EntityClassFieldRef field, final DecimalFieldMapping mapping) {
        super(field, mapping);
    }

    @Override
    public Object getSQLValue(final NoahContext context, final EntityCollection collection, final ResultSet resultSet,
                              final int columnIndex, final boolean required) throws NoahException {
        // Stays null when the column is SQL NULL. A required field then returns null, while an
        // optional one gets BigDecimal.ZERO below.
        BigDecimal val = null;
        try {
            boolean getDouble = false;
            try {
                BigDecimal temp = resultSet.getBigDecimal(columnIndex);
                if ((temp != null) && !resultSet.wasNull()) {
                    val = temp;
                }
            } catch (Exception e) {
                // If the driver cannot return a BigDecimal, the value is read as a double and
                // taken in its shortest decimal form, so 0.1 stays 0.1.
                getDouble = true;
            }
            if (getDouble) {
                double temp = resultSet.getDouble(columnIndex);
                if (!resultSet.wasNull()) {
                    val = BigDecimal.valueOf(temp);
                }
            }
        } catch (Exception e) {
            context.handleException(e);
        }

        if ((val == null) && !required) {
            val = BigDecimal.ZERO;
        }

        return val;
    }

    @Override
    public void setSQLValue(final NoahContext context, final EntityCollection collection, final PreparedStatement preparedStatement,
                            final int parmIndex, final Object value) throws NoahException {
        try {
            // Unlike the parent, the value is bound exactly as given, with no rescaling to
            // maxDecimals. It must therefore already be a BigDecimal.
            preparedStatement.setBigDecimal(parmIndex, (BigDecimal) value);
        } catch (Exception e) {
            context.handleException(e);
        }
    }
}
