/*
 * Builds a table of Values rows for a fixed list of field names, either by reading the fields from
 * entities or by wrapping rows already fetched. Both constructors first call extractFields, which
 * resolves the names against the entity type and fills nameIndex, typeNames and types. Every row
 * then shares that index through its reference back to the table.
 */
package com.elvovia.noah.entities.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.ref.EntityFieldRef;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValuesTable implements Serializable {

    private static final long serialVersionUID = 5960174076040591316L;

    String[] fieldNames;
    /**
     * Maps each full field name to its column, starting at 1 because column 0 holds the UID; may
     * also hold .count.
     */
    Map<String, Integer> nameIndex;
    String[] typeNames;
    /**
     * Not serialized; Values rebuilds it lazily from typeNames.
     */
    transient Class[] types;

    Values[] values;

    public ValuesTable(NoahContext ctx, String[] fieldNames, Entity[] entities,
            Class type) throws NoahException {
        this.fieldNames = fieldNames;

        EntityFieldRef[] fields = extractFields(type);
        int len = fields.length;

        int rows = entities.length;
        values = new Values[rows];
        for (int i = 0; i < rows; ++i) {
            Entity e = entities[i];
            long uid = e.getUID();
            Object[] os = new Object[len + 1];

            // column 0 holds the UID, field values follow
            os[0] = new Long(uid);
            for (int j = 0; j < len; ++j) {
                os[j + 1] = fields[j].getValue(ctx, e);
            }
            values[i] = new Values(this, os);
        }
    }

    /**
     * Rows are kept as given, not copied, and must already follow the layout UID, fields in
     * nameIndex order, then the count when hasTotalSize is set.
     */
    public ValuesTable(NoahContext ctx, String[] fieldNames, Class type,
            Object[][] array, boolean hasTotalSize) throws NoahException {
        this.fieldNames = fieldNames;

        extractFields(type);

        // The last column of each row holds the count. Example: UID, two fields and the count give
        // length 4, so ".count" maps to 3. An empty table has no ".count" entry.
        if (hasTotalSize && array.length > 0) {
            nameIndex.put(".count", array[0].length - 1);
        }

        int rows = array.length;
        values = new Values[rows];
        for (int i = 0; i < rows; ++i) {
            values[i] = new Values(this, array[i]);
        }
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    protected EntityFieldRef[] extractFields(Class type) throws NoahException {
        EntityFieldRef[] fields = EntityFields.getFields(type, fieldNames);
        int len = fields.length;
        nameIndex = new LinkedHashMap<String, Integer>();
        typeNames = new String[len];
        types = new Class[len];
        for (int i = 0; i < len; ++i) {
            // Keyed by the full name from the field reference, which is the name getValue and
            // getValueType look up.
            nameIndex.put(fields[i].getFullFieldName(), new Integer(i + 1));
            types[i] = fields[i].getType();
            typeNames[i] = types[i].getName();
        }
        return fields;
    }

    public int getValuesCount() {
        return values.length;
    }

    /**
     * The context is not used; an index outside 0 to getValuesCount() - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Values getValues(NoahContext ctx, int index) throws NoahException {
        return values[index];
    }
}
