/*
 * Describes how one field of an entity is shown and edited in an entity view: the collection and
 * entity class it belongs to, its title, width and height, and its editable, visible, required and
 * refresh flags. Subclasses supply the type code and the conversion between a value and its text
 * through format and parse. The constructor looks up the title and sets the defaults. The entity
 * class is kept both as a transient Class and as its name, so getEntityClass can load the class
 * again after deserialization. A ValueChangeHandler can be attached to react when the field's
 * value changes in an EntityView.
 */
package com.elvovia.noah.client.spec.view.entity;

import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.ref.EntityFieldRef;

import java.io.Serializable;

/**
 * The abstract class EntityFieldSpec.
 */
public abstract class EntityFieldSpec implements Serializable, Cloneable {

  // ****************************************************************************************
  //
  // Constants (class public)
  //
  // ****************************************************************************************

  private static final long serialVersionUID = -802651402690688505L;
  /**
   * Constant that identifies numeric fields
   */
  public static final int NUMERIC = 1;

  /**
   * Constant that identifies alphanumeric fields.
   */
  public static final int ALPHANUMERIC = 2;

  /**
   * Constant that identifies boolean fields.
   */
  public static final int BOOLEAN = 3;

  /**
   * Constant that identifies date fields.
   */
  public static final int DATE = 4;

  /**
   * Constant that identifies entity fields.
   */
  public static final int ENTITY = 5;

  /**
   * Like the constants above, this is a type code that getType implementations can return.
   */
  public static final int OBJECT = 6;

  public static final int SOUND = 7;

  // ****************************************************************************************
  //
  // Implementation: Interface
  //
  // ****************************************************************************************

  public interface ValueChangeHandler extends Serializable {

    /**
     * Receives the view and the spec of the field that changed. The interface extends Serializable
     * so that a handler held in changeHandler can be serialized with the spec.
     */
    public void valueChanged(NoahContext context, EntityView entityView,
      EntityFieldSpec fieldSpec) throws NoahException;
  }

  // ****************************************************************************************
  //
  // Instance variables (instance protected & private)
  //
  // ****************************************************************************************

  String collectionName;
  /**
   * Only the class name is serialized, because entityClass is transient. After deserialization
   * entityClass is null until getEntityClass loads it again from this name.
   */
  String entityClassName;
  transient Class<?> entityClass;

  protected String fieldName;
  protected String fieldTitle;
  protected boolean editable;
  protected boolean visible;
  protected boolean required;
  protected int width;
  protected int height;
  protected boolean refreshOnChange;
  /**
   * Stays null unless setChangeHandler is called, because the constructor does not set it.
   */
  protected ValueChangeHandler changeHandler;

  // ****************************************************************************************
  //
  // Constructors (instance public)
  //
  // ****************************************************************************************

  /**
   * Standard constructor creates class, collection and field
   * 
   * @param collectionName the name of the entity collection
   * @param entityClass the class of the entity
   * @param fieldName the name of the field
   */
  public EntityFieldSpec(String collectionName, Class<?> entityClass, String fieldName) {

    // entityClass must not be null, because its name is read on the next lines.
    this.collectionName = collectionName;
    this.entityClass = entityClass;
    entityClassName = entityClass.getName();
    this.fieldName = fieldName;

    // The title is looked up by collection name and field name. setFieldTitle can replace it
    // later.
    fieldTitle = EntityFields.getFieldTitle(collectionName, fieldName);
    // Defaults: editable, visible, optional, width 20, height 1, and no refresh on change.
    editable = true;
    visible = true;
    required = false;
    width = 20;
    height = 1;
    refreshOnChange = false;
  }

  /**
   * Performs a shallow copy
   */
  public EntityFieldSpec clone() {
    // Object.clone does not throw here because the class implements Cloneable. The copy shares
    // changeHandler and the Class object with the original.
    try {
      return (EntityFieldSpec) super.clone();
    } catch (Exception exc) {
      throw new InternalError("EntityFieldSpec.clone()");
    }
  }

  // ****************************************************************************************
  //
  // Abstract methods (instance public)
  //
  // ****************************************************************************************

  public abstract int getType();

  // ****************************************************************************************
  //
  // Public methods remaining (instance public) - in sorted order
  //
  // ****************************************************************************************

  public String getFieldName() {
    return fieldName;
  }

  public EntityFieldRef getField() throws NoahException {
    // Goes through getEntityClass so it also works after deserialization, and uses the current
    // fieldName so it follows setFieldName.
    return EntityFields.getField(getEntityClass(), getFieldName());
  }

  /**
   * Maps that are keyed by the old name are not updated. EntityViewModeSpec.updateFieldNames
   * rebuilds its map for this case.
   */
  public void setFieldName(String value) {
    fieldName = value;
  }

  public String getCollectionName() {
    return collectionName;
  }

  public void setCollectionName(String value) {
    collectionName = value;
  }

  public void setEntityClass(Class<?> entityClass) {
    // Keeps entityClassName in step with the class so that serialization stores the new class.
    this.entityClass = entityClass;
    entityClassName = entityClass.getName();
  }

  public String getFieldTitle() {
    return fieldTitle;
  }

  public void setFieldTitle(String value) {
    fieldTitle = value;
  }

  public Class<?> getEntityClass() {
    // Loads the class by name only when the transient field is null. If loading fails, the
    // exception is swallowed and null is returned, so callers must handle null. The next call
    // tries to load it again.
    if (entityClass == null) {
      try {
        entityClass = Class.forName(entityClassName);
      } catch (Exception ex) {
        // optimistic handling, if class does not exist anymore
        // don't worry about it (well, entity may be displayed broken)
      }
    }

    return entityClass;
  }

  public abstract String format(Object value);

  public abstract Object parse(String string);

  public boolean isEditable() {
    return editable;
  }

  public boolean isVisible() {
    return visible;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public boolean refreshOnChange() {
    return refreshOnChange;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setRefreshOnChange(boolean refreshOnChange) {
    this.refreshOnChange = refreshOnChange;
  }

  public ValueChangeHandler getChangeHandler() {
    return changeHandler;
  }

  public void setChangeHandler(ValueChangeHandler changeHandler) {
    this.changeHandler = changeHandler;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  /**
   * Produces text such as "price (in Orders)".
   */
  public String toString() {
    return fieldName + " (in " + collectionName + ")";
  }

}
