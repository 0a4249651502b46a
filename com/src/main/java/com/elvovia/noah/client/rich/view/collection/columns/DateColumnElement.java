/*
 * Column element for date fields that draws its cells with a DateRenderer built from the field
 * spec's format.
 */
package com.elvovia.noah.client.rich.view.collection.columns;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.collection.NoahColumnElement;
import com.elvovia.noah.client.rich.view.collection.table.DateRenderer;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;

import javax.swing.table.TableCellRenderer;

public class DateColumnElement extends NoahColumnElement
{
    public DateColumnElement(UITheme theme, EntityFieldSpec spec)
    {
        super(theme, spec);
    }

    @Override
    protected TableCellRenderer createTableRenderer()
    {
        // The spec must be a DateFieldSpec, otherwise this cast throws ClassCastException when the
        // renderer is created.
        DateFieldSpec fieldSpec = (DateFieldSpec) getSpec();
        return new DateRenderer(fieldSpec.getFormat());
    }
}
