/*
 * Holds one row of a ValuesTable as an object array whose slot 0 is the UID, and resolves names to
 * slots through the table's shared nameIndex. A null array stands for an empty row: the UID reads
 * as Long.MAX_VALUE, getValue gives null and setValue does nothing.
 */
package com.elvovia.noah.entities.find;

import com.elvovia.noah.common.NoahException;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Values implements Serializable {

    private static final long serialVersionUID = 3695360930368497587L;

    ValuesTable table;
    Object[] values;

    public Values(ValuesTable valuesTable, Object[] values) {
        this.table = valuesTable;
        this.values = values;
    }

    public long getUID() {
        return (values != null) ? ((Long) values[0]).longValue() : Long.MAX_VALUE;
    }

    /**
     * An unknown name throws NoahException with code JFX0007 and the name as its argument.
     */
    public Object getValue(String name) throws NoahException {
        if (values == null) {
            return null;
        }
        Integer index = table.nameIndex.get(name);
        if (index == null) {
            throw new NoahException("JFX0007", new String[] {name});
        }
        return values[index];
    }

    public void setValue(String name, Object value) throws NoahException {
        if (values == null) {
            return;
        }
        Integer index = table.nameIndex.get(name);
        if (index == null) {
            throw new NoahException("JFX0007", new String[] {name});
        }
        values[index] = value;
    }

    public Class getValueType(String name) throws NoahException {
        // Answered before the lookup, since the count column has no recorded type.
        if (name.equals(".count")) {
            return Long.class;
        }
        Integer index = table.nameIndex.get(name);
        if (index == null) {
            throw new NoahException("JFX0007", new String[] {name});
        }
        // column 0 of a row is the UID, so field types are one position behind their columns
        int i = index.intValue() - 1;
        // types are transient, so they are resolved lazily after deserialization
        if (table.types == null) {
            table.types = new Class[table.typeNames.length];
        }
        Class type = table.types[i];
        if (type == null) {
            try {
                type = Class.forName(table.typeNames[i]);
                table.types[i] = type;
            } catch (Exception e) {
                throw NoahException.toNoahException(e);
            }
        }
        return type;
    }

    /**
     * Returns the row array itself, so writes to it change the row.
     */
    public Object[] getValues() {
        return values;
    }

    public String[] getFieldNames() {
        return table.getFieldNames();
    }

    /**
     * Entries follow the table's column order and include .count when the table has one; a null
     * row maps every name to null.
     */
    public Map getValuesMap() throws NoahException {
        LinkedHashMap<String, Object> r = new LinkedHashMap<String, Object>();
        for (String name : table.nameIndex.keySet()) {
            r.put(name, getValue(name));
        }
        return r;
    }

    /**
     * Example: UID 7 and value x print as val[7,x]; a null row prints val[].
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("val[");
        if (values != null) {
            for (int i = 0, len = values.length; i < len; ++i) {
                sb.append(values[i]);
                if (i < len - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
