/*
 * Column element for boolean fields: a BooleanRenderer draws the cells using the column's theme,
 * and the column offers no filter editor.
 */
package com.elvovia.noah.client.rich.view.collection.columns;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.rich.view.collection.NoahColumnElement;
import com.elvovia.noah.client.rich.view.collection.table.BooleanRenderer;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;

import javax.swing.table.TableCellRenderer;

public class BooleanColumnElement extends NoahColumnElement
{
    public BooleanColumnElement(UITheme theme, EntityFieldSpec spec)
    {
        super(theme, spec);
    }
    
    @Override
    protected TableCellRenderer createTableRenderer()
    {
        return new BooleanRenderer(getTheme());
    }

    @Override
    public FilterCellEditor getTableFilterEditor(CollectionModel model)
    {
        // Returning null means this column gets no filter cell editor.
        return null;
    }
    
}
