package com.elvovia.noah.client.spec.view.collection;

import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.ref.EntityCollectionRef;

import java.awt.Dimension;

/**
 * Detail view that shows a collection held by a master entity. Its info source is a provided
 * source if one exists, otherwise the collection stored in the master's detail field.
 */
public class DetailCollectionViewSpec extends CollectionViewSpec implements DetailInfoViewSpec {

  private static final long serialVersionUID = -8129167474730425949L;

  String detailFieldName;
  String masterFieldName;
  boolean closeable;
  boolean reloadEntityOnRefresh;

  /**
   * Creates a new instance of the detail collection view spec, make sure to define the order by
   * field, described fields and the entity view spec.
   *
   * @param context the noah context
   * @param name the name of the collection spec
   * @param title the title of the collection spec
   * @param collection the entity collection
   * @param detailFieldName the name of the detail field
   * @param masterFieldName the name of the master field
   * @param entityClass the entity class
   * @param orderField the order by field
   * @param descriptionFields the description fields
   * @param entityTitle the title of the entity
   * @param rows the max number of rows of the table
   * @param cols the max number of columns of the table
   * @param fields the array of entity field specs
   * @param columnSpans the grid
   * @param details the details
   * @return a DetailCollectionViewSpec
   */
  public static DetailCollectionViewSpec createDetailCollectionViewSpec(
    NoahContext context,
    String name,
    String title,
    EntityCollection collection,
    String detailFieldName,
    String masterFieldName,
    Class<?> entityClass,
    OrderByField orderField,
    EntityFieldSpec[] descriptionFields,
    String entityTitle,
    int rows,
    int cols,
    EntityFieldSpec[] fields,
    int[][] columnSpans,
    DetailInfoViewSpec[] details
  ) throws NoahException {

    // Both factories build the spec the same way and differ only in binding a collection or a
    // collection reference.
    DetailCollectionViewSpec spec = new DetailCollectionViewSpec(name, title, detailFieldName,
      masterFieldName);
    if (collection != null) {
      spec.bindEntityCollection(context, collection);
    } else {
      // Without a collection the title becomes the key "Collection." + name, so the name "Orders"
      // gives "Collection.Orders".
      spec.setTitle("Collection." + name);
    }

    CollectionViewModeSpec browseMode = new CollectionViewModeSpec(spec,
      "collectionview.Browse");
    browseMode.setOrderByField(orderField);
    browseMode.setFields(descriptionFields);
    spec.addModeSpec(browseMode);

    // Select is copied from Browse only after Browse has its order field and fields, so the copy
    // starts from those values. Confirm is in turn copied from Select.
    CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
    spec.addModeSpec(selectMode);

    CollectionViewModeSpec confirmMode = selectMode.copy("collectionview.Confirm");
    spec.addModeSpec(confirmMode);

    // The entity spec is built last, from its own field grid and details, independently of the
    // three collection modes.
    spec.setEntitySpec(EntityViewSpec.createEntityViewSpec(context, name, entityClass, entityTitle,
      rows, cols, fields, columnSpans, details));

    return spec;
  }

  /**
   * Creates a new instance of the detail collection view spec, make sure to define the order by
   * field, described fields and the entity view spec.
   *
   * @param context the noah context
   * @param name the name of the collection spec
   * @param title the title of the collection spec
   * @param collectionRef the entity collection reference
   * @param detailFieldName the name of the detail field
   * @param masterFieldName the name of the master field
   * @param entityClass the entity class
   * @param orderField the order by field
   * @param descriptionFields the description fields
   * @param entityTitle the title of the entity
   * @param rows the max number of rows of the table
   * @param cols the max number of columns of the table
   * @param fields the array of entity field specs
   * @param columnSpans the grid
   * @param details the details
   * @return a DetailCollectionViewSpec
   */
  public static DetailCollectionViewSpec createDetailCollectionViewSpec(
    NoahContext context,
    String name,
    String title,
    EntityCollectionRef collectionRef,
    String detailFieldName,
    String masterFieldName,
    Class<?> entityClass,
    OrderByField orderField,
    EntityFieldSpec[] descriptionFields,
    String entityTitle,
    int rows,
    int cols,
    EntityFieldSpec[] fields,
    int[][] columnSpans,
    DetailInfoViewSpec[] details
  ) throws NoahException {

    // Same steps as the factory above, binding through a collection reference instead of a
    // collection.
    DetailCollectionViewSpec spec = new DetailCollectionViewSpec(name, title, detailFieldName,
      masterFieldName);
    if (collectionRef != null) {
      spec.bindEntityCollection(context, collectionRef);
    } else {
      spec.setTitle("Collection." + name);
    }

    CollectionViewModeSpec browseMode = new CollectionViewModeSpec(spec,
      "collectionview.Browse");
    browseMode.setOrderByField(orderField);
    browseMode.setFields(descriptionFields);
    spec.addModeSpec(browseMode);

    CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
    spec.addModeSpec(selectMode);

    CollectionViewModeSpec confirmMode = selectMode.copy("collectionview.Confirm");
    spec.addModeSpec(confirmMode);

    spec.setEntitySpec(EntityViewSpec.createEntityViewSpec(context, name, entityClass, entityTitle,
      rows, cols, fields, columnSpans, details));

    return spec;
  }

  /**
   * Creates a new instance of the detail collection view spec.
   *
   * @param collectionViewName the name of the collection spec
   * @param collectionTitle the title of the collection spec
   * @param detailFieldName the name of the detail field
   */
  public DetailCollectionViewSpec(String collectionViewName, String collectionTitle,
    String detailFieldName) {
    // Leaves the master field name null.
    this(collectionViewName, collectionTitle, detailFieldName, null);
  }

  /**
   * Creates a new instance of the detail collection view spec.
   *
   * @param collectionViewName the name of the collection spec
   * @param collectionTitle the title of the collection spec
   * @param detailFieldName the name of the detail field
   * @param masterFieldName the name of the master field
   */
  public DetailCollectionViewSpec(String collectionViewName, String collectionTitle,
    String detailFieldName, String masterFieldName) {

    super(collectionViewName, collectionTitle);
    this.detailFieldName = detailFieldName;
    this.masterFieldName = masterFieldName;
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
   * @throws NoahException If the info source could not be retrieved.
   */
  @Override
  public InfoSource getInfoSource(NoahContext context, InfoSource masterSource)
    throws NoahException {

    // A provided source takes precedence over reading the detail field from the master.
    InfoSource providedSource = super.getProvidedInfoSource(context, masterSource);
    if (providedSource != null) {
      return providedSource;
    }

    if (masterSource == null) {
      return null;
    }

    // The master source must be an Entity, or the cast throws. An unreadable detail field yields
    // null rather than an error.
    if (!((Entity) masterSource).canGetFieldValue(context, detailFieldName)) {
      return null;
    }

    // The detail field's value must be an EntityCollection, or the cast throws. A null field value
    // is returned as null.
    return (EntityCollection) ((Entity) masterSource).getFieldValue(context, detailFieldName);
  }

  /**
   * Adds a mode specification to the collection view spec.
   *
   * @param modeSpec the mode spec that shall be added
   */
  @Override
  public void addModeSpec(InfoViewModeSpec modeSpec) {
    // Every added mode gets these sizes, overriding any sizes set on it before. Both preferred and
    // minimum height are 300, so the height does not shrink below its preferred value.
    modeSpec.setPreferredSize(new Dimension(500, 300));
    modeSpec.setMinimumSize(new Dimension(100, 300));
    super.addModeSpec(modeSpec);
  }

  @Override
  public boolean isCloseable() {
    return closeable;
  }

  public void setCloseable(boolean closeable) {
    this.closeable = closeable;
  }

  /**
   * This class only stores this flag.
   */
  public boolean reloadEntityOnRefresh() {
    return reloadEntityOnRefresh;
  }

  public void setReloadEntityOnRefresh(boolean reloadEntityOnRefresh) {
    this.reloadEntityOnRefresh = reloadEntityOnRefresh;
  }
}
