/*
 * Combo box model whose entries come from an entity collection. Each refresh queries up to
 * MAX_ROWS rows of the spec's label field, using the spec's filter or the collection's own
 * constraints plus the spec's ordering. Each row becomes an EntityItem, kept in a display-order
 * list and in an index keyed by entity UID. An optional null option is an item with an empty label
 * and UID Long.MAX_VALUE, which getSelectedEntity maps back to null. setSelectedEntity looks items
 * up by UID, reloading once when the UID is missing.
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
import javax.swing.ComboBoxModel;

public class ComboBoxCollectionModel extends AbstractListModel
    implements ComboBoxModel, Serializable {
    private static final long serialVersionUID = -3261334769624338062L;
    
    static final int MAX_ROWS = 200;
    transient EntityCollection collection;
    transient EntityFindConstraints constraints;
    String labelFields[];
    Object selectedItem;
    ArrayList<EntityItem> items;
    HashMap<Long, EntityItem> itemsIndex;
    boolean hasNullOption;

    public ComboBoxCollectionModel(NoahContext ctx, EntityCollection collection,
      Entity forEntity, OptionsFieldSpec fieldSpec) throws NoahException {
        this.collection = collection;
        constraints = fieldSpec.getOptionsCollectionViewSpec().getFilter(ctx,
          collection, forEntity);
        // With no filter from the options view spec, the collection's own constraints are used;
        // ordering is set only if some constraints exist.
        if (constraints == null)
            constraints = collection.createConstraints(ctx);
        if (constraints != null)
            constraints.setOrderByFields(fieldSpec.getOrderFields());
        labelFields = new String[] { fieldSpec.getLabelField() };
        items = new ArrayList();
        selectedItem = null;
        itemsIndex = new HashMap();
        hasNullOption = fieldSpec.hasNullOption();
        refresh(ctx, null);
    }

    public void refresh(NoahContext ctx, String newSelectedValue) {
        if (collection == null)
            return;
        items.clear();
        itemsIndex.clear();
        try {
            if (hasNullOption) {
                // Long.MAX_VALUE marks the empty null option in both the list and the index.
                EntityItem item = new EntityItem(Long.MAX_VALUE, "");
                items.add(item);
                itemsIndex.put(new Long(item.getUID()), item);
            }
            ValuesFindSet fs = collection.findValues(ctx, labelFields,
              constraints, 1, MAX_ROWS, MAX_ROWS, false);
            int size = fs.getSize();
            
            for (int i = 1; i <= size; i++) {
                // Each row holds the entity UID as a Long at index 0 and the label field at index
                // 1; a null label shows as "?".
                Object foundLabelFields[] = fs.getValuesAt(ctx, i).getValues();
                String label;
                if (foundLabelFields[1] != null)
                    label = foundLabelFields[1].toString();
                else
                    label = "?";
                EntityItem item = new EntityItem(((Long) foundLabelFields[0]).longValue(), label);
                items.add(item);
                itemsIndex.put((Long) foundLabelFields[0], item);
            }

            // A requested value is matched against item labels, and the first match wins. If none
            // matches, the earlier selection stays. With no requested value and no null option,
            // the first item is selected.
            if (newSelectedValue != null) {
                for (EntityItem item : items) {
                    if (item.toString().equals(newSelectedValue)) {
                        selectedItem = item;
                        break;
                    }
                }
            }
            else if (!hasNullOption && items != null && items.size() > 0)
                selectedItem = items.get(0);
            fireContentsChanged(this, -1, -1);
        }
        catch (Exception e) {
            // Failures are only logged, so the item list may be left partly filled.
            ctx.logException(e);
        }
    }
    
    @Override
    public void setSelectedItem(Object selectedItem) {
        // An event fires only when the selection really changes, including from null to an item
        // and back.
        if (this.selectedItem != null && !this.selectedItem.equals(selectedItem) ||
            this.selectedItem == null && selectedItem != null) {
            this.selectedItem = selectedItem;
            fireContentsChanged(this, -1, -1);
        }
    }
    
    public void setSelectedEntity(NoahContext ctx, Entity entity) {
        // With a null option, a null entity clears the selection to null instead of selecting the
        // empty item.
        if (entity == null && hasNullOption) {
            setSelectedItem(null);
        } else {
            Long uid = entity != null ? new Long(entity.getUID()) : new Long(Long.MAX_VALUE);
            EntityItem item = itemsIndex.get(uid);
            // An unknown UID triggers one reload and retry. If the UID is still absent, the
            // selection is left unchanged.
            if (item == null) {
                refresh(ctx, null);
                item = itemsIndex.get(uid);
            }
            if (item != null)
                setSelectedItem(item);
        }
    }
    
    public Entity getSelectedEntity(NoahContext ctx) throws NoahException {
        Entity entity = null;
        if (selectedItem != null) {
            long uid = ((EntityItem) selectedItem).getUID();
            entity = uid != Long.MAX_VALUE ? collection.getEntity(ctx, uid) : null;
        }
        return entity;
    }

    @Override
    public Object getSelectedItem() {
        return selectedItem;
    }

    /**
     * EntityItem does not override equals, so this finds the position of the very item object that
     * is selected.
     */
    public int getSelectedIndex() {
        int size = items.size();
        for (int index = 0; index < size; index++) {
            EntityItem entityItem = items.get(index);
            if (entityItem != null && entityItem.equals(selectedItem))
                return index;
        }
        return -1;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public Object getElementAt(int index) {
        if (index < 0 || index >= items.size()) 
            return null;
        return items.get(index);
    }
}
