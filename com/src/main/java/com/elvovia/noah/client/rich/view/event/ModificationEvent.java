/*
 * Carries the info view whose content changed to modification listeners, exposed through
 * getSourceView.
 */
package com.elvovia.noah.client.rich.view.event;

import com.elvovia.noah.client.rich.view.InfoView;

public class ModificationEvent
{
    InfoView sourceView;

    public ModificationEvent(InfoView view)
    {
        this.sourceView = view;
    }

    public InfoView getSourceView()
    {
        return sourceView;
    }
}
