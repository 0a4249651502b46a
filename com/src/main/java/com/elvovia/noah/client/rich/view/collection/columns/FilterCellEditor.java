package com.elvovia.noah.client.rich.view.collection.columns;

import java.beans.PropertyChangeListener;

/**
 * Contract for a column's filter cell editor. The add and remove listener methods match
 * JComponent's, so a Swing component subclass already satisfies them.
 */
public interface FilterCellEditor
{
    /** Called by the table to initialize the filter cell editor with appropriate filter values.
     * The filter cell editor can retrieve the old filter value for its column and initialize its 
     * UI with that value.
     */
    void initializeFilter();
    
    /**
     * Called by the table to instruct the filter cell editor to update its corresponding filter value.
     */
    void updateFilter();
    
    /**
     * A filter changed property name called by the table when the the 
     * filter changed so that the table can fire off filter value change and filter initiated events.
     * @return a filter changed property name 
     */
    String getFilterChangePropertyName();
    
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    
    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

}
