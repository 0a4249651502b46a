/*
 * Stores a rows-by-cols grid of screen definitions in one flat row-major array and exposes it to
 * Swing as an editable TableModel. Each cell's value is the definition's match expression string.
 * Columns are named A, B, C and onward, and every cell is editable. Change notifications go
 * through an EventListenerList: each fire method builds a TableModelEvent and hands it to
 * fireTableChanged. clone makes a copy whose cells are new definitions carrying the same
 * expressions, so an editor can work on the copy while the original stays unchanged.
 */
package com.elvovia.medical.apps.pacs.client.hangingProtocol;

import java.io.Serializable;
import java.util.EventListener;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class HPtabDefinitions 
	implements TableModel, Serializable {
	
	private static final long serialVersionUID = 8702434185916916833L;

	public HPtabDefinitions(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		// Each cell gets its own definition object, so editing one cell never changes another.
		this.definitions = new HPscreenDefinition[rows * cols];
		for (int i = 0; i < (rows * cols); ++i) {
			definitions[i] = new HPscreenDefinition();
		}
	}
	
    public int getColumnCount() {
    	return this.cols;
    }
    
    public int getRowCount() {
    	return this.rows;
    }
    
    public Object getValueAt(int r, int c) {
    	// Row-major index: with cols = 3, cell (r = 1, c = 2) maps to 2 + 1 * 3 = 5; the only
    	// bounds check is the array's own length.
    	int index = c + (r * cols);
    	return definitions[index].getMatchExpression();
    }

    /**
     * Takes the flat row-major index and replaces the stored object, so getScreenDefinition later
     * returns this same instance.
     */
    public void setScreenDefinition(int index, HPscreenDefinition screen) {
    	definitions[index] = screen;
    }
    
    public HPscreenDefinition getScreenDefinition(int r, int c) {
    	return definitions[(c + (r * cols))];
    }
   
    protected Object clone() {
    	// The new instance gets its own empty listener list from the field initializer, so
    	// listeners are not carried over to the copy.
    	HPtabDefinitions result = new HPtabDefinitions(rows, cols);
		for (int i = 0; i < (rows * cols); ++i) {
			// Fresh definitions with copied expressions keep the clone independent; editing it
			// leaves this model's cells untouched.
			result.setScreenDefinition(i, new HPscreenDefinition(definitions[i].getMatchExpression()));
		}
		return result;
    }
    
    // spreadsheet-style column letters: A..Z, AA, AB, ...
    public String getColumnName(int colIndex) {
    	String result = "";
    	// Bijective base-26 digits built from the right: 0 gives "A" and 25 gives "Z"; 26 gives 26
    	// % 26 = 0, so "A", then i = 26 / 26 - 1 = 0, giving "AA"; 27 gives "AB".
    	for (int i = colIndex; i >= 0; i = i / 26 - 1)
    	{
    	   result = (char)((char)(i % 26) + 'A') + result;
    	}
    	return result;
    }
    
    /**
     * Linear search over the generated names, so the cost grows with the column count; returns -1
     * when nothing matches, and a null name throws NullPointerException.
     */
    public int findColumn(String columnName) {
    	for (int i = 0;i < getColumnCount();++i) {
    		if (columnName.equals(getColumnName(i))) 
    			return i;
    	}
    	return -1;
    }
    
    public Class<?> getColumnClass(int columnIndex) {
    	return String.class;
    }
    
    public boolean isCellEditable(int row, int col) {
    	return true;
    }
    
    public void setValueAt(Object value, int row, int col) {
    	int index = col + (row * cols);    	
    	// The cast requires a String; any other value type throws ClassCastException. No change
    	// event is fired here.
    	definitions[index].setMatchExpression((String)value);
    }
    
    public void addTableModelListener(TableModelListener l) {
        listenerList.add(TableModelListener.class, l);

    }
    
    public void removeTableModelListener(TableModelListener l) {
        listenerList.remove(TableModelListener.class, l);
    }

    public TableModelListener[] getTableModelListeners() {
	        return listenerList.getListeners(
	                TableModelListener.class);
    }

    public void fireTableDataChanged() {
        fireTableChanged(new TableModelEvent(this));
    }
    
    public void fireTableStructureChanged() {
        fireTableChanged(new TableModelEvent(this,
                                             TableModelEvent.HEADER_ROW));
    }
    public void fireTableRowsInserted(int firstRow, int lastRow) {
        fireTableChanged(new TableModelEvent(this, firstRow, lastRow,
                                             TableModelEvent.ALL_COLUMNS,
                                             TableModelEvent.INSERT));
    }

    public void fireTableRowsUpdated(int firstRow, int lastRow) {
        fireTableChanged(new TableModelEvent(this, firstRow, lastRow,
                                             TableModelEvent.ALL_COLUMNS,
                                             TableModelEvent.UPDATE));
    }
    
    public void fireTableRowsDeleted(int firstRow, int lastRow) {
        fireTableChanged(new TableModelEvent(this, firstRow, lastRow,
                                             TableModelEvent.ALL_COLUMNS,
                                             TableModelEvent.DELETE));
    }

    public void fireTableCellUpdated(int row, int column) {
        fireTableChanged(new TableModelEvent(this, row, row, column));
    }


    public void fireTableChanged(TableModelEvent e) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            // The list holds pairs laid out as listener class at even positions and listener at
            // the following odd position, which is why the loop steps by two.
            if (listeners[i] == TableModelListener.class) {
                ((TableModelListener)listeners[i+1]).tableChanged(e);
            }
        }
    }


    /**
     * Returns an array of all the listeners of the given type that
     * were added to this model.
     *
     * @return all of the objects receiving <i>listenerType</i>
     *          notifications from this model
     *  
     * @see #getTableModelListeners
     */
    public <T extends EventListener> T[] getListeners(Class<T> listenerType) {
        return listenerList.getListeners(listenerType);
    }
    
    
    /**
     * Transient, so registered listeners are not written out when the model is serialized.
     */
    protected transient EventListenerList listenerList = new EventListenerList();
	
	int rows;
	int cols;
	/**
	 * Length rows * cols, indexed as col + row * cols.
	 */
	HPscreenDefinition[] definitions;
}
