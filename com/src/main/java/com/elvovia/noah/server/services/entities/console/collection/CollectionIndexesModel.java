/*
 * A read-only Swing table model that lists a collection's index specs, one row per index, showing
 * its label and its field name list. The constructor and bind both load the specs, and bind fires
 * a data-changed event so that an attached table refreshes. A null spec array shows as an empty
 * table.
 */
package com.elvovia.noah.server.services.entities.console.collection;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;

import javax.swing.table.DefaultTableModel;

public class CollectionIndexesModel extends DefaultTableModel {

  private static final long serialVersionUID = 2821240927575033036L;
  
  /**
   * Null until loaded; getRowCount then reports zero rows.
   */
  EntityCollectionIndexSpec[] specs;
  String[] columns = new String[] {"Label", "Fields"};

  public CollectionIndexesModel(NoahContext context, EntityCollection collection) throws NoahException {
    specs = collection.getIndexes(context);
    bind(context, collection);
  }
  
  public void bind(NoahContext context, EntityCollection collection) throws NoahException {
    specs = collection.getIndexes(context);
    fireTableDataChanged();
  }
  
  @Override
  public int getRowCount() { return specs != null ? specs.length : 0; }
  
  @Override
  public int getColumnCount() { return columns.length; }
  
  public String getColumnName(int column) { return columns[column]; }
  
  public Class<?> getColumnClass(int column) {
    switch(column) {
      case 0 : return String.class;
      case 1 : return String.class;
      default: return String.class;
    }
  }
  
  @Override
  public boolean isCellEditable(int row, int column) { 
    return false; 
  }
  
  @Override
  public Object getValueAt(int row, int column) {
    EntityCollectionIndexSpec spec = specs[row];
    switch(column) {
      case 0 : return spec.getLabel();
      // Whatever getFieldNameList returns is shown as one cell; getColumnClass declares String for
      // it.
      case 1 : return spec.getFieldNameList();
      default: return null;
    }
  }
}
