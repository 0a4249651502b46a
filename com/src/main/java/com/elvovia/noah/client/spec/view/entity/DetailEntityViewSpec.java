package com.elvovia.noah.client.spec.view.entity;

import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.InfoSource;

/**
 * The Class DetailEntityViewSpec.
 * <p>
 * The detail entity view spec controls 1:1 gooey creation for a DetailEntityViewSpec. It defines
 * the template for the information that shall be displayed on detail view.
 * </p>
 *
 */
public class DetailEntityViewSpec extends EntityViewSpec implements DetailInfoViewSpec {

  private static final long serialVersionUID = 5804591208705136741L;

  String detailEntityTitle;
  String detailFieldName;
  String masterFieldName;
  boolean closeable;

  /**
   * Creates a new instance of the detail entity view spec.
   * 
   * @param entityViewName the name of the detail entity view spec.
   * @param entityViewTitle the title of the detail entity view spec.
   * @param detailEntityClass the class of the detail entity
   * @param detailEntityTitle the title of the detail entity
   * @param detailFieldName the detail field name
   */
  public DetailEntityViewSpec(String entityViewName, String entityViewTitle,
    Class<?> detailEntityClass, String detailEntityTitle, String detailFieldName) {
    // The detail entity title is passed as the name that the next constructor looks up in the
    // dictionary. The master field name stays null.
    this(entityViewName, entityViewTitle, detailEntityClass, detailEntityTitle, detailFieldName,
      null);
  }

  /**
   * Creates a new instance of the detail entity view spec.
   * 
   * @param entityViewName the name of the detail entity view spec.
   * @param entityViewTitle the title of the detail entity view spec.
   * @param entityClass the class of the entity
   * @param detailEntityName the name of the detail entity
   * @param detailFieldName the detail field name
   * @param masterFieldName the master field name
   */
  public DetailEntityViewSpec(String entityViewName, String entityViewTitle, Class<?> entityClass,
    String detailEntityName, String detailFieldName, String masterFieldName) {

    super(entityViewName, entityViewTitle, entityClass);
    StringDictionary dictionary = StringDictionary.getInstance();
    // The title is always taken from the dictionary key "Entity." + detailEntityName, for example
    // "Entity.Customer", with no check that the key exists.
    this.detailEntityTitle = dictionary.getString("Entity." + detailEntityName);
    this.detailFieldName = detailFieldName;
    this.masterFieldName = masterFieldName;
  }

  /**
   * Gets the entity title
   * 
   * @return the entity title
   */
  @Override
  public String getTitle() {
    // Returns the dictionary title, not the entityViewTitle passed to the superclass.
    return detailEntityTitle;
  }

  /**
   * Gets the name of the detail Field
   * 
   * @return the name of the detail field
   */
  @Override
  public String getDetailFieldName() {
    return detailFieldName;
  }

  /**
   * Gets the name of the master Field
   * 
   * @return the name of the master field
   */
  @Override
  public String getMasterFieldName() {
    return masterFieldName;
  }

  /**
   * Gets the info source for the info view
   * 
   * @param context the noah context
   * @param masterSource the master source of the detail
   * @return the info source
   * @throws NoahException If the info source could not be retrieved.
   */
  @Override
  public InfoSource getInfoSource(NoahContext context, InfoSource masterSource)
    throws NoahException {

    // Same resolution order as for collection details, but the detail field must hold an Entity.
    InfoSource providedSource = super.getProvidedInfoSource(context, masterSource);
    if (providedSource != null) {
      return providedSource;
    }
    if (masterSource == null) {
      return null;
    }
    if (!((Entity) masterSource).canGetFieldValue(context, detailFieldName)) {
      return null;
    }
    // A non-Entity field value makes the cast throw. A null value is returned as null.
    return (Entity) ((Entity) masterSource).getFieldValue(context, detailFieldName);
  }
  
  @Override
  public boolean isCloseable() {
    return closeable;
  }

  public void setCloseable(boolean closeable) {
    this.closeable = closeable;
  }
}
