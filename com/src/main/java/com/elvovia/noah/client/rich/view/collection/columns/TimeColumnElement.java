/*
 * Column element for time fields that reuses DateRenderer, built from the TimeFieldSpec's format,
 * to draw its cells.
 */
package com.elvovia.noah.client.rich.view.collection.columns;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.collection.NoahColumnElement;
import com.elvovia.noah.client.rich.view.collection.table.DateRenderer;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.TimeFieldSpec;

import javax.swing.table.TableCellRenderer;

public class TimeColumnElement extends NoahColumnElement
{
    public TimeColumnElement(UITheme theme, EntityFieldSpec spec)
    {
        super(theme, spec);
    }

    @Override
    protected TableCellRenderer createTableRenderer()
    {
        // The spec must be a TimeFieldSpec, otherwise this cast throws ClassCastException when the
        // renderer is created.
        TimeFieldSpec fieldSpec = (TimeFieldSpec) getSpec();
        return new DateRenderer(fieldSpec.getFormat());
    }
}
