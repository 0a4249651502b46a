/*
 * Holds the settings for one mode of a collection view: the list of entity fields to show, an
 * index of those fields by name, the default sort order and the buttons on each action bar. The
 * constructor builds the buttons from the mode name through createActions, which picks one of four
 * fixed layouts; a mode name matching none of them leaves the bars as the superclass set them.
 * copy and copyValuesTo create a fresh spec and carry the fields over, either rebuilding the name
 * index from a cloned array or sharing the same field spec objects. The static defaultBrowseAction
 * is shared by every instance and is read only when browse actions are built.
 */
package com.elvovia.noah.client.spec.view.collection;

import com.elvovia.noah.client.rich.view.collection.actions.AddEntityButton;
import com.elvovia.noah.client.rich.view.collection.actions.CancelButton;
import com.elvovia.noah.client.rich.view.collection.actions.ConfirmButton;
import com.elvovia.noah.client.rich.view.collection.actions.DeleteEntityButton;
import com.elvovia.noah.client.rich.view.collection.actions.EditEntityButton;
import com.elvovia.noah.client.rich.view.collection.actions.ExportCollectionButton;
import com.elvovia.noah.client.rich.view.collection.actions.FilterButton;
import com.elvovia.noah.client.rich.view.collection.actions.RefreshButton;
import com.elvovia.noah.client.rich.view.collection.actions.SelectEntityButton;
import com.elvovia.noah.client.rich.view.collection.actions.SortingButton;
import com.elvovia.noah.client.rich.view.collection.actions.ViewEntityButton;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.find.OrderByField;

import java.util.HashMap;

public class CollectionViewModeSpec extends InfoViewModeSpec implements EntityFieldSpecSource {

    private static final long serialVersionUID = 3901953532496662014L;

    public static final String REFRESH_ENTITIES = "RefreshEntities";
    public static final String SEARCH_ENTITIES = "SearchEntities";
    public static final String FILTER_ENTITIES = "FilterEntities";
    public static final String SORT_ENTITIES = "SortEntities";
    public static final String PRINT_ENTITIES = "PrintEntities";
    public static final String EXPORT_ENTITIES = "ExportEntities";
    public static final String ADD_ENTITY = "AddEntity";
    public static final String EDIT_ENTITY = "EditEntity";
    public static final String DELETE_ENTITY = "DeleteEntity";
    public static final String VIEW_ENTITY = "ViewEntity";
    public static final String SELECT_ENTITY = "SelectEntity";
    public static final String CONFIRM = "Confirm";
    public static final String CANCEL = "Cancel";
    public static final String OK = "OK";
    
    /**
     * Static, so one value serves every instance; it is read only while createActions runs for the
     * browse mode, so changing it affects specs built or copied afterwards, not action bars that
     * already exist.
     */
    static String defaultBrowseAction = VIEW_ENTITY;
    
    public static void setDefaultBrowseAction(String actionName)  {
    	defaultBrowseAction = actionName;
    }
    
    /**
     * Overrides clone only to narrow the return type; HashMap.clone is shallow, so a cloned map
     * holds the same EntityFieldSpec objects as the original.
     */
    static class FieldMap extends HashMap<String, EntityFieldSpec> {
       
    	private static final long serialVersionUID = 6135870192541948318L;

    	@Override
		public FieldMap clone() {
			return (FieldMap)super.clone();
		}
    }
    
    /**
     * fields keeps the display order and fieldIndex gives lookup by field name; setFields rebuilds
     * the index from the array so the two stay in step.
     */
    EntityFieldSpec[] fields;
    FieldMap fieldIndex = new FieldMap();
    OrderByField[] defaultOrderByFields;

    
    /**
     * createActions runs after the superclass constructor so that getModeName and the action bars
     * it reads are already in place.
     */
    public CollectionViewModeSpec(InfoViewSpec viewSpec, String modeName) {
        super(viewSpec, modeName);
        createActions();
    }
    
    public CollectionViewModeSpec copy(String modeName) {
        return copy(modeName, false);
    }
    
    public CollectionViewModeSpec copy(String modeName, boolean recursive) {
        // The new spec's constructor has already built its actions once for modeName.
        CollectionViewModeSpec spec = new CollectionViewModeSpec(getViewSpec(), modeName);
        copyValuesTo(spec, recursive);
        return spec;
    }

    @Override
    protected void copyValuesTo(InfoViewModeSpec dest, boolean recursive) {
        super.copyValuesTo(dest, recursive);
        CollectionViewModeSpec spec = (CollectionViewModeSpec)dest;
        // Rebuilds the buttons for the destination's own mode name after the superclass has copied
        // its values; each bar the mode's branch touches is emptied with removeAllActions first,
        // so buttons are not duplicated.
        spec.createActions();
        if (recursive) {
            // Recursive copy: the index is rebuilt by setFields from the cloned array, so its
            // values are the new array's elements rather than the source's.
            spec.fields = fields != null ? (EntityFieldSpec[])ObjectTools.deepClone(fields) : null;
            if (spec.fields != null) {
                spec.setFields(spec.fields);
            }
        } else {
            // Shallow copy: the array and map are new containers but hold the same EntityFieldSpec
            // objects, so changing one field spec shows in both modes.
            spec.fields = fields != null ? fields.clone() : null;
            spec.fieldIndex = fieldIndex != null ? fieldIndex.clone() : null;
        }
        // The array is cloned in both paths, yet its OrderByField elements stay shared with the
        // source.
        spec.defaultOrderByFields = defaultOrderByFields != null ? defaultOrderByFields.clone() : null;
    }

    //============= Fields ====================
    public final EntityFieldSpec[] getFields() {
        return fields;
    }
    /**
     * fields must not be null, since fields.length is read. The index is cleared first so names
     * from an earlier array do not linger; if two fields share a name, the later one wins in the
     * index while both stay in the array.
     */
    public final void setFields(EntityFieldSpec[] fields) {
        this.fields = fields;
        fieldIndex.clear();
        for (int i = 0, n = fields.length; i < n; i++) {
            fieldIndex.put(fields[i].getFieldName(), fields[i]);
        }
    }
    /**
     * Replaces any earlier ordering with a one-element array; passing null still yields an array
     * of length one that holds null.
     */
    public final void setOrderByField(OrderByField field) {
        this.defaultOrderByFields = new OrderByField[] {
            field
        };
    }
    /**
     * Keeps the caller's array itself, so later changes the caller makes to it show through here.
     */
    public final void setOrderByFields(OrderByField[] fields) {
        this.defaultOrderByFields = fields;
    }
    public final OrderByField[] getOrderByFields() {
        return defaultOrderByFields;
    }

    //============= Actions ====================
    protected void createActions() {
    	// The mode name must not be null here. Browse, select and view modes each put refresh,
    	// sort and filter icons on the top bar, and browse and view add export as well.
    	if (getModeName().equals(CollectionViewSpec.BROWSE_MODE)) { 
    		// top
    		ActionBarSpec topActionBarSpec = getTopActionBar();
            topActionBarSpec.removeAllActions();
            ActionButtonSpec refreshSpec = new ActionButtonSpec(REFRESH_ENTITIES, RefreshButton.class);
            refreshSpec.setShowLabel(false);
            topActionBarSpec.addAction(refreshSpec);
            ActionButtonSpec sortSpec = new ActionButtonSpec(SORT_ENTITIES, SortingButton.class);
            sortSpec.setShowLabel(false);
            topActionBarSpec.addAction(sortSpec);
            ActionButtonSpec filterSpec = new ActionButtonSpec(FILTER_ENTITIES, FilterButton.class);
            filterSpec.setShowLabel(false);
            topActionBarSpec.addAction(filterSpec);
            ActionButtonSpec exportSpec = new ActionButtonSpec(EXPORT_ENTITIES, ExportCollectionButton.class);
            exportSpec.setShowLabel(false);
            topActionBarSpec.addAction(exportSpec);
    	
    		// side
	        ActionBarSpec actionBarSpec = getMainActionBar();
	        actionBarSpec.removeAllActions();
	        ActionButtonSpec action;
	        action = new ActionButtonSpec(VIEW_ENTITY, ViewEntityButton.class);
	        // The second argument is true only when the button's name from getName(null) equals
	        // defaultBrowseAction; with the default VIEW_ENTITY, the view button is the one
	        // expected to match, and a value naming none of these four buttons flags none of them.
	        actionBarSpec.addAction(action, action.getName(null).equals(defaultBrowseAction));
	
	        action = new ActionButtonSpec(ADD_ENTITY, AddEntityButton.class);
	        actionBarSpec.addAction(action, action.getName(null).equals(defaultBrowseAction));
	
	        action = new ActionButtonSpec(EDIT_ENTITY, EditEntityButton.class);
	        actionBarSpec.addAction(action, action.getName(null).equals(defaultBrowseAction));
	
	        action = new ActionButtonSpec(DELETE_ENTITY, DeleteEntityButton.class);
	        actionBarSpec.addAction(action, action.getName(null).equals(defaultBrowseAction));
    	} else if (getModeName().equals(CollectionViewSpec.SELECT_MODE)) {
    		// top
    		ActionBarSpec topActionBarSpec = getTopActionBar();
            topActionBarSpec.removeAllActions();
            ActionButtonSpec refreshSpec = new ActionButtonSpec(REFRESH_ENTITIES, RefreshButton.class);
            refreshSpec.setShowLabel(false);
            topActionBarSpec.addAction(refreshSpec);
            ActionButtonSpec sortSpec = new ActionButtonSpec(SORT_ENTITIES, SortingButton.class);
            sortSpec.setShowLabel(false);
            topActionBarSpec.addAction(sortSpec);
            ActionButtonSpec filterSpec = new ActionButtonSpec(FILTER_ENTITIES, FilterButton.class);
            filterSpec.setShowLabel(false);
            topActionBarSpec.addAction(filterSpec);

            // bottom
    		ActionBarSpec actionBarSpec = getBottomActionBar();
	        actionBarSpec.removeAllActions();
	        ActionButtonSpec action;
	        action = new ActionButtonSpec(SELECT_ENTITY, SelectEntityButton.class);
	        actionBarSpec.addAction(action, true);
	
	        action = new ActionButtonSpec(CANCEL, CancelButton.class);
	        actionBarSpec.addAction(action);

	        actionBarSpec = getMainActionBar();
	        actionBarSpec.removeAllActions();
	
	        // The owning view spec must be a CollectionViewSpec, or this cast fails. Its flags are
	        // read only at the moment the actions are built, so setting them later has no effect
	        // until createActions runs again, for example through a copy.
	        if (((CollectionViewSpec)getViewSpec()).allowInsertOnSelection()) {
	            action = new ActionButtonSpec(ADD_ENTITY, AddEntityButton.class);
	            actionBarSpec.addAction(action);
	        }
	
	        if (((CollectionViewSpec)getViewSpec()).allowUpdateOnSelection()) {
	            action = new ActionButtonSpec(EDIT_ENTITY, EditEntityButton.class);
	            actionBarSpec.addAction(action);
	        }
    	} else if (getModeName().equals(CollectionViewSpec.CONFIRM_MODE)) {
    		//bottom
            ActionBarSpec actionBarSpec = getBottomActionBar();
	        actionBarSpec.removeAllActions();
	
	        ActionButtonSpec action = new ActionButtonSpec(CONFIRM, ConfirmButton.class);
	        actionBarSpec.addAction(action, true);
	
	        action = new ActionButtonSpec(CANCEL, CancelButton.class);
	        actionBarSpec.addAction(action);
        } else if (getModeName().equals(CollectionViewSpec.VIEW_MODE)) {
    		// top
    		ActionBarSpec topActionBarSpec = getTopActionBar();
            topActionBarSpec.removeAllActions();
            ActionButtonSpec refreshSpec = new ActionButtonSpec(REFRESH_ENTITIES, RefreshButton.class);
            refreshSpec.setShowLabel(false);
            topActionBarSpec.addAction(refreshSpec);
            ActionButtonSpec sortSpec = new ActionButtonSpec(SORT_ENTITIES, SortingButton.class);
            sortSpec.setShowLabel(false);
            topActionBarSpec.addAction(sortSpec);
            ActionButtonSpec filterSpec = new ActionButtonSpec(FILTER_ENTITIES, FilterButton.class);
            filterSpec.setShowLabel(false);
            topActionBarSpec.addAction(filterSpec);
            ActionButtonSpec exportSpec = new ActionButtonSpec(EXPORT_ENTITIES, ExportCollectionButton.class);
            exportSpec.setShowLabel(false);
            topActionBarSpec.addAction(exportSpec);

    		// side
    		ActionBarSpec actionBarSpec = getMainActionBar();
            actionBarSpec.removeAllActions();
            actionBarSpec.addAction(new ActionButtonSpec(VIEW_ENTITY, ViewEntityButton.class), true);
    	}
    }

    /**
     * Returns null for a name that is not among the fields, and for every name before setFields
     * has been called.
     */
    @Override
    public EntityFieldSpec getField(String fieldName) {
        return fieldIndex.get(fieldName);
    }
}
