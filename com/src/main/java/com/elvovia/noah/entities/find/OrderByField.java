/*
 * Describes one order-by field by name and direction, with flags for sorting and grouping;
 * EntityCollectionSorting reads and merges these package fields directly.
 */
package com.elvovia.noah.entities.find;

import java.io.Serializable;

public class OrderByField implements Serializable, Cloneable {

    private static final long serialVersionUID = -4686308720576894050L;

    String fieldName;
    boolean ascending;
    boolean sorting;
    boolean grouping;

    public OrderByField(String fieldName) {
        this(fieldName, true);
    }

    /**
     * A new field always sorts and never groups.
     */
    public OrderByField(String fieldName, boolean ascending) {
        this.fieldName = fieldName;
        this.ascending = ascending;
        this.sorting = true;
    }

    public boolean isAscending() {
        return ascending;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The sorting flag is left out of the comparison.
     */
    public boolean equals(Object obj) {
        if (obj instanceof OrderByField) {
            OrderByField f = (OrderByField) obj;
            return fieldName.equals(f.fieldName) &&
                    ascending == f.ascending &&
                    grouping == f.grouping;
        }
        return false;
    }

    public OrderByField clone() {
        try {
            return (OrderByField) super.clone();
        } catch (Exception e) {
            throw new InternalError("OrderByField.clone()");
        }
    }

    public boolean isGrouping() {
        return grouping;
    }

    /**
     * Clears sorting whatever the argument, so setGrouping(false) leaves a field that neither
     * sorts nor groups.
     */
    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
        sorting = false;
    }

    public boolean isSorting() {
        return sorting;
    }

    public void setSorting(boolean sorting) {
        this.sorting = sorting;
    }
}
