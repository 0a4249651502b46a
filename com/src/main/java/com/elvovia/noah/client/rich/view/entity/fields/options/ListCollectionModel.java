/*
 * Keeps a Swing list model of label items for an entity collection. The constructor fixes the
 * query (the options view filter or blank constraints, the spec's ordering and its single label
 * field). refresh must be called to load the rows: it reruns that query, rebuilds the item list
 * and the UID index together, and notifies listeners. getItemEntity turns a chosen item back into
 * an entity by UID.
 */
package com.elvovia.noah.client.rich.view.entity.fields.options;

import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.ValuesFindSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

/**
 * A ListModel for a list of an entity collection, using the context to be able to retrieve entities.
 * 
 */

public class ListCollectionModel  extends AbstractListModel implements ListModel, Serializable {
    
    private static final long serialVersionUID = 7198392692739858895L;
    /**
     * refresh asks for at most this many rows, so further matches never reach the list.
     */
    static final int MAX_ROWS = 200;
    
    transient EntityCollection collection;
    transient EntityFindConstraints constraints;
    String[] labelFields;

    ArrayList <EntityItem> items;
    HashMap<Long,EntityItem> itemsIndex;
    
    public ListCollectionModel (NoahContext context, EntityCollection collection, Entity parent, OptionsFieldSpec spec) throws NoahException {
        this.collection = collection;
        
        // The filter depends on the parent entity; when the view spec supplies none, blank
        // constraints are created so the ordering below can always be set.
        constraints = spec.getOptionsCollectionViewSpec().getFilter (context, collection, parent); 
        if (constraints == null)    
            constraints = collection.createConstraints(context);
 
        constraints.setOrderByFields(spec.getOrderFields());
        labelFields = new String[] { spec.getLabelField() };
        items = new ArrayList<EntityItem>();
        itemsIndex = new HashMap<Long,EntityItem>();
    }

    public int getSize() {
        return items.size(); 
    }
    
    public Object getElementAt(int index) { 
        return items.get(index); 
    }
    
    public Entity getItemEntity (NoahContext context, EntityItem item) throws NoahException {
        Entity entity = null;
        if (item != null) {
            long uid = item.getUID();
            // An item whose UID is Long.MAX_VALUE gives null without a lookup, so it stands for no
            // entity.
            if (uid!=Long.MAX_VALUE) 
                entity = collection.getEntity(context, uid);
        }
        return entity;
    }

    public void refresh (NoahContext context)  {
        
        // The collection is transient, so after deserialization it is null and refresh leaves the
        // list unchanged.
        if (collection == null)
            return;

        // Both lists are cleared first, so a failed query leaves the model empty, and the catch
        // block still notifies listeners.
        items.clear();
        itemsIndex.clear();
        
        try {

            ValuesFindSet set = collection.findValues(context,labelFields,constraints,1,MAX_ROWS,MAX_ROWS,false);

            int count = set.getSize();
            for (int i=1;i<=count;i++) {
                Object[] fields = set.getValuesAt(context, i).getValues();
                // Each value row holds the UID at index 0, then the label; a null label is shown
                // as "?".
                String name = fields[1]!=null ? fields[1].toString() : "?";
                EntityItem item = new EntityItem((Long)fields[0],name);
                items.add(item);
                itemsIndex.put((Long)fields[0], item);
            }
            fireContentsChanged(this, -1, -1);

        } catch (Exception e) {
            context.logException(e);
            fireContentsChanged(this, -1, -1);
        }
        
        
    }
}
