/*
 * Callback an object implements to receive a ModificationEvent naming the changed view.
 */
package com.elvovia.noah.client.rich.view.event;

public interface ModificationListener
{
    public void onModified(ModificationEvent e);
}
