/*
 * Describes one collection index: a display label, an ordered list of field names and a uniqueness
 * flag. The static helpers build a label from the field titles. The instance methods list the
 * fields, compare them with a given list, test for one field and append new ones.
 */
package com.elvovia.noah.entities;

import java.io.Serializable;
import java.util.ArrayList;

public final class EntityCollectionIndexSpec implements Serializable {
    private static final long serialVersionUID = 1255447958480260994L;

    /**
     * These fields are package-private, so classes in the same package can read and change them
     * directly.
     */
    String label;
    String[] fieldNames;
    boolean enforcesUniqueness;

    public static String getIndexLabel(String collName, String[] fieldNames) {
        // Joins the titles from EntityFields.getFieldTitle with commas and no spaces, so two
        // fields give "TitleA,TitleB" and an empty array gives an empty string.
        StringBuffer buffer = new StringBuffer();
        int size = fieldNames.length;

        for (int i = 0; i < size; ++i) {
            buffer.append(EntityFields.getFieldTitle(collName, fieldNames[i]));
            if (i < size - 1) {
                buffer.append(',');
            }
        }

        return buffer.toString();
    }

    public static String getIndexLabel(
        String collName,
        ArrayList<String> fieldNames) {
        // Same joining as the array version, for a list.
        StringBuffer buffer = new StringBuffer();
        int size = fieldNames.size();

        for (int i = 0; i < size; ++i) {
            buffer.append(EntityFields.getFieldTitle(collName, fieldNames.get(i)));
            if (i < size - 1) {
                buffer.append(',');
            }
        }

        return buffer.toString();
    }

    // construction -----------------------------------------------------------

    public EntityCollectionIndexSpec(
        String label,
        String[] fields,
        boolean enforcesUniqueness) {

        this.label = label;
        // The caller's array is stored without a copy, so later changes to it show through
        // getFieldNames.
        fieldNames = fields;
        this.enforcesUniqueness = enforcesUniqueness;
    }

    public EntityCollectionIndexSpec(
        String label,
        ArrayList<String> fieldNames,
        boolean enforcesUniqueness) {

        this.label = label;

        int size = fieldNames.size();
        // Copies the list into a new array, so later changes to the list do not affect the spec.
        this.fieldNames = new String[size];
        for (int i = 0; i < size; ++i) {
            this.fieldNames[i] = fieldNames.get(i);
        }

        this.enforcesUniqueness = enforcesUniqueness;
    }

    // access -----------------------------------------------------------------

    public String getLabel() {
        return label;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public String getFieldNameList() {
        int size = fieldNames.length;
        // The capacity of ten characters per field is only a sizing hint; the buffer grows as
        // needed.
        StringBuffer buffer = new StringBuffer(size * 10);
        for (int i = 0; i < size; ++i) {
            buffer.append(fieldNames[i]);
            if (i < size - 1) {
                buffer.append(',');
            }
        }
        return buffer.toString();
    }

    public String getField() {
        // Only a single-field index has one field to return; a composite index gives null.
        if (fieldNames.length == 1) {
            return fieldNames[0];
        }
        else {
            return null;
        }
    }

    // other Object methods ---------------------------------------------------

    public String toString() {
        return label;
    }

    public boolean enforcesUniqueness() {
        return enforcesUniqueness;
    }

    // analysis methods -------------------------------------------------------

    public boolean matches(String[] fieldNames) {
        // Comparison is exact and order-sensitive: {"a","b"} does not match {"b","a"}.
        int size = this.fieldNames.length;
        if (size != fieldNames.length) {
            return false;
        }

        for (int i = 0; i < size; ++i) {
            if (!this.fieldNames[i].equals(fieldNames[i])) {
                return false;
            }
        }

        return true;
    }

    public void addColumn(String fieldName) {
        // Each call allocates a new array one element longer, so arrays returned earlier by
        // getFieldNames no longer reflect the spec.
        if (fieldNames == null) {
            fieldNames = new String[1];
            fieldNames[0] = fieldName;
        }
        else {
            int size = fieldNames.length;
            String[] temp = new String[size + 1];
            System.arraycopy(fieldNames, 0, temp, 0, size);
            temp[size] = fieldName;
            fieldNames = temp;
        }
    }

    public boolean containsField(String fieldName) {
        // Null entries are skipped, and a null argument never equals a stored name, so it returns
        // false.
        for (String field : fieldNames) {
            if (field != null) {
                if (field.equals(fieldName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
