/*
 * Column element for number fields that draws its cells with a NumberRenderer built from the field
 * spec's format.
 */
package com.elvovia.noah.client.rich.view.collection.columns;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.collection.NoahColumnElement;
import com.elvovia.noah.client.rich.view.collection.table.NumberRenderer;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;

import javax.swing.table.TableCellRenderer;

public class NumberColumnElement extends NoahColumnElement
{
    public NumberColumnElement(UITheme theme, EntityFieldSpec spec)
    {
        super(theme, spec);
    }
    
    @Override
    protected TableCellRenderer createTableRenderer()
    {
        // The spec must be a NumberFieldSpec, otherwise this cast throws ClassCastException when
        // the renderer is created.
        NumberFieldSpec fieldSpec = (NumberFieldSpec) getSpec();
        return new NumberRenderer(fieldSpec.getFormat());
    }
}
