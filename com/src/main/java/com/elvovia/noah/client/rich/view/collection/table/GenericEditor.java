/*
 * Edits a cell as plain text in one text field and ends the edit when Enter fires the field's
 * action. The table gets the raw text string back, with no conversion to the column's type.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class GenericEditor extends AbstractCellEditor 
    implements TableCellEditor, ActionListener
{
	private static final long serialVersionUID = -861632582826988923L;

	protected JTextField textField;
    /**
     * Mouse clicks needed to start editing; 2 unless changed.
     */
    protected int         clickCountToStart;

    public GenericEditor()
    {
        textField = new JTextField();
        textField.addActionListener( this );
        clickCountToStart = 2;
    }
        
    public void setClickCountToStart( int count )
    {
        clickCountToStart = count;
    }

    public int getClickCountToStart()
    {
        return clickCountToStart;
    }

    public boolean stopCellEditing()
    {
        // Always succeeds; the text is not checked before the table reads it.
        fireEditingStopped();
        return true;
    }

    /**
     * Returns the table cell editor component
     */
    public Component getTableCellEditorComponent( JTable table,
                                                  Object value,
                                                  boolean isSelected,
                                                  int row,
                                                  int column )
    {
        setValue( value );
        return textField;
    }

    public Component getComponent()
    {
        return textField;
    }

    public void setValue( Object value )
    {
        // null shows as an empty field.
        textField.setText( (value != null) ? value.toString() : "" );
    }

    public Object getCellEditorValue()
    {
        return textField.getText();
    }

    public boolean isCellEditable( EventObject anEvent )
    {
        // With the default of 2, a single click returns false and a double click true; keystrokes
        // and other events start editing at once.
        if ( anEvent instanceof MouseEvent )
            return ( (MouseEvent)anEvent ).getClickCount() >= clickCountToStart;
        return true;
    }

    public boolean shouldSelectCell( EventObject anEvent )
    {
        return true;
    }

    public boolean startCellEditing( EventObject anEvent )
    {
        return true;
    }

    public void cancelCellEditing()
    {
        fireEditingCanceled();
    }

    public void actionPerformed( ActionEvent event )
    {
        stopCellEditing();
    }
}
