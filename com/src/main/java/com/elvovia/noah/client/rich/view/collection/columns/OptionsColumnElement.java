/*
 * Adds nothing to NoahColumnElement: the constructor only passes the theme and field spec up, so
 * all behaviour is inherited.
 */
package com.elvovia.noah.client.rich.view.collection.columns;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.collection.NoahColumnElement;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;

public class OptionsColumnElement extends NoahColumnElement
{
    public OptionsColumnElement(UITheme theme, EntityFieldSpec spec)
    {
        super(theme, spec);
    }
}
