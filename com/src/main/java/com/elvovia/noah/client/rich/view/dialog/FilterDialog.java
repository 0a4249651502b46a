/*
 * Declares a confirmable dialog that builds a collection view filter from a list of field names
 * and a starting filter.
 */
package com.elvovia.noah.client.rich.view.dialog;

import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.common.NoahException;

/**
 * The filter dialog allows to create a {@link CollectionViewFilter}.
 * 
 */
public interface FilterDialog
  extends ConfirmDialog
{
  public CollectionViewFilter getFilter();

  /**
   * May throw a NoahException while opening.
   */
  public void open(
    CollectionView opener,
    String[] filterableFieldNames,
    CollectionViewFilter filter)
    throws NoahException;
}
