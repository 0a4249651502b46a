/*
 * Reads and writes a Float through the decimal column that DoubleField defines. Reading tries
 * getBigDecimal and narrows the result to float, falling back to getFloat when the driver throws.
 * Writing scales the value to an integer and binds it as a BigDecimal with maxDecimals as its
 * scale.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.DecimalFieldMapping;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Float counterpart of DoubleField, with the same decimal column and the same fallback when
 * reading.
 */
public class FloatField extends DoubleField {
    public FloatField(final EntityClassFieldRef field, final DecimalFieldMapping mapping) {
        super(field, mapping);
    }

    @Override
    public Object getSQLValue(final NoahContext context, final EntityCollection collection, final ResultSet resultSet,
                              final int columnIndex, final boolean required) throws NoahException {
        Float val = null;
        try {
            boolean getFloat = false;
            try {
                BigDecimal temp = resultSet.getBigDecimal(columnIndex);
                if ((temp != null) && !resultSet.wasNull()) {
                    // Narrowing to float can drop digits the column held. A NULL column leaves val
                    // null.
                    val = new Float(temp.floatValue());
                }
            } catch (Exception e) {
                // The driver could not return a BigDecimal, so the column is read again as a
                // float.
                getFloat = true;
            }
            if (getFloat) {
                float temp = resultSet.getFloat(columnIndex);
                if (!resultSet.wasNull()) {
                    val = new Float(temp);
                }
            }
        } catch (Exception e) {
            // A failure from either read goes to the context. If that call returns, val is still
            // null and is then zeroed or returned as null.
            context.handleException(e);
        }

        // NULL becomes 0.0f unless required.
        if ((val == null) && !required) {
            val = new Float(0);
        }

        return val;
    }

    @Override
    public void setSQLValue(final NoahContext context, final EntityCollection collection, final PreparedStatement preparedStatement,
                            final int parmIndex, final Object value) throws NoahException {
        try {
            // Same scaling as DoubleField, but narrowed to float first. It is rounded as a double,
            // so Math.round returns a long, as in DoubleField.
            float temp = (float) ((float) MathTools.round(((Float) value).floatValue(), maxDecimals) * Math.pow(10, maxDecimals));
            // With maxDecimals 2 and a rounded value of 1.23, temp is about 123.0, Math.round
            // gives 123, and new BigDecimal(123, 2) on the next line binds 1.23.
            BigInteger bi = new BigInteger(String.valueOf(Math.round((double) temp)));
            preparedStatement.setBigDecimal(parmIndex, new BigDecimal(bi, maxDecimals));
        } catch (Exception e) {
            context.handleException(e);
        }
    }
}
