/*
 * Edits a true/false cell through one centred check box that commits as soon as it is toggled. The
 * table calls getTableCellEditorComponent, which loads the cell value into the box through
 * setValue. A toggle fires the box's action event, which reaches actionPerformed, and
 * stopCellEditing then fires the stopped event so the table reads the new state back through
 * getCellEditorValue.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class BooleanEditor extends AbstractCellEditor 
    implements TableCellEditor, ActionListener
{
	private static final long serialVersionUID = 411787631698779545L;
	
	/**
	 * One box serves every cell this editor edits, and each edit reloads it from that cell's
	 * value, so nothing is kept per cell.
	 */
	protected JCheckBox checkBox;
    protected int clickCountToStart = 1;

    public BooleanEditor()
    {
        checkBox = new JCheckBox();
        checkBox.setHorizontalAlignment( JCheckBox.CENTER );
        // This listener is what makes a single toggle end the edit; without it the new state would
        // wait until the table stopped editing some other way.
        checkBox.addActionListener( this );
        this.clickCountToStart = 1;
    }
        
    public void setClickCountToStart( int count )
    {
        clickCountToStart = count;
    }

    public int getClickCountToStart()
    {
        return clickCountToStart;
    }

    public Component getComponent()
    {
        return checkBox;
    }

    public Object getCellEditorValue()
    {
        // Autoboxed, so the table always gets Boolean.TRUE or Boolean.FALSE, never null.
        return checkBox.isSelected();
    }

    public void setValue( Object value )
    {
        // Anything but a Boolean or the exact lower-case string "true" leaves the box unchecked,
        // so null, "TRUE" and "yes" all give false.
        boolean b = false;
        if ( value instanceof Boolean )
            b = ( (Boolean)value ).booleanValue();
        else if (value instanceof String)
        	b = ((String)value).equals("true");
            
        checkBox.setSelected( b );
    }

    // --- Implementing the CellEditor Interface ------------------------------------------

    /** Implementing a CellEditor Interface */
    public boolean isCellEditable( EventObject anEvent )
    {
        // Every event starts editing, so one click is enough.
        return true;
    }

    /** Implementing a CellEditor Interface */
    public boolean shouldSelectCell( EventObject anEvent )
    {
        return true;
    }

    /**
     * Start editing
     */

    public boolean startCellEditing( EventObject anEvent )
    {
        return true;
    }

    /** Implementing a CellEditor Interface */
    public boolean stopCellEditing()
    {
        // Always succeeds, since a check box state needs no validation.
        fireEditingStopped();
        return true;
    }

    /** Implementing a CellEditor Interface */
    public void cancelCellEditing()
    {
        fireEditingCanceled();
    }

    // --- Implementing the TableCellEditor Interface -------------------------------------

    public Component getTableCellEditorComponent( JTable table,
                                                  Object value,
                                                  boolean isSelected,
                                                  int row,
                                                  int column )
    {
        setValue( value );
        return checkBox;
    }

    // --- Implementing Interface ActionListener ------------------------------------------

    public void actionPerformed( ActionEvent event )
    {
        stopCellEditing();
    }
}
