/*
 * Serves a Swing table with rows from an entity collection, fetched in pages and cached as value
 * arrays whose slot 0 is the entity UID. bindCollection builds the column model from the view mode
 * spec, applies the saved column order, then calls refresh, which clears the cache and calls
 * loadRows. loadRows and seek pull further pages through loadRowsImpl, which runs the find inside
 * an EntitySession and appends rows to valuesCache and the UID index together. Header clicks edit
 * the sortingColumns directive list, which is turned into an EntityCollectionSorting and handed to
 * the view; column moves by the user are saved to user preferences.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.theme.flat.button.ArrowIcon;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.UserPreferences;
import com.elvovia.noah.client.rich.view.collection.columns.SortableTableHeaderRenderer;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.uid.UIDMap;
import com.elvovia.noah.common.uid.UIDMapEntry;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.expression.Expression;
import com.elvovia.noah.entities.find.expression.Relation;
import com.elvovia.noah.entities.ref.EntityFieldRef;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CollectionModel extends AbstractTableModel implements TableColumnModelListener {

    private static final long serialVersionUID = -8620968991090813030L;
    /**
     * Smallest page fetched in paged mode, and the visible row count reported when none has been
     * set.
     */
    static final int DEFAULT_PAGE_SIZE = 32;
    /**
     * Starting row cap set by bindCollection; each time loading reaches it, loadRowsImpl raises it
     * by half, so 3000 becomes 4500.
     */
    static final int DEFAULT_MAX_ROWS = 3000;
    ClientFrame clientFrame;
    JCollectionView view;
    EntityCollection collection;
    CollectionViewModeSpec spec;
    TableColumnModel columnModel;
    transient String[] fieldNames;
    /**
     * Number of rows loaded so far and also the 1-based find-set position of the last one;
     * getRowCount reports it, and the next page starts at lastIndex + 1.
     */
    int lastIndex;
    /**
     * One Object[] per loaded row, in load order, with the UID in slot 0; the list object is also
     * the lock for cache and row reads.
     */
    ArrayList<Object[]> valuesCache;
    CollectionViewFilter externalFilter;
    EntityCollectionSorting externalSorting;
    /**
     * Total size reported by the find set on a fresh find; rows shown are capped at the smaller of
     * this and maxRows.
     */
    int totalRows;
    boolean usePaging;
    int maxRows;
    int visibleRows;
    /**
     * Current find result that pages are read from; replaced on a fresh load, when no set exists,
     * or when maxRows is reached.
     */
    EntityFindSet entitiesSet;
    protected boolean loadedAllEntries;
    /**
     * Maps each loaded UID to its cache row so seek can turn a UID into a row index.
     */
    UIDMap uidIndex;
    /**
     * Set while saved preferences reorder columns, so columnMoved does not write that order
     * straight back.
     */
    volatile boolean movingColumns;

    public CollectionModel() {
        super();

        valuesCache = new ArrayList<Object[]>(10);
        uidIndex = new UIDMap();
        externalFilter = null;
        usePaging = true;
    }

    public CollectionViewModeSpec getSpec() {
        return spec;
    }

    /**
     * Sets the frame, view and spec that later loads depend on, builds the columns, resets the row
     * cap and loads the first page; loadRows returns false until this has built a column model.
     */
    public synchronized void bindCollection(ClientFrame clientFrame, CollectionViewModeSpec spec, EntityCollection collection, Font font, JCollectionView view) throws NoahException {

        this.clientFrame = clientFrame;
        this.view = view;
        this.spec = spec;
        this.lastIndex = 0;

        this.collection = collection;

        prepareColumns(font);

        // Start with default row limit
        maxRows = DEFAULT_MAX_ROWS;

        refresh();
    }

    /**
     * Builds one TableColumn per spec field in spec order, passing each its spec position,
     * widening it by 20 pixels and giving it a sortable header renderer bound back to this model.
     * Returns early when the spec has no fields, leaving the column model unset.
     */
    protected void prepareColumns(Font font) throws NoahException {

        Class entityClass = getCollection().getEntityClass();

        EntityFieldSpec[] viewFields = spec.getFields();

        if (viewFields == null) {
            return;
        }

        int size = viewFields.length;

        ArrayList<EntityFieldRef> visibleFields = new ArrayList<EntityFieldRef>(size);

        for (int i = 0; i < size; i++) {
            if (viewFields[i].isVisible()) {
                visibleFields.add(EntityFields.getField(entityClass, viewFields[i].getFieldName()));
            }
        }

        columnModel = new DefaultTableColumnModel();

        // The frame and view may be absent, so the theme and the header level fall back to null
        // and 1.
        UITheme skin = (clientFrame != null) ? clientFrame.getTheme() : null;

        for (int i = 0; i < size; i++) {
            ColumnElement columnElement = Noah.createColumnElement(skin, viewFields[i]);

            TableColumn tIn = columnElement.createTableColumn(font, i);
            tIn.setWidth(tIn.getWidth() + 20);

            tIn.setHeaderRenderer(new SortableTableHeaderRenderer(this, skin, (view != null) ? view.getLevel() : 1));

            columnModel.addColumn(tIn);
        }

        if (view != null) {
            NoahContext context = view.getViewContainer().getClientFrame().getClientContext();
            try {
                movingColumns = true;
                // The saved column layout for this info source is applied here; a failure is only
                // logged, so the spec order stays.
                UserPreferences.getInstance().applyCollectionViewColumns(collection.getInfoSourceName(), columnModel);
            }
            catch (Exception e) {
                context.logException(e);
            }
            finally {
                movingColumns = false;
            }
        }

        // Registered only after the saved layout is applied, so only later moves reach
        // columnMoved.
        columnModel.addColumnModelListener(this);
    }

    /**
     * Returns the current view position of the column showing fieldName, or -1 when none matches
     * or a header lookup fails.
     */
    public int getFieldColumn(String fieldName) {
        int column = -1;
        int colCount = columnModel.getColumnCount();
        NoahContext context = clientFrame.getClientContext();

        try {
            for(int i = 0; i < colCount; i++) {
                TableColumn col = columnModel.getColumn(i);
                ColumnElement columnElement = (ColumnElement)col.getHeaderValue();
                if(columnElement.getSpec().getFieldName().equals(fieldName)) {
                    return i;
                }
            }
        }
        catch (Exception e) {
            context.logException(e);
        }

        return column;
    }

    public void setExternalFilter(CollectionViewFilter filter) {
        externalFilter = filter;
    }

    public CollectionViewFilter getExternalFilter() {
        return externalFilter;
    }

    public void setExternalSorting(EntityCollectionSorting sorting) {
        externalSorting = sorting;
    }

    /**
     * Created on first call, so this getter never returns null.
     */
    public EntityCollectionSorting getExternalSorting() {
        if (externalSorting == null) {
            externalSorting = new EntityCollectionSorting();
        }
        return externalSorting;
    }

    public TableColumnModel getColumnModel() {
        return columnModel;
    }

    /**
     * Text values are matched with like and all other values with eq; for example, a Long 42
     * becomes an equality relation on the field.
     */
    protected Expression getSeekExpression(NoahContext context, EntityFindConstraints efc, String fieldName, Object value) throws NoahException {
        Relation fExp;
        if (value instanceof String) {
            fExp = efc.like(fieldName, (String)value);
        }
        else {
            fExp = efc.eq(context, fieldName, value);
        }

        return fExp;
    }

    /**
     * Supplies the entity the view filter is relative to: the parent EntityView's entity, else the
     * entity an owning InfoViewDialog was opened from, else null.
     */
    protected Entity getFilterEntityContext(NoahContext context) {
        if (view == null) {
            return null;
        }

        // Try parent view
        InfoView parentView = view.getParentView();
        if (parentView != null && parentView instanceof EntityView) {
            return ((EntityView)parentView).getEntity();
        }

        // Try owner dialog opener
        ClientFrame ownerDialog = view.getViewContainer().getClientFrame();
        if (ownerDialog instanceof InfoViewDialog) {
            InfoView opener = ((InfoViewDialog)ownerDialog).getOpener();
            if (opener != null) {
                InfoSource openerInfoSource = opener.getInfoSource();
                if (openerInfoSource != null && openerInfoSource instanceof Entity) {
                    return (Entity)openerInfoSource;
                }
            }
        }

        return null;
    }

    /**
     * Resolves the UID of the first entity whose field matches value, with Long.MAX_VALUE meaning
     * none found or an error. For the field name UID, the value is cast to Long and used directly;
     * otherwise the view filter is cloned so the spec's constraints stay unchanged, the seek
     * expression is combined with it, and a small find is run.
     */
    protected long getSeekUID(NoahContext context, String fieldName, Object value) {
        long seekUID = Long.MAX_VALUE;

        if (fieldName.equals("UID")) {
            seekUID = ((Long)value).longValue();
        }
        else {
            try {
                // Locate associated entity with specific field and value
                CollectionViewSpec viewSpec = (CollectionViewSpec)spec.getViewSpec();
                EntityCollection collection = getCollection();
                EntityFindConstraints efc = viewSpec.getFilter(context, collection, getFilterEntityContext(context));
                if (efc == null) {
                    efc = collection.createConstraints(context);
                    Expression fExp = getSeekExpression(context, efc, fieldName, value);
                    efc.setExpression(fExp);
                }
                else {
                    efc = efc.clone();
                    Expression fExp = getSeekExpression(context, efc, fieldName, value);
                    efc.andExpression(fExp);
                }

                // Only the first hit is used; positions in the set are 1-based, so position 1 is
                // read.
                EntityFindSet entitiesSet = collection.findEntities(context, efc, 1, 2, 0, false);
                if (entitiesSet.getSize() > 0) {
                    seekUID = entitiesSet.getUIDAt(context, 1);
                }
            }
            catch (Exception e) {
                seekUID = Long.MAX_VALUE;
                context.logException(e);
            }
        }

        return seekUID;
    }

    /**
     * Returns the cache row of the matching entity, or -1. If its UID is not yet cached, pages are
     * loaded one by one without events until it appears or loading stops, and a single
     * data-changed event is fired afterwards if any page was loaded.
     */
    public synchronized int seek(String fieldName, Object value) {

        long seekUID = getSeekUID(clientFrame.getClientContext(), fieldName, value);

        int index = -1;

        if (seekUID != Long.MAX_VALUE) {
            // Locate row with find UID
            UIDIndexEntry entry = (UIDIndexEntry)uidIndex.get(seekUID);

            boolean refresh = false;

            if (entry == null) {
                // Load until UID is found
                for (; ; ) {
                    if (!loadRows(false)) break;
                    refresh = true;
                    entry = (UIDIndexEntry)uidIndex.get(seekUID);
                    if (entry != null) {
                        break;
                    }
                }
            }

            if (entry != null) {
                index = entry.index;
            }

            if (refresh) {
                fireTableDataChanged();
            }
        }

        return index;
    }

    /**
     * Discards every cached row and the UID index and reloads from the first row; resetting
     * lastIndex to 0 makes loadRowsImpl start a fresh find.
     */
    public final void refresh() {
        synchronized (valuesCache) {
            valuesCache.clear();
        }
        uidIndex.clear();
        lastIndex = 0;
        loadedAllEntries = false;

        loadRows(true);
    }

    /**
     * Loads the next page and returns true only if new rows were added. Does nothing before
     * columns exist or once loadedAllEntries is set; errors are logged and the context's messages
     * cleared.
     */
    public synchronized boolean loadRows(boolean fireEvent) {

        if (columnModel == null) {
            return false;
        }

        if (loadedAllEntries) {
            return false;
        }

        NoahContext context = clientFrame.getClientContext();

        boolean result = false;

        try {
            result = loadRowsImpl(fireEvent);
        } catch (Exception e) {
            context.logException(e);
            context.clearMessages();
        }

        return result;
    }

    /**
     * Combines the view filter, or a plain collection constraint, with the external filter and
     * sorting on a clone, so the spec's own constraints stay unchanged; the external sorting is
     * appended after the filter's own sorting.
     */
    protected EntityFindConstraints extractConstraints() throws NoahException {
        EntityCollection collection = getCollection();
        CollectionViewSpec viewSpec = (CollectionViewSpec)spec.getViewSpec();
        NoahContext context = clientFrame.getClientContext();

        EntityFindConstraints efc =
                viewSpec.getFilter(context, collection, getFilterEntityContext(context));
        if (efc == null) {
            efc = collection.createConstraints(context);
        }

        if (efc == null) {
            return null;
        }

        efc = efc.clone();

        if (externalFilter != null) {
            efc.andExpression(externalFilter.getFilterExpression());
        }
        EntityCollectionSorting efcSorting = efc.getSorting();
        efcSorting.append(externalSorting);

        return efc;
    }

    /**
     * Paged mode fetches the larger of 32 and visible rows plus 5, so 40 visible rows give 45;
     * unpaged mode fetches the whole collection, up to maxRows.
     */
    protected int getPageSize(CollectionViewSpec viewSpec, EntityCollection collection) throws NoahException {

        NoahContext context = clientFrame.getClientContext();

        if (usePaging) {
            return Math.max(DEFAULT_PAGE_SIZE, visibleRows + 5);
        } else {
            return Math.min(collection.getSize(context), maxRows);
        }
    }

    public int getTotalRowCount() {
        return totalRows;
    }

    /**
     * A new find runs on the first page, when no set exists, or when lastIndex has reached
     * maxRows, which also grows the cap by half; otherwise the next page is read from the existing
     * set. Rows from lastIndex + 1 up to last are then copied into the cache. Example: totalRows
     * 100, pageSize 32 and lastIndex 64 give last = min(64 + 32, 100) = 96, then 100 on the next
     * call, after which last equals lastIndex and the method returns false.
     */
    protected boolean loadRowsImpl(boolean fireEvent) {

        boolean result = false;

        if (clientFrame != null) {
            // Wait mode is left in the finally block, even when the find fails.
            clientFrame.enterWaitMode(true);
        }

        NoahContext context = clientFrame.getClientContext();

        try {
            final EntityCollection collection = getCollection();
            final CollectionViewSpec viewSpec = (CollectionViewSpec)spec.getViewSpec();

            int from = lastIndex + 1;
            final int pageSize = getPageSize(viewSpec, collection);

            if (from == 1 || entitiesSet == null || lastIndex == maxRows) {
                int fetchFrom = 1;

                if (lastIndex == maxRows) {
                    fetchFrom = maxRows;
                    maxRows = (int)(maxRows * 1.5);
                }

                final EntityFindConstraints efc = extractConstraints();

                final int fromFinal = fetchFrom;
                // The find runs inside an EntitySession with the session's context ctx; results go
                // into the entitiesSet field because the anonymous class cannot assign locals.
                EntitySession session = new EntitySession(context) {
                    protected void process() throws NoahException {
                        if (efc != null) {
                            CollectionModel.this.entitiesSet = collection.findEntities(ctx, efc, fromFinal, CollectionModel.this.maxRows, pageSize, viewSpec.showEntriesCount());
                        } else {
                            CollectionModel.this.entitiesSet = collection.getEntities(ctx, fromFinal, CollectionModel.this.maxRows, pageSize, viewSpec.showEntriesCount());
                        }
                    }
                };
                session.execute();

                // The total size is read only on a fresh find, not when the cap is being extended.
                if (fetchFrom == 1) {
                    totalRows = entitiesSet.getTotalSize();
                }
            }

            int actualRows = Math.min(totalRows, maxRows);

            int last = Math.min(lastIndex + Math.min(pageSize, actualRows), actualRows);

            if (lastIndex != last) {

                for (int i = from; i <= last; i++) {
                    Entity entity = entitiesSet.getEntityAt(context, i);

                    // The cache row, its UID index entry and lastIndex are updated together under
                    // the cache lock.
                    synchronized (valuesCache) {
                        valuesCache.add(getEntityValues(entity));
                        UIDIndexEntry uie = new UIDIndexEntry();
                        uie.initialize(entity.getUID(), valuesCache.size() - 1);
                        uidIndex.put(entity.getUID(), uie);
                        lastIndex = i;
                    }
                }

                result = true;
            }

            // seek passes false here, so loading several pages causes a single event.
            if (fireEvent) {
                fireTableDataChanged();
            }

        } catch (Exception e) {
            context.logException(e);
        } finally {
            if (clientFrame != null) {
                clientFrame.exitWaitMode();
            }
        }

        return result;
    }

    public final EntityCollection getCollection() {
        return collection;
    }

    /**
     * Only loaded rows are reported, so the table grows as pages arrive.
     */
    public int getRowCount() {
        return lastIndex;
    }

    /**
     * Counts every spec field, visible or not, matching the one column per field that
     * prepareColumns creates.
     */
    public int getColumnCount() {
        if (spec.getFields() == null) {
            return 0;
        }

        return spec.getFields().length;
    }

    /**
     * Long.MAX_VALUE stands for no entity at that row.
     */
    public long getUIDAt(int rowIndex) throws NoahException {
        Entity entity = getEntityAt(rowIndex);
        return (entity != null) ? entity.getUID() : Long.MAX_VALUE;
    }

    /**
     * Re-reads the entity from the collection using the UID in slot 0 of the cached row; an
     * out-of-range row gives null.
     */
    public Entity getEntityAt(int rowIndex) throws NoahException {

        Entity entityIn = null;

        synchronized (valuesCache) {

            if (rowIndex >= 0 && rowIndex < valuesCache.size()) {
                NoahContext context = clientFrame.getClientContext();

                long uid = ((Long)valuesCache.get(rowIndex)[0]).longValue();
                entityIn = collection.getEntity(context, uid);
            }
        }

        return entityIn;
    }

    /**
     * Reads the cached row past the UID slot, so column 0 is slot 1. Text is flattened to one
     * line: each CRLF, CR or LF becomes a comma and a space, so two lines a and b read "a, b".
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (valuesCache == null || rowIndex >= valuesCache.size()) {
            return null;
        }

        if (rowIndex + 1 > lastIndex) {
            if (!this.loadRows(true)) {
                return null;
            }
        }

        synchronized (valuesCache) {
            Object[] objs = valuesCache.get(rowIndex);
            Object value = objs[columnIndex + 1];

            if (objs == null) return null;
            if (value instanceof String) {
                return ((String)value).replaceAll("\\r\\n|\\r|\\n", ", ");
            } else {
                return value;
            }
        }
    }
    
    /**
     * Builds a row of column count + 1 slots: the UID, then each column's field value in model
     * index order.
     */
    protected Object[] getEntityValues(Entity entity) {

        int cols = columnModel.getColumnCount();
        Object[] ents = new Object[cols + 1];

        ents[0] = new Long(entity.getUID());

        NoahContext context = clientFrame.getClientContext();

        try {
            for (int i = 0; i < cols; i++) {
                TableColumn column = columnModel.getColumn(i);
                // Values are placed by model index, so cached rows keep model order even after the
                // user moves columns; a failure leaves the remaining slots null.
                ents[column.getModelIndex() + 1] = ((ColumnElement)column.
                        getHeaderValue()).getSpec().getField().getValue(context, entity);
            }
        } catch (Exception e) {
            context.logException(e);
        }

        return ents;
    }

    /**
     * Reads the title from the column at position col in the column model; returns null before
     * columns exist.
     */
    public String getColumnName(int col) {

        if (columnModel == null) return null;

        TableColumn tIn = columnModel.getColumn(col);
        ColumnElement columnElement = (ColumnElement)tIn.getHeaderValue();
        return columnElement.getSpec().getFieldTitle();
    }

    public String getColumnFieldName(int col) {
        TableColumn tIn = columnModel.getColumn(col);
        ColumnElement columnElement = (ColumnElement)tIn.getHeaderValue();
        return columnElement.getSpec().getFieldName();
    }

    /**
     * Computed once from the spec and then cached; the field is transient, so it is rebuilt after
     * deserialization.
     */
    public String[] getFieldNames() {
        if (fieldNames == null) {
            EntityFieldSpec[] viewFields = spec.getFields();
            int cnt = viewFields.length;

            fieldNames = new String[cnt];

            for (int i = 0; i < cnt; i++) {
                fieldNames[i] = viewFields[i].getFieldName();
            }
        }

        return fieldNames;
    }

    /**
     * Finds the column whose model index matches and uses its field's type; returns Object.class
     * when none matches, the field is unknown or a lookup fails.
     */
    public Class<?> getColumnClass(int column) {

        Class type = Object.class;

        NoahContext context = clientFrame.getClientContext();

        try {
            if (columnModel != null) {
                ColumnElement columnElement = null;
                for (int i = 0; i < columnModel.getColumnCount(); i++) {
                    TableColumn tc = columnModel.getColumn(i);
                    if (tc.getModelIndex() == column) {
                        columnElement = (ColumnElement)tc.getHeaderValue();
                    }
                }
                EntityFieldRef field = (columnElement != null) ? columnElement.getSpec().getField() : null;
                type = (field != null) ? field.getType() : Object.class;
            }
        } catch (Exception e) {
            context.logException(e);
        }

        return type;
    }

    public NoahContext getContext() {
        return clientFrame.getClientContext();
    }

    public boolean usePaging() {
        return usePaging;
    }

    public void setPaged() {
        usePaging = true;
    }

    /**
     * Makes getPageSize load everything up to maxRows; a later bindCollection replaces this
     * maxRows with DEFAULT_MAX_ROWS.
     */
    public void setUnpaged(int maxRows) {
        usePaging = false;
        this.maxRows = maxRows;
    }

    public void setVisibleRows(int visibleRows) {
        this.visibleRows = visibleRows;
    }

    public int getVisibleRows() {
        // Falls back to DEFAULT_PAGE_SIZE when no positive count has been set.
        return (visibleRows > 0) ? visibleRows : DEFAULT_PAGE_SIZE;
    }

    protected ClientFrame getClientFrame() {
        return clientFrame;
    }

    protected int getMaxRows() {
        return maxRows;
    }

    // Table sorting support

    public void setTableHeader(JTableHeader tableHeader) {
        // Header clicks drive sorting through MouseHandler.
        tableHeader.addMouseListener(new MouseHandler());
    }

    public boolean isSorting() {
        return(getSortingColumns().size() != 0);
    }

    /**
     * Returns the directive for a column, or the shared EMPTY_DIRECTIVE, which callers compare by
     * identity.
     */
    public Directive getDirective(int column) {
        for (int i = 0; i < getSortingColumns().size(); i++) {
            Directive directive = getSortingColumns().get(i);
            if (directive.column == column) {
                return directive;
            }
        }
        return EMPTY_DIRECTIVE;
    }

    public int getSortingStatus(int column) {
        return getDirective(column).direction;
    }

    /**
     * Rebuilds the view's sorting from the directives in the order they were added, each field
     * ascending only for ASCENDING; does nothing when no view is bound.
     */
    private void sortingStatusChanged() {
        if (view != null) {

            EntityCollectionSorting sorting = new EntityCollectionSorting();

            for(Directive directive : getSortingColumns()) {
                sorting.addOrderByField(getColumnFieldName(directive.column),
                        directive.direction == ASCENDING);

            }
            view.setSorting(sorting);
        }
    }

    /**
     * Replaces any existing directive for the column; NOT_SORTED removes it without adding a new
     * one, and the view is then re-sorted.
     */
    public void setSortingStatus(int column, int status) {
        Directive directive = getDirective(column);
        if (directive != EMPTY_DIRECTIVE) {
            getSortingColumns().remove(directive);
        }
        if (status != NOT_SORTED) {
            getSortingColumns().add(new Directive(column, status));
        }

        sortingStatusChanged();
    }

    /**
     * Shows a down arrow for descending, an up arrow for ascending, and no icon for unsorted
     * columns.
     */
    public Icon getHeaderRendererIcon(int column, int size) {
        Directive directive = getDirective(column);
        if (directive == EMPTY_DIRECTIVE) {
            return null;
        }
        return new ArrowIcon(directive.direction == DESCENDING ?
                                 ArrowIcon.DOWN : ArrowIcon.UP, size, size, Color.gray);
    }

    private void cancelSorting() {
        getSortingColumns().clear();
        sortingStatusChanged();
    }

    public void columnAdded(TableColumnModelEvent e) {
    }

    public void columnMarginChanged(ChangeEvent e) {
    }

    /**
     * Persists the new column order only for real moves made outside prepareColumns.
     */
    public void columnMoved(TableColumnModelEvent e) {
        if (e.getFromIndex() != e.getToIndex() && !movingColumns) {
            NoahContext context = view.getViewContainer().getClientFrame().getClientContext();
            try {
                UserPreferences.getInstance().setCollectionViewColumns(collection.getInfoSourceName(), getColumnModel());
            }
            catch (Exception ex) {
                context.logException(ex);
            }
        }
    }

    public void columnRemoved(TableColumnModelEvent e) {
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }

    private class MouseHandler extends MouseAdapter {

        protected int getColumn(MouseEvent event) {
            JTableHeader header = (JTableHeader)event.getSource();
            int index = header.getColumnModel().
                    getColumnIndexAtX(event.getX());
            return index;
        }

        /**
         * Without Ctrl, the click clears every other sort key, so only this column stays sorted;
         * with Ctrl, the column is added to the existing keys.
         */
        public void mouseClicked(MouseEvent event) {
            int column = getColumn(event);
            if (column == -1) {
                return;
            }
            int status = getSortingStatus(column);
            if (!event.isControlDown()) {
                cancelSorting();
            }
            // Plain clicks cycle unsorted, ascending, descending: 0 + 1 = 1 gives (5 % 3) - 1 = 1,
            // 1 + 1 = 2 gives (6 % 3) - 1 = -1, and -1 + 1 = 0 gives (4 % 3) - 1 = 0. Shift steps
            // backwards, so an unsorted column goes to descending.
            status += event.isShiftDown() ? -1 : 1;
            status = ((status + 4) % 3) - 1; // signed mod, returning {-1, 0, 1}
            setSortingStatus(column, status);
        }
    }

    /**
     * Drops references and the cache; afterwards loadRows returns false and getValueAt returns
     * null.
     */
    public void dispose() {
        clientFrame = null;
        collection = null;
        spec = null;
        columnModel = null;
        fieldNames = null;
        valuesCache.clear();
        valuesCache = null;
    }

    public JCollectionView getView() {
        return view;
    }

    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    /**
     * Sentinel returned when a column has no directive.
     */
    private static final Directive EMPTY_DIRECTIVE = new Directive(-1, NOT_SORTED);

    /**
     * Sort keys in click order; each column is a view column index taken from the header.
     */
    private final List<Directive> sortingColumns = new ArrayList<Directive>();

    public List<Directive> getSortingColumns() {
        return sortingColumns;
    }

    public static class Directive {
        private int column;
        private int direction;

        public Directive(int column, int direction) {
            this.column = column;
            this.direction = direction;
        }
    }

    /**
     * Index entry linking a UID to its row in valuesCache.
     */
    protected class UIDIndexEntry extends UIDMapEntry {
        int index;

        public void initialize(long uid, int index) {
            super.initialize(uid, null);
            this.index = index;
        }

    }
}
