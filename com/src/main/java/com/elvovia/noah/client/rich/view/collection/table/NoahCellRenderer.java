/*
 * Adds to the Swing table cell renderer a way to give each cell's value, and its class, for
 * reports.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import com.elvovia.noah.client.rich.view.collection.CollectionModel;

import javax.swing.table.TableCellRenderer;

public interface NoahCellRenderer
  extends TableCellRenderer
{
  /**
   * Converts a cell value into the form a report shows, using the model for any context it needs.
   */
  public Object getReportValue(CollectionModel model, Object value);
  
  public Class getReportValueClass();
}
