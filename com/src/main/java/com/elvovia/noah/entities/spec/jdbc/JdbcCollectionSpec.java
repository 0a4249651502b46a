/*
 * Describes how one entity collection is stored in a JDBC table: the table name, the entity class
 * and its allowed subclasses, and the field mappings. Each mapping is indexed by field name and by
 * accessor name, so either name finds it; the constructor seeds the uid, version, definition
 * version and origin columns. Missing mappings for dotted Ref paths or typed field references are
 * built on demand and cached by field name.
 */
package com.elvovia.noah.entities.spec.jdbc;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.ref.EntityFieldRef;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * This is an implementation of the entity collection specification that uses a
 * database to store entities
 *
 */

public class JdbcCollectionSpec implements EntityCollectionSpec {

  /**
   * Serialize ID
   */
  private static final long serialVersionUID = 8269798151530288200L;
  String name;
  String tableName;
  boolean isTemporary;
  boolean isView;

  Class entityClass;
  Class[] entitySubClasses;
  LinkedHashMap<String, FieldMapping> fieldMappings;
  LinkedHashMap<String, FieldMapping> fieldAccessorMappings;

  public JdbcCollectionSpec(String name, String table, Class entityClass) {
    this(name, table, entityClass, false);
  }

  public JdbcCollectionSpec(String name, String table, Class entityClass, boolean isTemporary) {
    this.name = name;
    // Dots are replaced, so a qualified name such as "app.items" becomes the single table name
    // "app_items".
    this.tableName = table.replace('.', '_');
    this.isTemporary = isTemporary;
    this.entityClass = entityClass;
    this.fieldMappings = new LinkedHashMap<String, FieldMapping>();
    this.fieldAccessorMappings = new LinkedHashMap<String, FieldMapping>();
    // Load default field mappings
    this.setFieldMapping(new FieldMapping("uid", "jfxuid", "UID"));
    this.setFieldMapping(new FieldMapping("version", "jfxversion"));
    this.setFieldMapping(new FieldMapping("definitionVersion", "jfxdefversion"));
    EntityRefMapping mapping = new EntityRefMapping("originRef", "jfxorigin", "origin", null);
    // The origin reference uses the base reference style instead of the default simple one.
    mapping.setReferenceStyle(EntityRefMapping.REFERENCE_STYLE_BASE);
    this.setFieldMapping(mapping);
  }

  @Override
  public String getName() {
    return name;
  }

  public String getTableName() {
    return tableName;
  }

  @Override
  public Class getEntityClass() {
    return entityClass;
  }

  public void setEntitySubClasses(Class[] entityClasses) {
    int count = entityClasses.length;
    for (int i = 0; i < count; i++) {
      // Each class must be the entity class or a subclass of it; the first one that is not aborts
      // the call and leaves the previous array in place.
      if (!entityClass.isAssignableFrom(entityClasses[i])) {
        throw new IllegalArgumentException(
                entityClasses[i].getName() + "is not a sub-class of " + entityClass.getName());
      }
    }
    entitySubClasses = entityClasses;
  }

  public Class[] getEntitySubClasses() {
    if (entitySubClasses == null) {
      entitySubClasses = new Class[0];
    }
    return entitySubClasses;
  }

  public void setFieldMapping(FieldMapping mapping) {
    fieldMappings.put(mapping.getFieldName(), mapping);
    // A later mapping with the same field or accessor name replaces the earlier one in that map.
    fieldAccessorMappings.put(mapping.getAccessorName(), mapping);
  }

  public FieldMapping getFieldMapping(String name) {
    FieldMapping mapping = fieldMappings.get(name);
    if (mapping == null) {
      mapping = fieldAccessorMappings.get(name);
    }
    if (mapping == null) {
      // A dotted name such as "owner.name" is served when a field "ownerRef" exists: a
      // ReferencedFieldMapping is built and cached under the full dotted name. A leading dot
      // (index 0) or no such field returns null.
      int index = name.indexOf(".");
      if (index > 0) {
        String baseFieldName = name.substring(0, index);
        if (fieldMappings.containsKey(baseFieldName + "Ref")) {
          mapping = new ReferencedFieldMapping(name, baseFieldName + "Ref");
          fieldMappings.put(name, mapping);
        }
      }
    }
    return mapping;
  }

  protected FieldMapping getFieldMapping(EntityFieldRef fieldRef) throws NoahException {
    String fieldName = fieldRef.getFieldName();
    FieldMapping mapping = fieldMappings.get(fieldName);
    if (mapping == null) {
      mapping = getDefaultMapping(fieldRef);
      // The default is cached only by field name, not in the accessor map.
      fieldMappings.put(fieldName, mapping);
    }
    return mapping;
  }

  public FieldMapping getDefaultMapping(EntityFieldRef fieldRef) throws NoahException {
    String fieldName = fieldRef.getFieldName();
    Class type = fieldRef.getType();
    FieldMapping mapping = null;
    try {
      // Strings get 256 characters, and double, Double and BigDecimal get 10 digits with 2
      // decimals; any other type gets a plain mapping.
      if (type == String.class) {
        mapping = new CharacterFieldMapping(fieldName, fieldName, 256);
      } else if (type == Double.class || type == double.class || type == BigDecimal.class) {
        mapping = new DecimalFieldMapping(fieldName, fieldName, 10, 2);
      } else {
        mapping = new FieldMapping(fieldName, fieldName);
      }
    } catch (Exception ex) {
      throw NoahException.toNoahException(ex);
    }
    return mapping;
  }

  public boolean isTemporary() {
    return isTemporary;
  }

  public boolean isView() {
    return isView;
  }

  public void setView(boolean isView) {
    this.isView = isView;
  }

}
