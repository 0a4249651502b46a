/*
 * Declares a confirmable dialog that builds an entity collection sorting from a list of sortable
 * field names and a starting sorting.
 */
package com.elvovia.noah.client.rich.view.dialog;

import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.EntityCollectionSorting;

/**
 * The sorting dialog allows to create a {@link EntityCollectionSorting}.
 * 
 */
public interface SortingDialog
  extends ConfirmDialog
{
  public EntityCollectionSorting getSorting();

  /**
   * May throw a NoahException while opening.
   */
  public void open(
    CollectionView opener,
    String[] sortableFieldNames,
    EntityCollectionSorting sorting)
    throws NoahException;
}
