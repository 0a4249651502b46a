/*
 * A read-only Swing table model that lists the data containers of a collection's storage spec, one
 * row per container. The columns are folder, maximum, allocated, used and log size. The
 * constructor and bind both read the spec through getSpec, and bind then fires a data-changed
 * event. When there is no spec the table is empty. The four size columns pass through
 * FileTools.sizeToBytes before they are shown.
 */
package com.elvovia.noah.server.services.entities.console.collection;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.DataContainerSpec;
import com.elvovia.noah.entities.spec.NoahCollectionSpec;

import javax.swing.table.DefaultTableModel;

public class CollectionStorageModel extends DefaultTableModel {

  private static final long serialVersionUID = -3039501966732702942L;
  
  /**
   * Null when the collection has no spec; getRowCount turns that into zero rows.
   */
  DataContainerSpec[] specs;
  String[] columns = new String[] {"Folder","Max. Size", "Allocated Size", "Used Size","Log Size"};

  public CollectionStorageModel(NoahContext context, EntityCollection collection) throws NoahException {
    NoahCollectionSpec spec = (NoahCollectionSpec) collection.getSpec(context);
    specs =  (spec != null) ? spec.getContainerSpecs() : null;
    bind(context,collection);
  }
  
  public void bind(NoahContext context, EntityCollection collection) throws NoahException {
    // The cast assumes the collection's spec is a NoahCollectionSpec; any other spec type throws
    // ClassCastException out of bind.
    NoahCollectionSpec spec = (NoahCollectionSpec) collection.getSpec(context);
    specs =  (spec != null) ? spec.getContainerSpecs() : null;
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
      case 2 : return String.class;
      case 3 : return String.class;
      case 4 : return String.class;
      default: return String.class;
    }
  }
  
  @Override
  public boolean isCellEditable(int row, int column) { 
    return false; 
  }
  
  @Override
  public Object getValueAt(int row, int column) {
    DataContainerSpec spec = specs[row];
    switch(column) {
      case 0 : return spec.getFolderSpec();
      // Columns 1 to 4 share the same conversion, and getColumnClass reports String for all five
      // columns.
      case 1 : return FileTools.sizeToBytes(spec.getMaxSize());
      case 2 : return FileTools.sizeToBytes(spec.getAllocatedSize());
      case 3 : return FileTools.sizeToBytes(spec.getUsedSize());
      case 4 : return FileTools.sizeToBytes(spec.getLogSize());
      default: return null;
    }
  }

}
