/*
 * Text field used as a column's filter editor. Each edit parses the text with the column's field
 * spec, adds or removes that field's filter on the collection view, and fires a FilterContent
 * property change that carries the new text. initializeFilter shows the view's current filter
 * value, formatted by the same spec. For string fields with a text converter, typed characters are
 * converted before they reach the field.
 */
package com.elvovia.noah.client.rich.view.collection.columns;

import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DefaultFilterCellEditor extends 	JTextField 
                                  implements 	FilterCellEditor,
                                                DocumentListener
{                                 
    private static final long serialVersionUID = 3424721709750174706L;
    
    CollectionModel model;
    EntityFieldSpec fieldSpec;
    
    public DefaultFilterCellEditor(CollectionModel model, EntityFieldSpec fieldSpec)
    {
        this.model = model;
        this.fieldSpec = fieldSpec;
        // The field listens to its own document, so any text change, whether typed or set by code,
        // updates the filter.
        this.getDocument().addDocumentListener(this);
        
        if(fieldSpec instanceof StringFieldSpec)
        {
            final StringFieldSpec.TextConverter textConverter = ((StringFieldSpec) fieldSpec).getTextConverter();
            if(textConverter != null)
            {
                // Each typed character is rewritten by the converter in keyTyped, before the field
                // inserts it.
                addKeyListener( new KeyAdapter()
                                {
                                    public void keyTyped(KeyEvent e)
                                    {
                                        e.setKeyChar(textConverter.convertChar(e.getKeyChar()));
                                    }
                                } );
            }
        }
    }

    public void insertUpdate(DocumentEvent e) { changed(e); }
    
    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    public void changedUpdate(DocumentEvent e) { changed(e); }
    
    public void removeUpdate(DocumentEvent e) { changed(e); }

    private void changed(DocumentEvent e)
    {
        updateFilter();
        // The old value is null, so the change is fired on every edit, even when the text matches
        // the previous text.
        firePropertyChange(getFilterChangePropertyName(), null, getText());
    }
    
    public void initializeFilter()
    {
        CollectionViewFilter filter = model.getView().getFilter();
        Object currentValue = null;
        if(filter != null)
            currentValue = filter.getFieldFilterValue(fieldSpec.getFieldName());

        String filterText = (currentValue != null) ? fieldSpec.format(currentValue) : null;
        // setText fires document events, so setting the text here also runs updateFilter and the
        // property change.
        setText(filterText);
    }
    
    public void updateFilter()
    {
        CollectionView view = model.getView();
        String field = fieldSpec.getFieldName();
        // A null parse result removes this field's filter; any other result is passed to
        // addFieldFilter.
        Object filterValue = fieldSpec.parse( getText() );
        if(filterValue != null)
            view.addFieldFilter(field, filterValue);
        else
            view.removeFieldFilter(field);
    }
    
    public String getFilterChangePropertyName()
    {
        return "FilterContent";
    }
}
