/*
 * Resolves entity field names into EntityFieldRef objects and caches them per entity class name
 * and per requested name. Names may be dotted paths and may end in an aggregate suffix such as
 * .sum. getField is the central entry point: getFields and getParentField both go through it, and
 * the suffix helpers decide whether the last dotted segment is split off as an aggregate spec.
 * determineFieldNames derives a class's field list from its public getters and is-methods by
 * reflection, and getFieldTitle looks up a display title in the shared StringDictionary.
 */
package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.ref.EntityFieldPathRef;
import com.elvovia.noah.entities.ref.EntityFieldRef;
import com.elvovia.noah.entities.ref.EntityFieldSimpleRef;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Helper class for name to runtime mapping of entity fields.
 */
public class EntityFields {

    public static final String AVERAGE_SUFFIX = ".average";
    public static final String MIN_SUFFIX = ".min";
    public static final String MAX_SUFFIX = ".max";
    public static final String SUM_SUFFIX = ".sum";
    public static final String COUNT_FIELDNAME = ".count";

    /**
     * Recognised aggregate suffixes, each with its leading dot; filled once in the static block
     * and only read afterwards.
     */
    static HashSet<String> suffixes = new HashSet<>(10);

    static {
        suffixes.add(AVERAGE_SUFFIX);
        suffixes.add(MIN_SUFFIX);
        suffixes.add(MAX_SUFFIX);
        suffixes.add(SUM_SUFFIX);
        suffixes.add(COUNT_FIELDNAME);
    }

    /**
     * Two-level cache: the outer key is the entity class name, and the inner key is the field name
     * exactly as requested, suffix included. The outer map is guarded by locking it, and each
     * inner map by locking itself.
     */
    static HashMap<String, HashMap<String, EntityFieldRef>> fieldCaches = new HashMap<>();


    public static boolean isAggregateFieldName(String fieldName) {
        // Only the text from the last dot is tested, so "a.b.sum" yields ".sum" and matches, while
        // a name without a dot is never an aggregate.
        var dot = fieldName.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        var suffix = fieldName.substring(dot);
        return suffixes.contains(suffix);
    }

    /**
     * Extracts the aggregate suffix if the field name has one,
     * otherwise returns null.
     */
    public static String getAggregateSuffix(String fieldName) {
        var dot = fieldName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        var suffix = fieldName.substring(dot);
        if (suffixes.contains(suffix)) {
            return suffix;
        } else {
            return null;
        }
    }

    /**
     * Returns the parent field to fieldName: e.g. for "a123.b456.c456", this would
     * return field "a123.b456" in entityClass.
     */
    public final static EntityFieldRef getParentField(Class entityClass, String fieldName)
            throws NoahException {
        // A name without a dot has no parent, so null is returned instead of doing a lookup.
        var last = fieldName.lastIndexOf(".");
        if (last < 0) {
            return null;
        }
        var namePart = fieldName.substring(0, last);
        return getField(entityClass, namePart);
    }

    public final static EntityFieldRef[] getFields(Class entityClass, String[] fieldNames) throws NoahException {
        int len = fieldNames.length;
        EntityFieldRef[] result = new EntityFieldRef[len];
        for (int i = 0; i < len; i++) {
            result[i] = getField(entityClass, fieldNames[i]);
        }
        return result;
    }

    public final static EntityFieldRef getField(Class entityClass, String fieldName) throws NoahException {
        HashMap<String, EntityFieldRef> fields;
        // The lookup and creation of the per-class map must be atomic; otherwise two threads could
        // each install their own map and lose cached entries.
        synchronized (fieldCaches) {
            fields = fieldCaches.get(entityClass.getName());
            if (fields == null) {
                fields = new HashMap<>();
                fieldCaches.put(entityClass.getName(), fields);
            }
        }
        EntityFieldRef result;
        synchronized (fields) {
            result = fields.get(fieldName);

            // Build a new field object and cache it.
            if (result == null) {
                // The full requested name, suffix included, stays the cache key because fieldName
                // is shortened below.
                String cacheKey = fieldName;

                String aggrSpec = null;
                // A bare ".count" has its dot at index 0 and would be stripped to an empty name,
                // so it is excluded here and built as a special simple field. Example: "price.sum"
                // gives aggrSpec ".sum" and fieldName "price"; "order.price.max" gives ".max" and
                // "order.price".
                if (!fieldName.equals(COUNT_FIELDNAME) && isAggregateFieldName(fieldName)) {
                    var dot = fieldName.lastIndexOf('.');
                    aggrSpec = fieldName.substring(dot);
                    fieldName = fieldName.substring(0, dot);
                }

                // If it is a simple field without paths
                if (fieldName.equals(COUNT_FIELDNAME)) {
                    result = new EntityFieldSimpleRef(entityClass, fieldName);
                } else if (fieldName.indexOf(".") < 0) {
                    result = new EntityFieldSimpleRef(entityClass, fieldName, aggrSpec);
                } else {
                    // A dot remaining after the suffix is removed marks a dotted path, which gets
                    // a path reference instead of a simple one.
                    result = new EntityFieldPathRef(entityClass, fieldName, aggrSpec);
                }
                fields.put(cacheKey, result);
            }
        }

        return result;
    }

    public final static String[] determineFieldNames(Class entityClass) throws NoahException {
        Method[] methods = entityClass.getMethods();
        int len = methods.length;
        ArrayList<String> fields = new ArrayList<String>(len);
        // UID and version are always listed first, ahead of any getter-derived names.
        fields.add("UID");
        fields.add("version");

        for (int i = 0; i < len; i++) {
            String name = methods[i].getName();
            Class declaringClass = methods[i].getDeclaringClass();
            int modifiers = methods[i].getModifiers();

            // Any getX() not declared by the framework base types, and any isX(), is a field.
            if (Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
                // Don't recognize static or non public methods
            } else if (name.startsWith("get") && declaringClass != AbstractEntity.class &&
                    declaringClass != Entity.class && declaringClass != InfoSource.class &&
                    !name.equals("getClass")) {
                // Strips "get" and lower-cases the first letter, so getTotalPrice becomes
                // totalPrice.
                String fieldName = name.substring(3);
                fields.add(Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1));
            } else if (name.startsWith("is") && !name.equals("isPersistent") && !name.equals("isFieldRequired")) {
                String fieldName = name.substring(2);
                fields.add(Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1));
            }
        }

        // Convert to String[]
        len = fields.size();
        String[] result = new String[len];
        for (int i = 0; i < len; i++) {
            result[i] = fields.get(i);
        }
        return result;
    }

    /**
     * Return a field title defined using Noah's internal StringDictionary.
     */
    public static String getFieldTitle(String collectionName, String name) {
        StringDictionary dict = StringDictionary.getInstance();
        StringBuffer buf = new StringBuffer(80);
        // The key has the form Collection.<collectionName>.<name>; when the dictionary lacks it,
        // the key itself is returned in square brackets.
        buf.append("Collection.").append(collectionName).append('.').append(name);
        String key = buf.toString();

        if (dict.stringExists(key)) {
            return dict.getString(key);
        } else {
            return '[' + key + ']';
        }
    }

}
