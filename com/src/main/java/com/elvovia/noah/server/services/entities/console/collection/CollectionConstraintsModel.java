/*
 * A read-only Swing table model that lists a collection's referential constraints, one row per
 * constraint. The referring collection name goes in the first column and the referring field name
 * in the second. The constructor and bind both load the constraints from the collection, and bind
 * also fires a data-changed event so that attached tables redraw. A null constraint array shows as
 * an empty table.
 */
package com.elvovia.noah.server.services.entities.console.collection;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.ReferentialConstraint;

import javax.swing.table.DefaultTableModel;

public class CollectionConstraintsModel  extends DefaultTableModel {

  private static final long serialVersionUID = 4938416829690854518L;

  /**
   * Null until loaded; getRowCount treats null as zero rows.
   */
  ReferentialConstraint[] constraints;
  String[] columns = new String[] {"Ref. Collection","Ref. Field" };

  public CollectionConstraintsModel(NoahContext context, EntityCollection collection) throws NoahException {
    constraints = collection.getReferentialConstraints(context);
    bind(context, collection);
  }
  
  public void bind(NoahContext context, EntityCollection collection) throws NoahException {
    constraints = collection.getReferentialConstraints(context);
    fireTableDataChanged();
  }
  
  @Override
  public int getRowCount() { return constraints != null ? constraints.length : 0; }
  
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
    // Row indexes come from getRowCount, so they stay inside the array; columns other than 0 and 1
    // yield null.
    ReferentialConstraint rc = constraints[row];
    switch(column) {
      case 0 : return rc.getReferringCollectionName();
      case 1 : return rc.getReferringFieldName();
      default: return null;
    }
  }
     
}
