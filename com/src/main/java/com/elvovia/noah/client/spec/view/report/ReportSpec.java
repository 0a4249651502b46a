/*
 * Holds the settings for one report run: a name, a definition file, named parameters, an optional
 * filter and sorting, a row cap, and an optional view mode and parent source that override the
 * defaults. Being Serializable, its parameter values must be serializable for a spec to be written
 * out.
 */
package com.elvovia.noah.client.spec.view.report;

import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.EntityCollectionSorting;

import java.io.Serializable;
import java.util.HashMap;

public class ReportSpec
  implements Serializable
{
  private static final long serialVersionUID = -7691647506837135393L;
  String name;
  CollectionViewModeSpec viewSpecOverride;
  InfoSource parentOverride;
  String definitionFile;
  HashMap<String, Object> parameters;
  CollectionViewFilter filter;
  EntityCollectionSorting sorting;
  int maxRows;

  /**
   * Takes the report name from the overriding mode's view spec, so viewSpecOverride must not be
   * null; the two-argument constructor runs first and sets up the parameter map and row cap.
   */
  public ReportSpec(CollectionViewModeSpec viewSpecOverride, InfoSource parentOverride, String definitionFile)
  {
    this(viewSpecOverride.getViewSpec().getName(), definitionFile);
    this.viewSpecOverride = viewSpecOverride;
    this.parentOverride = parentOverride;
  }

  public ReportSpec(String name, String definitionFile)
  {
    this.name = name;
    this.definitionFile = definitionFile;
    // The map is created here and never replaced, so the parameter methods never meet a null map.
    this.parameters = new HashMap();
    // Default row cap until setMaxRows changes it.
    this.maxRows = 500;
  }

  public String getName() {
    return this.name;
  }

  public String getDefinitionFile() {
    return this.definitionFile;
  }

  /**
   * Merges rather than replaces: same keys are overwritten, others kept, and a null map is
   * ignored.
   */
  public void setParameters(HashMap<String, Object> properties) {
    if (properties != null)
      this.parameters.putAll(properties);
  }

  public void setParameter(String name, Object value) {
    this.parameters.put(name, value);
  }

  public Object getParameter(String name) {
    return this.parameters.get(name);
  }

  /**
   * Returns the live map, so a caller's edits change this spec.
   */
  public HashMap<String, Object> getParameters() {
    return this.parameters;
  }

  public int getMaxRows() {
    return this.maxRows;
  }

  public void setMaxRows(int maxRows) {
    this.maxRows = maxRows;
  }

  public CollectionViewModeSpec getViewSpecOverride() {
    return this.viewSpecOverride;
  }

  public InfoSource getParentOverride() {
    return this.parentOverride;
  }

  public CollectionViewFilter getFilter() {
    return this.filter;
  }

  public void setFilter(CollectionViewFilter filter) {
    this.filter = filter;
  }

  public EntityCollectionSorting getSorting() {
    return this.sorting;
  }

  public void setSorting(EntityCollectionSorting sorting) {
    this.sorting = sorting;
  }
}
