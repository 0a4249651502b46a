/*
 * Maps one entity class field to SQL columns, with subclasses supplying the type-specific JDBC
 * reading, writing, DDL and column descriptions. The entity-level getSQLValue and setSQLValue move
 * the value between an Entity and JDBC through classField and hand the conversion to the abstract
 * overloads. An optional aggregate suffix changes how the column is named in SQL.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.ComputedFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.FieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

public abstract class JdbcField implements Cloneable {
    EntityClassFieldRef classField;
    FieldMapping mapping;
    /**
     * Null means a plain column; otherwise it picks the SQL aggregate that getAggregateNotation
     * wraps around the column name.
     */
    String aggregateSuffix;

    protected HashSet<ColumnDescription> columnDescriptions;

    public JdbcField(EntityClassFieldRef field, FieldMapping mapping) {
        this.classField = field;
        this.mapping = mapping;
    }

    /**
     * Object.clone copies the fields shallowly, so a clone shares classField, mapping and
     * columnDescriptions with the original. Because the class implements Cloneable, the wrapped
     * InternalError is not expected in practice.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch(Exception e) {
            throw new InternalError("JdbcField.clone()");
        }
    }

    /**
     * Gives true only for a ComputedFieldMapping, so a field with no mapping is never computed.
     */
    public boolean isComputedField() {
        return mapping!=null && mapping instanceof ComputedFieldMapping;
    }

    /**
     * The default is a single column, which matches the one-element array from getMappedFieldList.
     */
    public int getMappedFieldCount() {
        return 1;
    }


    public String[] getMappedFieldList() {
        return new String[]{getMappedName()};
    }

    public EntityClassFieldRef getField() {
        return classField;
    }

    public String getName() {
        return classField.getName();
    }

    /**
     * Falls back to the entity field name when there is no mapping, so a field "price" with a null
     * mapping maps to "price".
     */
    public String getMappedName() {
        return (mapping!=null) ? mapping.getMappedFieldName() : getName();
    }

    /**
     * Reads with aggregate false, so it takes the plain column value and stores it in newRow.
     * Failures go to options.handleException.
     */
    public void getSQLValue(NoahContext options, EntityCollection collection, ResultSet rs, int index, Entity newRow) throws NoahException {
        try {
            Object value = getSQLValue(options, collection, rs, index, false);
            classField.setValue(options, newRow, value);
        }
        catch(Exception e) {
            options.handleException(e);
        }
    }

    public abstract Object getSQLValue(NoahContext options, EntityCollection collection, ResultSet rs, int index, boolean aggregate ) throws NoahException;

    public void setSQLValue(NoahContext options, EntityCollection collection, PreparedStatement ps, int index, Entity row) throws NoahException {
        try {
            Object value = classField.getValue(options, row);
            // A null value goes to setSQLNull, so the typed setSQLValue overload never receives
            // null.
            if(value!=null)
                setSQLValue(options, collection, ps, index, value);
            else
                setSQLNull(options, ps, index);
        }
        catch(Exception e) {
            options.handleException(e);
        }
    }

    public abstract void setSQLValue(NoahContext options, EntityCollection collection, PreparedStatement ps, int index, Object value) throws NoahException;
    public abstract void setSQLNull(NoahContext options, PreparedStatement ps, int index) throws NoahException;
    public abstract String generateDDL(JdbcEntityBaseSpec ebSpec);
    public abstract String generateDDL(JdbcEntityBaseSpec ebSpec, String columnName);
    public abstract HashSet<ColumnDescription> getColumnDescriptions(JdbcEntityBaseSpec ebSpec);

    /**
     * Constructs the aggregate in SQL notation based on the aggregateSuffix.
     * For example if aggregateSuffix is <pre>.average</pre> this method will form
     * the jdbc column name: <pre>avg(jdbcColumnName)</pre>
     *
     * @param jdbcColumnName The basic column name.
     * @return the complex JDBC column name nesting aggregate function.
     */
    public final String getAggregateNotation(String jdbcColumnName) {
        // An unknown suffix falls through to the plain name. ".count" ignores the column, and
        // ".sum" with "qty" gives "sum(qty)".
        if(aggregateSuffix==null)
            return jdbcColumnName;
        else if(aggregateSuffix.equals(".average"))
             return "avg(" + jdbcColumnName + ")";
        else if(aggregateSuffix.equals(".min"))
            return "min(" + jdbcColumnName + ")";
        else if(aggregateSuffix.equals(".max"))
            return "max(" + jdbcColumnName + ")";
        else if(aggregateSuffix.equals(".sum"))
            return "sum(" + jdbcColumnName + ")";
        else if(aggregateSuffix.equals(".count"))
            return "count(*)";
        
        return jdbcColumnName;
    }
    
    public String getAggregateSuffix() {
        return aggregateSuffix;
    }

    public void setAggregateSuffix(String suffix) {
        aggregateSuffix = suffix;
    }
}
