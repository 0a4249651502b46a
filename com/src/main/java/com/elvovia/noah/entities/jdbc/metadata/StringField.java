/*
 * Maps a string entity field to a single text column over JDBC. The column type and whether it
 * carries a size both come from the spec's answer for maxLength, and the same rule drives the DDL
 * text and the cached column description. Values are read as trimmed strings and written with
 * setString, or as a VARCHAR-typed null. Every JDBC exception is passed to the context's
 * handleException.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.CharacterFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashSet;

/**
 * STRING DAL
 * </p>
 *
 * <p>Description: DAL for common strings
 * </p>
 *
 */
public class StringField extends JdbcField {
    /**
     * Length limit for the column, taken from the mapping or 256 when there is none; it picks the
     * column type and any "(n)" size.
     */
    int maxLength;

    public StringField(EntityClassFieldRef ref, CharacterFieldMapping mapping) {
        super(ref, mapping);

        maxLength = (mapping != null) ? mapping.getMaxLength() : 256;
    }

    /**
     * Builds "name type", and adds "(maxLength)" only when the spec says this type takes a size;
     * for name "title" and maxLength 80 that gives "title <type>(80)".
     */
    public String generateDDL(JdbcEntityBaseSpec spec, String mappedName) {
        StringBuffer sb = new StringBuffer();
        sb.append(mappedName).append(" ").append(
            spec.getTextColumnType(maxLength));

        if (spec.usesTextColumnSize(maxLength)) {
            sb.append("(").append(maxLength).append(")");
        }

        return sb.toString();
    }

    public String generateDDL(JdbcEntityBaseSpec spec) {
        return generateDDL(spec, getMappedName());
    }

    // //////////////////////////////////////////////////
    // Read string value

    public Object getSQLValue(NoahContext cxt, EntityCollection col,
                              ResultSet result, int columnIndex, boolean forConstraints) throws NoahException {

        String value = null;

        try {
            // Returns null for SQL NULL; otherwise padding spaces are trimmed, so "abc  " comes
            // back as "abc".
            value = result.getString(columnIndex);
            if (value != null) {
                value = value.trim();
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns whatever value held,
            // which is null when getString failed.
            cxt.handleException(e);
        }
        return value;
    }

    // //////////////////////////////////////////////////
    // Write string value

    public void setSQLValue(NoahContext cxt, EntityCollection col,
                            PreparedStatement statement, int paramIndex, Object value)
        throws NoahException {

        try {
            // Value must be a String or null; any other type raises ClassCastException, which goes
            // to the handler like a JDBC error.
            statement.setString(paramIndex, (String) value);
        } catch (Exception e) {
            cxt.handleException(e);
        }
    }

    // //////////////////////////////////////////////////
    // Write null value

    public void setSQLNull(NoahContext cxt, PreparedStatement statement,
                           int paramIndex) throws NoahException {
        try {
            statement.setNull(paramIndex, Types.VARCHAR);
        } catch (Exception e) {
            cxt.handleException(e);
        }
    }

    // ////////////////////////////////////////////////
    // Get max field size
    //

    public int getMaxLength() {
        return maxLength;
    }

    // ////////////////////////////////////////////
    // Set column descriptions info and return it

    public HashSet<ColumnDescription> getColumnDescriptions(
        JdbcEntityBaseSpec spec) {
        // Built once and cached in the inherited field, so later calls with a different spec still
        // get the first result.
        if (columnDescriptions == null) {
            columnDescriptions = new HashSet<ColumnDescription>();

            ColumnDescription d = new ColumnDescription();
            d.setColumnName(getMappedName());
            d.setColumnType(spec.getTextColumnType(maxLength));
            // Mirrors generateDDL: a size is recorded only for sized types, otherwise hasSize is
            // cleared.
            if (spec.usesTextColumnSize(maxLength)) {
                d.setColumnSize(maxLength);
            }
            else {
                d.setHasSize(false);
            }
            columnDescriptions.add(d);
        }

        return columnDescriptions;
    }

}
