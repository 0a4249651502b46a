/*
 * Defines one mode of an entity view. The mode has a grid of rows by cols in which each cell holds
 * one or more field specs with row and column spans, optional header fields, a title made from a
 * format and title fields, and a list of detail view specs. Each field spec placed through
 * setFieldAt is also indexed by field name in a map that getField reads, so the grid and the map
 * have to be kept in step. The mode name chooses the action buttons in createActions and sets the
 * view-only flag, both in the constructor and again when copy builds a new mode. copy makes a
 * shallow or a deep duplicate of the layout.
 */
package com.elvovia.noah.client.spec.view.entity;

import com.elvovia.noah.client.rich.view.collection.actions.CancelButton;
import com.elvovia.noah.client.rich.view.collection.actions.ConfirmButton;
import com.elvovia.noah.client.rich.view.entity.actions.InsertButton;
import com.elvovia.noah.client.rich.view.entity.actions.SaveButton;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.ObjectTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The class EntityViewModeSpec
 */
public class EntityViewModeSpec extends InfoViewModeSpec implements EntityFieldSpecSource {
  /**
   * The typed clone avoids an unchecked cast for callers. HashMap.clone is shallow, so the copy
   * shares the EntityFieldSpec objects with the original.
   */
  static class FieldSpecMap extends HashMap<String, EntityFieldSpec> {
    private static final long serialVersionUID = 7447181915514899678L;

    public FieldSpecMap clone() {
      return (FieldSpecMap) super.clone();
    }
  }

  /**
   * ArrayList.clone is shallow: the list is new, but the detail specs in it are shared with the
   * original. getDetails returns a copy made this way.
   */
  static class DetailArrayList extends ArrayList<DetailInfoViewSpec> {
    private static final long serialVersionUID = -5806336054655770513L;

    public DetailArrayList clone() {
      return (DetailArrayList) super.clone();
    }
  }

  // ****************************************************************************************
  //
  // Constants (class public definition)
  //
  // ****************************************************************************************

  /**
   * serial version UID
   */
  private static final long serialVersionUID = -5191786059578984915L;

  /**
   * unique action name for inserting the entity
   */
  public static final String INSERT_ENTITY = "InsertEntity";

  /**
   * unique action name for saving changes in entity
   */
  public static final String SAVE_ENTITY = "SaveEntity";

  // ****************************************************************************************
  //
  // Instance variables (instance protected & private)
  //
  // ****************************************************************************************

  String entityTitle;
  /**
   * setTitle sets the format and the title fields. A null format is stored as the empty string.
   */
  String titleFormat;
  String[] titleFields;
  FieldSpecMap fieldSpecs;

  EntityFieldSpec[] headerFields;
  /**
   * grid[row][col] holds the field specs of a 0-based cell, or null when the cell is empty.
   * columnSpans and rowSpans hold the spans at the same indexes and are 0 for unused cells.
   */
  EntityFieldSpec[][][] grid;
  int[][] columnSpans;
  int[][] rowSpans;
  /**
   * rows and cols are fixed when the mode is constructed and give the size of all three cell
   * arrays.
   */
  int rows;
  int cols;

  DetailArrayList details;

  /**
   * True for the mode named entityview.ViewEntity. setViewOnly can change it, but copyValuesTo
   * computes it again from the copy's own name.
   */
  boolean isViewOnly;

  // ****************************************************************************************
  //
  // Constructors (instance public)
  //
  // ****************************************************************************************

  /**
   * Creates an instance of the entity view mode spec with the given parameters
   */
  public EntityViewModeSpec(InfoViewSpec viewSpec, String name, int rows, int cols) {

    super(viewSpec, name);
    this.rows = rows;
    this.cols = cols;
    // The third dimension is left null. A cell gets an array only through setFieldAt.
    grid = new EntityFieldSpec[rows][cols][];
    columnSpans = new int[rows][cols];
    rowSpans = new int[rows][cols];
    fieldSpecs = new FieldSpecMap();

    // this is ugly as hell... (but will do the trick for now)
    isViewOnly = name.equals("entityview.ViewEntity");

    // createActions reads the mode name set by super. details is created after this call, so
    // createActions must not use details.
    createActions();
    details = new DetailArrayList();
  }

  // ****************************************************************************************
  //
  // Public methods (instance public)
  //
  // ****************************************************************************************

  public EntityViewModeSpec copy(String copyModeName) {
    // The one-argument copy makes a shallow copy.
    return copy(copyModeName, false);
  }

  public EntityViewModeSpec copy(String copyModeName, boolean deep) {
    // The constructor already allocates a fresh grid, span arrays and map and builds the actions.
    // copyValuesTo then replaces these with values taken from this mode.
    EntityViewModeSpec copyMode = new EntityViewModeSpec(getViewSpec(), copyModeName, rows, cols);
    copyValuesTo(copyMode, deep);
    return copyMode;
  }

  protected void copyValuesTo(InfoViewModeSpec copy, boolean deep) {
    super.copyValuesTo(copy, deep);

    EntityViewModeSpec copyMode = (EntityViewModeSpec) copy;

    // Rebuilds the copy's action bar for the copy's own mode name after super.copyValuesTo has
    // run.
    copyMode.createActions();

    copyMode.entityTitle = entityTitle != null ? new String(entityTitle) : null;
    copyMode.titleFormat = titleFormat != null ? new String(titleFormat) : null;
    // The array is new, but the title field strings are shared.
    copyMode.titleFields = titleFields != null ? titleFields.clone() : null;

    // A deep copy clones the header fields and the grid through ObjectTools.deepClone. It then
    // rebuilds fieldSpecs from the cloned cells, so getField on the copy returns the cloned specs.
    // Only fields that are found in grid cells go into the new map.
    if (deep) {
      copyMode.fieldSpecs = new FieldSpecMap();
      copyMode.headerFields = headerFields != null
        ? (EntityFieldSpec[]) ObjectTools.deepClone(headerFields)
        : null;
      copyMode.grid = grid != null
        ? (EntityFieldSpec[][][]) ObjectTools.deepClone(grid)
        : null;
      // copy field specs to map (base on grid)
      for (int row = 0; row < rows; row++) {
        // The copy has the same rows and cols as this mode, so these indexes fit the cloned grid.
        for (int col = 0; col < cols; col++) {
          EntityFieldSpec[] cellFields = copyMode.grid[row][col];
          if (cellFields != null) {
            for (int y = 0; y < cellFields.length; y++) {
              // If two cells hold specs with the same field name, the spec visited later wins.
              // Cells are visited row by row, then column by column.
              copyMode.fieldSpecs.put(cellFields[y].getFieldName(), cellFields[y]);
            }
          }
        }
      }
    } else {
      // The map, the header array and the outer grid array are new, but the field specs are
      // shared. grid.clone copies only the first level, so both modes share their row arrays:
      // setFieldAt on either mode changes the cells of both, while each mode's map changes only in
      // that mode.
      copyMode.fieldSpecs = fieldSpecs != null ? fieldSpecs.clone() : null;
      copyMode.headerFields = headerFields != null ? headerFields.clone() : null;
      copyMode.grid = grid != null ? grid.clone() : null;
    }

    // Both copy modes clone the span arrays to one level only, so their row arrays stay shared
    // with the original.
    copyMode.columnSpans = columnSpans != null ? columnSpans.clone() : null;
    copyMode.rowSpans = rowSpans != null ? rowSpans.clone() : null;
    // The list is new, but the detail specs in it are shared with the original.
    copyMode.details = details != null ? details.clone() : null;

    // this is ugly as hell... (but will do the trick for now)
    copyMode.isViewOnly = copyMode.getModeName().equals("entityview.ViewEntity");
  }

  // ****************************************************************************************
  //
  // Property accessors (instance public)
  //
  // ****************************************************************************************

  /**
   * Sets title of this detail specification (in default implementation)
   */
  public void setTitle(String entityTitle) {
    // Uses an empty format and no title fields.
    setTitle(null, entityTitle, null);
  }

  public void setTitle(String titleFormat, String title, String[] titleFields) {
    // if we have a shared string expression, take it
    // otherwise take directly
    StringDictionary stringDictionary = StringDictionary.getInstance();
    // If the dictionary has the key "Entity." + title, the stored text is used; otherwise the
    // title is used as given. For example, title Customer with the key Entity.Customer present
    // gives that entry's text.
    if (stringDictionary.stringExists("Entity." + title)) {
      this.entityTitle = stringDictionary.getString("Entity." + title);
    } else {
      this.entityTitle = title;
    }

    this.titleFormat = titleFormat == null ? "" : titleFormat;
    this.titleFields = titleFields;
  }

  public final String getEntityTitle() {
    return entityTitle;
  }

  public final String getTitleFormat() {
    return titleFormat;
  }

  public final String[] getTitleFields() {
    return titleFields;
  }

  public int getRowCount() {
    return rows;
  }

  public int getColumnCount() {
    return cols;
  }

  public void setHeaderFields(EntityFieldSpec[] fields) {
    this.headerFields = fields;
  }

  public EntityFieldSpec[] getHeaderFields() {
    return headerFields;
  }

  public void setFieldAt(int row, int col, EntityFieldSpec field) {
    // Places the field in a 1-based cell with row span and column span of 1.
    setFieldAt(row, col, 1, 1, field);
  }

  public void setFieldAt(int row, int col, int columnSpan, EntityFieldSpec field) {
    setFieldAt(row, col, 1, columnSpan, field);
  }

  public void setFieldAt(int row, int col, int rowSpan, int columnSpan, EntityFieldSpec field) {
    // convert from row/col (1,1) base to (0,0)
    row--;
    col--;
    // Positions are 1-based, and positions outside the grid are ignored without error. For
    // example, with rows 3, row 4 becomes index 3 and the method returns. Spans are stored as
    // given and are not checked against the edges of the grid.
    if (row < 0 || row >= rows) {
      return;
    }
    if (col < 0 || col >= cols) {
      return;
    }

    // The new array replaces the cell's previous specs in the grid, but those specs stay in
    // fieldSpecs unless the new field has the same name. field must not be null, because its name
    // is read.
    EntityFieldSpec[] fields = new EntityFieldSpec[] { field };
    grid[row][col] = fields;
    columnSpans[row][col] = columnSpan;
    rowSpans[row][col] = rowSpan;
    fieldSpecs.put(field.getFieldName(), field);
  }

  public void setFieldAt(int row, int col, EntityFieldSpec[] fields) {
    setFieldAt(row, col, 1, 1, fields);
  }

  public EntityFieldSpec getField(String fieldName) {
    // Returns null for unknown names. Header fields are not in this map.
    return fieldSpecs.get(fieldName);
  }

  public void setFieldAt(int row, int col, int columnSpan, EntityFieldSpec[] fields) {
    setFieldAt(row, col, 1, columnSpan, fields);
  }

  public void setFieldAt(int row, int col, int rowSpan, int columnSpan, EntityFieldSpec[] fields) {
    // convert from row/col (1,1) base to (0,0)
    row--;
    col--;
    if (row < 0 || row >= rows) {
      return;
    }
    if (col < 0 || col >= cols) {
      return;
    }

    // Copies the caller's array, so later changes to that array do not change the cell. fields and
    // each of its elements must not be null.
    EntityFieldSpec[] cellFields = new EntityFieldSpec[fields.length];
    for (int index = 0; index < cellFields.length; index++) {
      EntityFieldSpec field = fields[index];
      cellFields[index] = field;
      fieldSpecs.put(field.getFieldName(), field);
    }

    grid[row][col] = cellFields;
    columnSpans[row][col] = columnSpan;
    rowSpans[row][col] = rowSpan;
  }

  public void updateFieldNames() {
    // Re-keys the map by each spec's current field name, which is needed after setFieldName has
    // renamed a spec. If two specs now have the same name, only one is kept, and HashMap iteration
    // order decides which one.
    FieldSpecMap updatedFieldSpecs = new FieldSpecMap();

    Iterator<String> names = fieldSpecs.keySet().iterator();
    while (names.hasNext()) {
      String name = names.next();
      EntityFieldSpec field = fieldSpecs.get(name);

      updatedFieldSpecs.put(field.getFieldName(), field);
    }

    // replace map with updated contents
    fieldSpecs.clear();
    fieldSpecs = updatedFieldSpecs;
  }

  public EntityFieldSpec[][][] getGrid() {
    // Returns the internal array. Writing through it changes this mode but does not update the map
    // that getField reads.
    return grid;
  }

  public int[][] getColumnSpans() {
    return columnSpans;
  }

  public int[][] getRowSpans() {
    return rowSpans;
  }

  public boolean hasDetails() {
    return !details.isEmpty();
  }

  /**
   * Returns true only if at least one detail is a DetailCollectionViewSpec. If the list holds only
   * detail entity views, the result is false.
   */
  public boolean hasCollectionDetails() {
    if (details.isEmpty()) {
      return false;
    }

    int size = details.size();
    for (int i = 0; i < size; i++) {
      if (details.get(i) instanceof DetailCollectionViewSpec) {
        return true;
      }
    }

    return false;
  }

  public void removeDetail(String detailName) {
    // Removes only the first detail whose name matches. If no name matches, the list is not
    // changed.
    int size = details.size();
    for (int i = 0; i < size; i++) {
      if (details.get(i).getName().equals(detailName)) {
        details.remove(i);
        return;
      }
    }
  }

  public void removeDetails() {
    details.clear();
  }

  public void addDetail(DetailInfoViewSpec detailSpec) {
    // Duplicates are allowed, and insertion order is kept.
    details.add(detailSpec);
  }

  public ArrayList<DetailInfoViewSpec> getDetails() {
    // Changes to the returned list do not affect this mode, but the detail specs in it are shared.
    return details.clone();
  }

  // ****************************************************************************************
  //
  // Public methods remaining (instance public) - in sorted order
  //
  // ****************************************************************************************

  public boolean isViewOnly() {
    return isViewOnly;
  }

  public void setViewOnly(boolean isViewOnly) {
    this.isViewOnly = isViewOnly;
  }

  // ****************************************************************************************
  //
  // Non-public methods (instance protected & private) - in sorted order
  //
  // ****************************************************************************************

  protected void createActions() {
    // Four known mode names each clear and refill an action bar. ViewEntity gets Cancel; AddEntity
    // gets Insert and Cancel; EditEntity gets Save and Cancel, all on the main bar. Confirm uses
    // the bottom bar, adding Confirm with the flag true and then Cancel. Any other mode name
    // leaves both bars untouched.
    ActionBarSpec actionBar = null;

    if (getModeName().equals("entityview.ViewEntity")) {
      actionBar = getMainActionBar();
      actionBar.removeAllActions();
      actionBar.addAction(new ActionButtonSpec("Cancel", CancelButton.class));
    } else if (getModeName().equals("entityview.AddEntity")) {
      actionBar = getMainActionBar();
      actionBar.removeAllActions();
      actionBar.addAction(
        new ActionButtonSpec(EntityViewModeSpec.INSERT_ENTITY, InsertButton.class));
      actionBar.addAction(new ActionButtonSpec("Cancel", CancelButton.class));
    } else if (getModeName().equals("entityview.EditEntity")) {
      actionBar = getMainActionBar();
      actionBar.removeAllActions();
      actionBar.addAction(new ActionButtonSpec(EntityViewModeSpec.SAVE_ENTITY, SaveButton.class));
      actionBar.addAction(new ActionButtonSpec("Cancel", CancelButton.class));
    } else if (getModeName().equals("entityview.Confirm")) {
      actionBar = getBottomActionBar();
      actionBar.removeAllActions();
      actionBar.addAction(new ActionButtonSpec("Confirm", ConfirmButton.class), true);
      actionBar.addAction(new ActionButtonSpec("Cancel", CancelButton.class));
    }

    // A separator is added only after a bar that was just rebuilt.
    if (actionBar != null) {
      actionBar.addSeparator();
    }
  }
}
