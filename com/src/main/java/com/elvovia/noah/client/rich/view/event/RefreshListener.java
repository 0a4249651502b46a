/*
 * Callback an object implements to receive a RefreshEvent carrying the source view and reason.
 */
package com.elvovia.noah.client.rich.view.event;

public interface RefreshListener
{
    public void onRefresh(RefreshEvent e);
}
