/*
 * Describes a collection view: which entity collection it shows, its title, its filter, the entity
 * view spec for each entity class, and display flags. The collection is bound by provider UID,
 * base name and collection name, optionally with a live collection object that is transient and so
 * is not serialized. getInfoSource tries a provided source first, then the live object, then a
 * lookup through the node's entities service. The factory methods bind the collection and set the
 * selection flag, build a browse mode spec, derive select and confirm modes from it by copying,
 * and finally attach an entity spec. Binding replaces the map of entity specs, so entity specs
 * must be added after binding.
 */
package com.elvovia.noah.client.spec.view.collection;

import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.client.spec.view.AbstractInfoViewSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntityCollection;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.ref.EntityCollectionRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionViewSpec extends AbstractInfoViewSpec {

    private static final long serialVersionUID = 7975916296793554433L;
    
	public static final String BROWSE_MODE = "collectionview.Browse";
    public static final String SELECT_MODE = "collectionview.Select";
	public static final String VIEW_MODE = "collectionview.View";
    public static final String CONFIRM_MODE = "collectionview.Confirm";
    
    /**
     * Computes the filter each time it is asked for, from the context, the collection and an
     * optional context entity. It is Serializable because it is kept in a field of this
     * serializable spec.
     */
    public interface DynamicFilter extends Serializable {
        public EntityFindConstraints getFilter(NoahContext context, EntityCollection collection, Entity context_object)
            throws NoahException;
    }
    
	
    /**
     * Order matters: binding must come before setTitle(null), which derives the title from the
     * bound collection name. setAllowInsertOnSelection must come before the select mode is
     * created, because that mode's constructor reads the flag when it builds its buttons. fields
     * must not be null. Select and confirm are shallow copies, so all three modes share the same
     * EntityFieldSpec objects.
     */
    public static CollectionViewSpec createCollectionViewSpec(
        NoahContext context,
        String name,
        String iconFile,
        EntityCollection collection,
        Class entityClass,
        OrderByField orderField,
        EntityFieldSpec[] fields,
        String entityIconFile,
        int entityColumnCount,
        int entityRowCount,
        EntityFieldSpec[] entityFields,
        int[][] entityFieldGroups,
        DetailInfoViewSpec[] entityDetails,
        boolean allowInsert)
        throws NoahException
    {
        CollectionViewSpec spec = new CollectionViewSpec(name, iconFile);
        if (collection != null) {
            spec.bindEntityCollection(context, collection);
            spec.setTitle(null);
        } else {
            // With no collection, the title key is built from the name, e.g. "Collection.Orders";
            // setTitle uses the dictionary entry when one exists, and otherwise keeps this key as
            // the title text.
            spec.setTitle("Collection."+name);
        }
        spec.setAllowInsertOnSelection(allowInsert);
        CollectionViewModeSpec browse = new CollectionViewModeSpec(spec, BROWSE_MODE);
        browse.setOrderByField(orderField);
        browse.setFields(fields);
        spec.addModeSpec(browse);
        CollectionViewModeSpec select = browse.copy(SELECT_MODE);
        spec.addModeSpec(select);
        spec.addModeSpec(select.copy(CONFIRM_MODE));
        spec.setEntitySpec(EntityViewSpec.createEntityViewSpec(context, name, entityClass, 
                                    entityIconFile, entityColumnCount, entityRowCount, entityFields, entityFieldGroups, entityDetails));
        return spec;
    }

    /**
     * Same steps as the other factory, but it binds through a reference, takes a whole ordering
     * array and passes default values for the entity spec.
     */
    public static CollectionViewSpec createCollectionViewSpec(
        NoahContext context,
        String name,
        String iconFile,
        EntityCollectionRef ref,
        Class entityClass,
        OrderByField[] orderFields,
        EntityFieldSpec[] fields,
        String entityIconFile,
        int entityColumnCount,
        int entityRowCount,
        Object[] entityDefaultValues,
        int[][] entityFieldGroups,
        DetailInfoViewSpec[] entityDetails,
        boolean allowInsert)
        throws NoahException
    {
        CollectionViewSpec spec = new CollectionViewSpec(name, iconFile);
        if (ref != null) {
            // Binding by reference leaves the live collection field untouched, so unless one was
            // set before, getInfoSource resolves the collection through the entities service.
            spec.bindEntityCollection(context, ref);
            spec.setTitle(null);
        } else {
            spec.setTitle("Collection."+name);
        }
        spec.setAllowInsertOnSelection(allowInsert);
        CollectionViewModeSpec browse = new CollectionViewModeSpec(spec, BROWSE_MODE);
        browse.setOrderByFields(orderFields);
        browse.setFields(fields);
        spec.addModeSpec(browse);
        CollectionViewModeSpec select = browse.copy(SELECT_MODE);
        spec.addModeSpec(select);
        spec.addModeSpec(select.copy(CONFIRM_MODE));
        spec.setEntitySpec(EntityViewSpec.createEntityViewSpec(context, name, entityClass, 
                                    entityIconFile, entityColumnCount, entityRowCount, entityDefaultValues, entityFieldGroups, entityDetails));
        return spec;
    }

    /**
     * Keeps, in their original order, the collection's indexes whose field is non-null, is shown
     * in modeSpec and resolves to a type on the entity class. For example, indexes on name, id and
     * code, with mode fields name and code, and no code field on the entity class, give an array
     * holding only the name index.
     */
    public static EntityCollectionIndexSpec[] extractVisibleIndexes(
        NoahContext context,
        EntityCollection collection,
        CollectionViewModeSpec modeSpec)
        throws NoahException
    {
        EntityCollectionIndexSpec[] indexes = collection.getIndexes(context);
        Class entityClass = collection.getEntityClass();
        ArrayList list = new ArrayList(10);
        
        for (int i = 0, n = indexes.length; i < n; i++) {
            String fieldName = indexes[i].getField();
            if (fieldName != null && modeSpec.getField(fieldName) != null) {
                Class fieldClass = null;
                // Any failure to resolve the field is swallowed and leaves fieldClass null, so
                // that index is silently dropped.
                try {
                    fieldClass = EntityFields.getField(entityClass, fieldName).getType();
                } catch (Exception x) { //  suppressed
                }
                if (fieldClass != null) {
                    list.add(indexes[i]);
                }
            }
        }
        EntityCollectionIndexSpec[] visibleIndexes = new EntityCollectionIndexSpec[list.size()];
        for (int i = 0; i < visibleIndexes.length; i++) {
            visibleIndexes[i] = (EntityCollectionIndexSpec)list.get(i);
        }
        return visibleIndexes;
    }

    
    /**
     * providerUID, baseName and collectionName together identify the collection for lookup; they
     * stay 0 and null until a bind call sets them.
     */
    int providerUID = 0;
    String baseName = null;
    String collectionName = null;
    /**
     * Transient, so this is null after deserialization and getInfoSource falls back to the lookup
     * by identifiers.
     */
    transient EntityCollection collection;
    String title;

    /**
     * Keyed by entity Class, in insertion order; null until a bind call or setEntitySpec creates
     * it.
     */
    LinkedHashMap entitySpecs = null;

    boolean showEntriesCount;
    
    boolean auditableDelete;

    boolean auditableView;

    
    DynamicFilter dynamicFilter;
    EntityFindConstraints filter;
    CollectionViewFilter defaultUserFilter;
    boolean allowInsertOnSelection;
    boolean allowUpdateInSelection;
    String selectionEntityOpenMode;
    /**
     * 0 is the initial value; this class only stores and copies the period and never interprets
     * it.
     */
    int autoRefreshPeriod = 0;

    public CollectionViewSpec(String name) {
        this(name, (String)null); 
    }
    
    public CollectionViewSpec(String name, String iconFile) {
        super(name, iconFile);
        showEntriesCount = false;
    }

    public CollectionViewSpec copy(String name) {
        return copy(name, false);
    }
    
    public CollectionViewSpec copy(String name, boolean recursive) {
        // The copy takes the new name and keeps this spec's icon file.
        CollectionViewSpec spec = new CollectionViewSpec(name, getIconFile());
        copyValuesTo(spec, recursive);
        return spec;
    }

    @Override
    protected void copyValuesTo(InfoViewSpec dest, boolean recursive) {
        super.copyValuesTo(dest, recursive);
        CollectionViewSpec spec = (CollectionViewSpec)dest;

        spec.providerUID = providerUID;
        spec.baseName = baseName;
        spec.collectionName = collectionName != null ? new String(collectionName) : null;
        // The live collection object is shared with the copy, not duplicated.
        spec.collection = collection;
        spec.title = title != null ? new String(title) : null;
        // Each entity spec is copied with its own name and the same recursive flag, and stored
        // under the copy's entity class; a null map stays null in the copy.
        if (entitySpecs != null) { 
            spec.entitySpecs = new LinkedHashMap();
            for (Iterator it = entitySpecs.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                EntityViewSpec entitySpec = (EntityViewSpec)entry.getValue();
                spec.entitySpecs.put(entitySpec.getEntityClass(), entitySpec.copy(entitySpec.getName(), recursive));
            }
        } else {
            spec.entitySpecs = null;
        }
        // The dynamic filter is shared by reference, while the static filter and the default user
        // filter are cloned.
        spec.dynamicFilter = dynamicFilter;
        spec.showEntriesCount = showEntriesCount;
        spec.auditableDelete = auditableDelete;
        spec.auditableView = auditableView;
        spec.allowInsertOnSelection = allowInsertOnSelection;
        spec.allowUpdateInSelection = allowUpdateInSelection;
        spec.selectionEntityOpenMode = selectionEntityOpenMode;
        spec.autoRefreshPeriod = autoRefreshPeriod;
        spec.filter = filter != null ? filter.clone() : null;
        spec.defaultUserFilter = defaultUserFilter != null ? defaultUserFilter.clone() : null;        
    }

    public EntityCollection getEntityCollection(NoahContext context)
        throws NoahException
    {
        // Passes null as the current source, so only the resolution order in getInfoSource decides
        // the result.
        return (EntityCollection)getInfoSource(context, null);
    }
    
    @Override
    public InfoSource getInfoSource(NoahContext context, InfoSource current)
        throws NoahException
    {
        // Resolution order: first a source provided by the superclass, then the bound live
        // collection, then a lookup by provider UID, base name and collection name. On an unbound
        // spec that lookup uses 0 and nulls.
        InfoSource currentCollection = super.getProvidedInfoSource(context, current);
        if (currentCollection != null) {
            return currentCollection;
        }
        else if (collection != null) {
            return collection;
        } else {
            return context.getNode().getEntitiesService().getEntityBase(providerUID, baseName).getEntityCollection(context, collectionName);
        }
    }

    public String getEntityCollectionName() {
        return collectionName;
    }

    /**
     * Setting a dynamic filter clears the static one, and the other setter does the reverse, so
     * whichever was called last is used.
     */
    public void setFilter(DynamicFilter dynamicFilter) {
        this.dynamicFilter = dynamicFilter;
        filter = null;
    }

    public void setFilter(EntityFindConstraints filter) {
        this.dynamicFilter = null;
        this.filter = filter;
    }

    /**
     * A dynamic filter is evaluated anew on every call; without one, the static filter is
     * returned, which may be null.
     */
    public EntityFindConstraints getFilter(NoahContext context, EntityCollection collection, Entity context_object) 
        throws NoahException
    {
        if (dynamicFilter != null) {
            return dynamicFilter.getFilter(context, collection, context_object);
        } 
        return filter;
    }

    public void setDefaultUserFilter(CollectionViewFilter defaultFilter) {
        this.defaultUserFilter = defaultFilter;
    }

    public CollectionViewFilter getDefaultUserFilter() {
        return defaultUserFilter;
    }

    /**
     * A null title is derived from collectionName. A non-null title is treated as a dictionary
     * key, and the raw text is kept when the dictionary has no entry for it.
     */
    public void setTitle(String title) {
        if (title == null) {
            title = AbstractEntityCollection.getCollectionTitle(collectionName);
        } else {
            StringDictionary stringDict = StringDictionary.getInstance();
            if (stringDict.stringExists(title)) { 
                title = stringDict.getString(title);
            }
        } 
        this.title = title;
    }

    /**
     * If the collection has no entity base, the spec binds with provider 0 and a null base name.
     * The live object is stored after binding, which also resets the map of entity specs.
     */
    public void bindEntityCollection(NoahContext context, EntityCollection coll) 
        throws NoahException
    {
        EntityBase base = coll.getEntityBase(context);
        bindEntityCollection(base != null ? base.getProviderUID() : 0, 
                             base != null ? base.getInfoSourceName() : null,  
                                             coll.getInfoSourceName());
        this.collection = coll;
    }

    public void bindEntityCollection(NoahContext context, EntityCollectionRef ref) 
        throws NoahException
    {
        // The base returned for the reference must not be null, because its info source name is
        // read.
        EntityBase base = context.getNode().getEntitiesService().getEntityBase(ref.getProviderUID(), ref.getBaseUID());
        bindEntityCollection(ref.getProviderUID(), base.getInfoSourceName(), ref.getCollectionName(), null);
    }

    public void bindEntityCollection(int providerUID, String baseName, String collectionName) {
        bindEntityCollection(providerUID, baseName, collectionName, null);
    }

    /**
     * Starts a new empty map of entity specs, which discards any added earlier; setEntitySpec must
     * therefore be called after binding.
     */
    protected void bindEntityCollection(int providerUID, String baseName, String collectionName, String title) {
        this.providerUID = providerUID;
        this.baseName = baseName;
        this.collectionName = collectionName;
        setTitle(title);
        this.entitySpecs = new LinkedHashMap();
    }

    /**
     * checkViewMode runs before the spec is stored. Only one spec is kept per entity class, so a
     * second spec for the same class replaces the first.
     */
    public final void setEntitySpec(final EntityViewSpec entitySpec) {
        entitySpec.checkViewMode();
        if (entitySpecs == null) { 
            entitySpecs = new LinkedHashMap();
        }
        entitySpecs.put(entitySpec.getEntityClass(), entitySpec);
    }
    
    /**
     * Returns a new array in insertion order on each call, and an empty array rather than null
     * when no map exists.
     */
    public EntityViewSpec[] getEntitySpecs() {
        if (entitySpecs == null) {
            return new EntityViewSpec[0];
        }
        EntityViewSpec[] specs = new EntityViewSpec[entitySpecs.size()];
        int i = 0;
        for (Iterator it = entitySpecs.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            specs[i++] = (EntityViewSpec)entry.getValue();
        }
        return specs;
    }
    
    public final EntityViewSpec getEntitySpec(Class c) {
        return entitySpecs != null ? (EntityViewSpec)entitySpecs.get(c) : null;
    }
    
    public final String getTitle() {
        return title;
    }
    
    /**
     * Stops at the first mode of any entity spec that reports details. Every mode spec here is
     * cast to EntityViewModeSpec, so an entity spec holding any other kind of mode spec would fail
     * the cast.
     */
    public boolean hasDetails() {
        boolean hasDetails = false;
        EntityViewSpec[] variants = getEntitySpecs();
        if (variants != null) {
            loop:
            for (int i = 0; i < variants.length; i++) {
                InfoViewModeSpec[] modeSpecs = variants[i].getModeSpecs();
                for (int j = 0; j < modeSpecs.length; j++) { 
                    if (((EntityViewModeSpec)modeSpecs[j]).hasDetails()) { 
                        hasDetails = true;
                        break loop;
                    }
                }
            }
        }
        return hasDetails;
    }

    /**
     * Read by the select mode's createActions to decide whether an add button appears, so it must
     * be set before that mode builds its buttons.
     */
    public boolean allowInsertOnSelection() { 
        return allowInsertOnSelection;
    }

    public void setAllowInsertOnSelection(boolean allow) { 
        allowInsertOnSelection = allow;
    }

    /**
     * Same rule as for insert: the select mode reads this only when its actions are built, and it
     * decides whether an edit button appears.
     */
    public boolean allowUpdateOnSelection() { 
        return allowUpdateInSelection;
    }

    public void setAllowUpdateOnSelection(boolean allow) { 
        allowUpdateInSelection = allow;
    }

    /**
     * Stored and copied here but never read by this class.
     */
    public String getSelectionEntityOpenMode() {
        return selectionEntityOpenMode;
    }

    public void setSelectionEntityOpenMode(String mode) {
        selectionEntityOpenMode = mode;
    }

    public int getAutoRefreshPeriod() { 
        return autoRefreshPeriod;
    }

    public void setAutoRefreshPeriod(int interval) {
        this.autoRefreshPeriod = interval;
    }

    public boolean showEntriesCount()
    {
        return showEntriesCount;
    }

    public void setShowEntriesCount(boolean showEntriesCount)
    {
        this.showEntriesCount = showEntriesCount;
    }

    /**
     * The auditable flags are only stored here and carried over by copyValuesTo; this class does
     * not act on them.
     */
    public boolean hasAuditableDelete()
    {
        return auditableDelete;
    }

    public void setAuditableDelete(boolean auditableDelete)
    {
        this.auditableDelete = auditableDelete;
    }

    public boolean hasAuditableView()
    {
        return auditableView;
    }

    public void setAuditableView(boolean auditableView)
    {
        this.auditableView = auditableView;
    }
}
