/*
 * Declares what a view over an EntityCollection offers: opening or hiding an entity view for one
 * entity, per-field filtering and seeking, sorting through a CollectionViewFilter and
 * EntityCollectionSorting, and reading the current row selection.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.find.EntityCollectionSorting;

public interface CollectionView
    extends InfoView
{
    public void hideEntityView();
    
    /**
     * Unlike the overload below, this one takes no EntityViewSpec, so the implementation picks the
     * spec itself.
     */
    public void showEntityView(Entity entity, String mode, boolean asDialog)
        throws NoahException;

    public void showEntityView(Entity entity, EntityViewSpec spec,
            String mode, boolean asDialog) throws NoahException;

    public boolean isEmpty();
    
    public EntityCollection getEntityCollection();

    public EntityCollectionIndexSpec[] getIndexes();
    
    public void addFieldFilter(String fieldName, Object filterValue);
    
    public void removeFieldFilter(String fieldName);

    public void seek(String fieldName, Object seekToValue);
    
    public CollectionViewFilter getFilter();

    public void setFilter(CollectionViewFilter filter);

    public EntityCollectionSorting getSorting();

    public void setSorting(EntityCollectionSorting sortOrder);

    /**
     * Selection queries cover both single and multiple selection; getSelectedEntities and
     * getSelectedEntity may throw because they resolve rows to entities.
     */
    public boolean isAnyRowSelected();

    public int getSelectedRowCount();

    public Entity getSelectedEntity() throws NoahException;
    
    public Entity[] getSelectedEntities() throws NoahException;

    public String getSelectedFieldName();
    
    public EntityView getEntityView();
}
