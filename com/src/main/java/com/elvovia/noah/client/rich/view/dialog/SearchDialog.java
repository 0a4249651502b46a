package com.elvovia.noah.client.rich.view.dialog;

import com.elvovia.noah.client.rich.view.collection.CollectionView;

/**
 * The search dialog allows to get input from the user
 * about an object that is needed for searching.
 * 
 */
public interface SearchDialog
  extends ConfirmDialog
{
  public Object getValue();

  /**
   * Opens for one search field, seeded with its current value. The result is read through
   * getValue.
   */
  public void open(
    CollectionView opener,
    String searchFieldName,
    Object currentSearchValue);
}
