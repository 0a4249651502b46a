/*
 * Column element for string fields whose cells are drawn by a StringRenderer built with the field
 * spec's text converter.
 */
package com.elvovia.noah.client.rich.view.collection.columns;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.collection.NoahColumnElement;
import com.elvovia.noah.client.rich.view.collection.table.StringRenderer;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;

import javax.swing.table.TableCellRenderer;

public class StringColumnElement extends NoahColumnElement
{
    public StringColumnElement(UITheme theme, EntityFieldSpec spec)
    {
        super(theme, spec);
    }
    
    @Override
    protected TableCellRenderer createTableRenderer()
    {
        // The spec must be a StringFieldSpec, otherwise this cast throws ClassCastException.
        // getTextConverter can return null, and that null is passed on as is.
        StringFieldSpec stringSpec = (StringFieldSpec) getSpec();
        return new StringRenderer(stringSpec.getTextConverter());
    }
}
