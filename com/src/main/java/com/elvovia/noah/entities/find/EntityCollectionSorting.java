/*
 * Keeps an ordered list of order-by fields for an entity collection, each of which sorts, groups
 * or both, plus a name-keyed map to the same objects and a flag saying whether grouping was added.
 * Every insertion goes through addOrderByField(OrderByField), which merges a repeated name into
 * the existing entry, moves it, and keeps grouping fields ahead of the rest. setOrderByFields,
 * append and clone are all built on it. getDescription turns the list into text from field titles
 * and direction labels.
 */
package com.elvovia.noah.entities.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.StringDictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents the sorting order of an entity collection.
 */
public class EntityCollectionSorting implements Serializable, Cloneable {

    private static final long serialVersionUID = -2232932632349549649L;

    ArrayList<OrderByField> orderFields = new ArrayList<OrderByField>();
    /**
     * Holds the same objects as orderFields, keyed by field name, so each name appears at most
     * once in the list.
     */
    HashMap<String, OrderByField> orderFieldNames = new HashMap<String, OrderByField>();
    /**
     * Becomes true once any added field groups; only clearOrderByFields sets it back to false, and
     * clone copies it.
     */
    boolean hasGroupByFields;

    public EntityCollectionSorting() {
    }

    /**
     * Replaces all fields with the given names, each ascending; null leaves the sorting empty, and
     * a repeated name collapses into one entry.
     */
    public void setOrderByFields(String[] fields) {
        clearOrderByFields();
        if (fields != null) {
            for (String field : fields) {
                addOrderByField(field, true);
            }
        }
    }

    public void clearOrderByFields() {
        orderFields.clear();
        orderFieldNames.clear();
        hasGroupByFields = false;
    }

    public boolean hasOrderByFields() {
        return !orderFields.isEmpty();
    }

    /**
     * Adds clones of the other sorting's fields in its order, so later changes on either side do
     * not reach the other.
     */
    public void append(EntityCollectionSorting sorting) {
        if (sorting != null) {
            OrderByField[] orderFields = sorting.getOrderByFields();
            for (OrderByField field : orderFields) {
                addOrderByField(field.clone());
            }
        }
    }

    public void addOrderByField(String fieldName, boolean ascending) {
        addOrderByField(new OrderByField(fieldName, ascending));
    }

    /**
     * The given objects are stored themselves, not copied, so changing them later changes this
     * sorting.
     */
    public void addOrderByFields(OrderByField[] fields) {
        if (fields == null) {
            return;
        }
        for (OrderByField field : fields) {
            addOrderByField(field);
        }
    }

    public void addOrderByField(OrderByField f) {
        String fieldName = f.getFieldName();

        OrderByField of = orderFieldNames.get(fieldName);
        if (of != null) {
            // merge the new settings into the existing field and move it
            if (of.isSorting()) {
                of.grouping = f.grouping;
            } else if (of.isGrouping()) {
                of.sorting = f.sorting;
                of.ascending = f.ascending;
            }
            // Drops the old position so the merged field is placed again below, like a new one.
            for (int i = 0, index = orderFields.size(); i < index; ++i) {
                OrderByField of2 = orderFields.get(i);
                if (of2.getFieldName().equals(fieldName)) {
                    orderFields.remove(i);
                    break;
                }
            }
            orderFieldNames.remove(fieldName);
            f = of;
        }
        boolean added = false;
        if (f.isGrouping()) {
            // grouping fields go before the first non-grouping field
            for (int i = 0, index = orderFields.size(); i < index; ++i) {
                // Example: with grouping a then sorting b, adding grouping c gives a, c, b; with
                // no non-grouping field the field is appended.
                if (!orderFields.get(i).isGrouping()) {
                    orderFields.add(i, f);
                    added = true;
                    break;
                }
            }
        }
        if (!added) {
            orderFields.add(f);
        }
        orderFieldNames.put(fieldName, f);
        if (f.isGrouping()) {
            hasGroupByFields = true;
        }
    }

    public OrderByField getOrderByField(String name) {
        return orderFieldNames.get(name);
    }

    public OrderByField[] getOrderByFields() {
        int size = orderFields.size();
        OrderByField[] r = new OrderByField[size];
        for (int i = 0; i < size; ++i) {
            r[i] = orderFields.get(i);
        }
        return r;
    }

    /**
     * Returns null, not an empty array, when no field groups.
     */
    public String[] getGroupByFieldNames() {
        ArrayList<String> array = new ArrayList<String>(orderFields.size());
        for (int i = 0, index = orderFields.size(); i < index; ++i) {
            OrderByField f = orderFields.get(i);
            if (f.isGrouping()) {
                array.add(f.getFieldName());
            }
        }
        if (array.size() == 0) {
            return null;
        }
        String[] r = new String[array.size()];
        for (int i = 0; i < r.length; ++i) {
            r[i] = array.get(i);
        }
        return r;
    }

    /**
     * The clone holds its own lists and copies of the fields, so changing it leaves this instance
     * as it is.
     */
    public EntityCollectionSorting clone() {
        try {
            EntityCollectionSorting clone = (EntityCollectionSorting) super.clone();
            clone.orderFields = new ArrayList<OrderByField>();
            clone.orderFieldNames = new HashMap<String, OrderByField>();
            clone.append(this);
            return clone;
        } catch (Exception e) {
            throw new InternalError("EntityCollectionSorting.clone()");
        }
    }

    /**
     * A field named UID writes nothing, which getDescription uses to skip its separator.
     */
    protected void appendFieldDescription(EntityFieldSpecSource source,
            OrderByField field, StringBuffer sb) {
        if (field.getFieldName().equals("UID")) {
            return;
        }
        // Uses the spec title when source knows the field, else the raw field name.
        EntityFieldSpec fieldSpec = (source != null) ?
                source.getField(field.getFieldName()) : null;
        if (fieldSpec != null) {
            sb.append(fieldSpec.getFieldTitle());
        } else {
            sb.append(field.getFieldName());
        }
        StringDictionary dict = StringDictionary.getInstance();

        // Labels are looked up by key in the shared StringDictionary; a field reads as its title
        // followed by the label in parentheses.
        String m = field.isAscending() ?
                dict.getString("Label.sortingOptions.ascending.short") :
                dict.getString("Label.sortingOptions.descending.short");

        sb.append(" (").append(m).append(")");
    }

    /**
     * A separator follows a field only if that field wrote text and is not last; for fields a then
     * UID, the separator after a is cut off at the end.
     */
    public String getDescription(EntityFieldSpecSource source) {

        int size = orderFields.size();
        StringBuffer sb = new StringBuffer(20 * size);

        for (int i = 0; i < size; ++i) {
            int start = sb.length();
            appendFieldDescription(source, orderFields.get(i), sb);
            if (i < size - 1 && sb.length() > start) {
                sb.append(", ");
            }
        }
        String r = sb.toString();
        if (r.endsWith(", ")) {
            r = r.substring(0, r.length() - 2);
        }
        return r;
    }

    /**
     * Only the ordered field lists are compared, so order matters and the sorting flag of each
     * field is ignored.
     */
    public boolean equals(Object other) {
        if (other instanceof EntityCollectionSorting) {
            return orderFields.equals(((EntityCollectionSorting) other).orderFields);
        }
        return false;
    }

    public String toString() {
        return getDescription(null);
    }

    public boolean hasGroupByFields() {
        return hasGroupByFields;
    }
}
