/*
 * Pairs the info view being refreshed with an integer reason telling listeners why the refresh
 * happened.
 */
package com.elvovia.noah.client.rich.view.event;

import com.elvovia.noah.client.rich.view.InfoView;

public class RefreshEvent
{
    InfoView sourceView;
    public static final int SHOW = 1;
    public static final int UPDATE = 2;
    public static final int LAYOUT = 3;
    public static final int ACTION = 4;
    public static final int MODIFIED = 5;
    public static final int RELOAD = 6;

    /**
     * Expected to hold one of the SHOW to RELOAD constants, though the constructor stores any int
     * unchecked.
     */
    int reason;

    public RefreshEvent(InfoView view, int reason)
    {
        this.sourceView = view;
        this.reason = reason;
    }

    public InfoView getSourceView()
    {
        return sourceView;
    }

    public int getReason()
    {
        return reason;
    }
}
