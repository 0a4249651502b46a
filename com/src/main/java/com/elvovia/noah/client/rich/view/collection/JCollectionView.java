/*
 * Shows an entity collection as a Swing table backed by a CollectionModel, and opens the selected
 * entity in a detail view or a dialog. bindInfoSource creates the model, works out the visible
 * indexes and default sorting, binds the collection and restarts the optional auto-refresh timer.
 * createView builds the table only once an info source is bound. Filter and sorting changes go
 * into the model and trigger an UPDATE refresh, which reloads rows and restores the selection. Row
 * selection, double-clicks, vertical scrolling, timer ticks and entity-view refreshes all feed
 * back into the same refresh path.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.collection.table.JCollectionTable;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.JEntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.rich.view.event.RefreshListener;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.find.expression.Expression;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to its own table's mouse, selection and scroll events, to child entity views' refreshes
 * and to the refresh timer, so most behaviour is driven by these callbacks.
 */
public class JCollectionView extends JInfoView implements
        CollectionView, ListSelectionListener, MouseListener, RefreshListener, AdjustmentListener, ActionListener {

    private static final long serialVersionUID = 1587600316876706178L;
    /**
     * Stays null until createTable runs, which is why several methods check for null before using
     * it.
     */
    JCollectionTable table;
    /**
     * Filled by determineIndexes; the first entry also supplies the fallback default sort field.
     */
    EntityCollectionIndexSpec[] indexes;
    JLabel sortingSummary;
    JLabel filterSummary;
    /**
     * Created lazily in bindInfoSource, so methods that read the filter, sorting or rows need a
     * bound view.
     */
    CollectionModel model = null;
    String title = null;
    /**
     * Caches one entity view per entity class and mode, keyed as the class's toString plus "@"
     * plus the mode name.
     */
    HashMap<String, JEntityView> entityViews = new HashMap<String, JEntityView>();
    boolean inUpdateHeader = false;
    /**
     * Only exists while the spec asks for a positive auto-refresh period.
     */
    Timer refreshTimer;

    public JCollectionView(InfoViewContainer viewContainer, InfoView parentView, int containerPos)
            throws NoahException {
        super(viewContainer, parentView, containerPos);
        setAllowHorizontalScroll(true);
        setAllowVerticalScroll(true);
    }

    @Override
    public void setSpec(InfoViewSpec spec, String mode) {
        super.setSpec(spec, mode);
        // Shift+F4 clears the filter: the handler casts the event source to CollectionView and
        // calls setFilter(null), which also refreshes with UPDATE.
        registerActionShortcut(KeyStroke.getKeyStroke("shift released F4"), new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                CollectionView view = (CollectionView) evt.getSource();
                view.setFilter(null);
            }
        });
    }

    /**
     * If no source is passed, it will try to retrieve a global source from
     * the app context.
     */
    @Override
    public void bindInfoSource(InfoSource infoSource) {
        // The model is created only on the first bind, so binding again keeps its current filter
        // and sorting.
        if (this.model == null)
            this.model = new CollectionValuesModel();
        NoahContext context = getViewContainer().getClientFrame().getClientContext();
        try {
            CollectionViewSpec spec = (CollectionViewSpec) getSpec();
            // Falls back to the collection named in the spec when the caller passes none.
            if (infoSource == null)
                infoSource = spec.getEntityCollection(context);
            // With no collection at all, the CLI0001 exception is caught below and only logged, so
            // super.bindInfoSource is never called and the view stays unbound.
            if (infoSource == null) {
                String name = spec.getEntityCollectionName();
                throw new NoahException("CLI0001",
                        new String[] { name });
            }
            super.bindInfoSource(infoSource);
            // A default user filter is applied only when the spec defines one; a null here leaves
            // any existing filter in place.
            CollectionViewFilter filter = spec.getDefaultUserFilter();
            if (filter != null)
                model.setExternalFilter(filter);
            // Indexes must be worked out before the default sorting, because
            // determineDefaultSorting falls back to the first index.
            determineIndexes();
            determineDefaultSorting();
            model.bindCollection(getViewContainer().getClientFrame(),
                    (CollectionViewModeSpec) getCurrentModeSpec(),
                    (EntityCollection) infoSource, getBaseFont(), this);
            int refreshPeriod = ((CollectionViewSpec) getSpec())
                    .getAutoRefreshPeriod();
            // Stops and detaches any previous timer first, so binding again never leaves two
            // timers firing refreshes.
            if (refreshTimer != null) {
                refreshTimer.removeActionListener(this);
                refreshTimer.stop();
                refreshTimer = null;
            }
            // The period is in the milliseconds Swing's Timer expects; zero or a negative period
            // turns auto-refresh off.
            if (refreshPeriod > 0) {
                refreshTimer = new Timer(refreshPeriod, this);
                refreshTimer.start();
            }
        } catch (Exception e) {
            context.logException(e);
        }
    }

    /**
     * Builds or extends the current filter with one field condition and applies it, which
     * refreshes the view.
     */
    @Override
    public void addFieldFilter(String fieldName, Object value) {
        EntityCollection collection = getEntityCollection();
        NoahContext context = getViewContainer().getClientFrame().getClientContext();
        try {
            CollectionViewFilter filter = getFilter();
            // With no filter yet, a new one is created for this collection.
            if (filter == null)
                filter = new CollectionViewFilter(context, collection);
            EntityFindConstraints constraints = collection
                    .createConstraints(context);
            Expression expr = null;
            // String values are matched with like, and any other value with eq.
            if (value instanceof String) {
                expr = constraints.like(fieldName, (String) value);
            }
            else {
                expr = constraints.eq(context, fieldName, value);
            }
            filter.setFieldFilter(fieldName, expr, true);
            setFilter(filter);
        } catch (Exception e) {
            context.logException(e);
        }
    }

    /**
     * Does nothing when there is no filter; otherwise it reapplies the reduced filter so the view
     * refreshes.
     */
    @Override
    public void removeFieldFilter(String fieldName) {
        NoahContext context = getViewContainer().getClientFrame().getClientContext();
        try {
            CollectionViewFilter filter = getFilter();
            if (filter != null) {
                filter.removeFieldFilter(fieldName);
                setFilter(filter);
            }
        } catch (Exception e) {
            context.logException(e);
        }
    }

    @Override
    public void seek(String fieldName, Object value) {
        // Apart from UID seeks, the sorting is rebuilt as the sought field followed by UID, so
        // equal values still have a fixed order.
        if (!fieldName.equals("UID")) {
            EntityCollectionSorting sorting = model.getExternalSorting();
            sorting.clearOrderByFields();
            sorting.addOrderByField(fieldName, true);
            sorting.addOrderByField("UID", true);
            setSorting(sorting);
        }
        // model.seek returns the matching row, or a negative number when there is none, in which
        // case the selection is left unchanged.
        int row = model.seek(fieldName, value);
        if (row >= 0) {
            // A column of -1 selects the row without choosing a particular cell.
            this.table.setSelectedCell(row, -1);
        }
    }

    @Override
    public void hideEntityView() {
        // Removes the views from position one relative to this view, which is where showEntityView
        // places the entity view.
        InfoViewContainer container = getViewContainer();
        container.removeViews(this, 1);
    }

    @Override
    public void showEntityView(Entity entity, String mode, boolean asDialog)
            throws NoahException {
        // A null entity is ignored, which also covers getSelectedEntity returning null.
        if (entity == null)
            return;
        // The entity spec is chosen from the entity's runtime class.
        showEntityView(entity,((CollectionViewSpec) getSpec())
                .getEntitySpec(entity.getClass()), mode, asDialog);
    }

    @Override
    public void showEntityView(Entity entity, EntityViewSpec spec, String mode,
            boolean asDialog) throws NoahException {
        InfoViewContainer container = getViewContainer();
        // Embedded case: reuse or create the cached view for this class and mode, for example the
        // key "class a.Order@edit".
        if (!asDialog) {
            String key = entity.getClass() + "@" + mode;
            JEntityView view = entityViews.get(key);
            if (view == null) {
                view = new JEntityView(getViewContainer(), this, getLevel());
                view.setSpec(spec, mode);
                // The refresh listener is added only when the view is first created and its spec
                // asks to refresh the parent.
                if (spec.refreshesParentView())
                    view.addRefreshListener(this);
                entityViews.put(key, view);
            }
            else if (view.getSpec() != spec) {
                view.setSpec(spec, mode);
            }
            else if (!view.getCurrentModeSpec().getModeName().equals(mode)) {
                view.setMode(mode);
            }
            view.bindInfoSource(entity);
            // SHOW refresh and focus happen only when the container reports that it showed the
            // view at position one.
            if (container.showViewAt(this, 1, view)) {
                view.refresh(new RefreshEvent(this, RefreshEvent.SHOW));
                container.requestViewFocusAt(this, 1);
            }
        }
        else {
            // Dialog case: the dialog title comes from the mode spec's entity title, and focus
            // returns to position zero afterwards.
            EntityViewModeSpec modeSpec = (EntityViewModeSpec) spec
                    .getModeSpec(mode);
            String title = modeSpec.getEntityTitle();
            InfoViewDialog dlg = getViewContainer().getClientFrame()
                    .getInfoViewDialog(title);
            InfoViewsContents contents = new InfoViewsContents(this, spec, mode,
                    entity);
            contents.setAddRefreshListener(true);
            dlg.open(this, contents);
            container.requestViewFocusAt(this, 0);
        }
    }

    @Override
    public boolean isEmpty() {
        return model.getRowCount() == 0;
    }

    @Override
    public EntityCollection getEntityCollection() {
        return (EntityCollection) getInfoSource();
    }

    @Override
    public boolean isAnyRowSelected() {
        return (table != null) ? table.getSelectedRow() >= 0 : false;
    }

    @Override
    public int getSelectedRowCount() {
        return (table != null) ? table.getSelectedRowCount() : 0;
    }

    /**
     * Needs exactly one selected row; with zero or several it alerts "UI.SelectOnlyOne" and
     * returns null.
     */
    @Override
    public Entity getSelectedEntity() throws NoahException {
        if (table.getSelectedRowCount() != 1) {
            getViewContainer().getClientFrame().alert("UI.SelectOnlyOne", null);
            return null;
        } else {
            int row = table.getSelectedRow();
            return model.getEntityAt(row);
        }
    }

    @Override
    public String getSelectedFieldName() {
        // Maps the selected table column to its field name through the model; returns null when no
        // column is selected.
        int col = table.getSelectedColumn();
        return (col >= 0) ? ((CollectionModel) table.getModel())
                .getColumnFieldName(col) : null;
    }

    @Override
    public Entity[] getSelectedEntities() throws NoahException {
        // Needs at least one selected row; otherwise it alerts and returns null instead of an
        // empty array.
        int cnt = table.getSelectedRowCount();
        if (cnt < 1) {
            getViewContainer().getClientFrame().alert("UI.SelectAtLeastOne", null);
            return null;
        } else {
            int[] rowIndexes = table.getSelectedRows();
            Entity[] entities = new Entity[cnt];
            for (int i = 0; i < cnt; i++) {
                entities[i] = model.getEntityAt(rowIndexes[i]);
            }
            return entities;
        }
    }

    @Override
    public CollectionViewFilter getFilter() {
        return model.getExternalFilter();
    }

    @Override
    public void setFilter(CollectionViewFilter filter) {
        model.setExternalFilter(filter);
        refresh(new RefreshEvent(this, RefreshEvent.UPDATE));
    }

    @Override
    public EntityCollectionSorting getSorting() {
        return model.getExternalSorting();
    }

    @Override
    public void setSorting(EntityCollectionSorting sorting) {
        // The view refreshes only when the new sorting differs from the model's current one.
        if (!sorting.equals(model.getExternalSorting())) {
            model.setExternalSorting(sorting);
            refresh(new RefreshEvent(this, RefreshEvent.UPDATE));
        }
    }

    @Override
    public EntityView getEntityView() {
        // The entity view is whatever sits at position one relative to this view.
        return (EntityView) getViewContainer().getViewAt(this, 1);
    }

    /**
     * Keeps the user's place across a refresh. It remembers the selected row and column, using 0
     * when nothing is selected, and after reloading it clamps the row to the last one. For
     * example, if row 12 was selected and 8 rows remain, row 7 is selected. Only reason UPDATE forces
     * the table to load its rows.
     */
    @Override
    public void updateView(RefreshEvent evt) {
        if (table == null)
            // the table has not been created yet
            return;
        int row = table.getSelectedRow();
        if (row < 0)
            row = 0;
        int col = table.getSelectedColumn();
        if (col < 0)
            col = 0;
        updateHeader(evt);
        if (evt.getReason() == RefreshEvent.UPDATE)
            table.ensureLoaded(true);
        // The row count is read after the reload, so clamping uses the new size; an empty table
        // leaves nothing selected.
        int rowCount = table.getRowCount();
        if (rowCount > 0) {
            if (row >= rowCount)
                row = rowCount - 1;
            table.setSelectedCell(row, col);
        }
    }

    @Override
    protected Component getLastFocusedComponent() {
        // Focus goes to the table when it has rows, otherwise to the sorting summary, which is
        // made focusable in updateSortingSummary.
        if (table == null)
            return null;
        if (table.getRowCount() > 0)
            return table;
        else
            return sortingSummary;
    }

    @Override
    public void updateHeader(RefreshEvent evt) {
        // Without a title pane, neither the title nor the sorting and filter summaries are
        // updated.
        if (!hasTitlePane())
            return;
        UITheme theme = getViewContainer().getClientFrame().getTheme();
        CollectionViewSpec spec = (CollectionViewSpec) getSpec();
        if (hasTitle()) {
            title = "<HTML>";
            // Detail specs show the default title only at container position zero; every other
            // spec always shows it.
            boolean showDefaultTitle = (spec instanceof DetailInfoViewSpec) ? ((spec instanceof DetailInfoViewSpec) && (getContainerPos() == 0))
                    : true;
            if (showDefaultTitle == true) {
                title += "<B>" + spec.getTitle() + "</B>";
                // For example, title "Orders" with 42 rows gives
                // "<HTML><B>Orders</B>&nbsp;(42)&nbsp;</HTML>"; when the default title is hidden
                // the text is just "<HTML></HTML>".
                if (spec.showEntriesCount()) {
                    title += "&nbsp;(" + model.getTotalRowCount()
                            + ")&nbsp;";
                }
            }
            title += "</HTML>";
            setTitleText(title);
        }
        updateSortingSummary(theme);
        updateFilterSummary(theme);
    }

    protected void determineIndexes() {
        NoahContext context = getContext();
        try {
            indexes = CollectionViewSpec
                    .extractVisibleIndexes(
                            context,
                            (EntityCollection) getInfoSource(),
                            (CollectionViewModeSpec) getCurrentModeSpec());
        } catch (Exception e) {
            // On failure it falls back to an empty array, so determineDefaultSorting adds no
            // index-based order.
            indexes = new EntityCollectionIndexSpec[0];
            context.logException(e);
        }
    }

    protected void determineDefaultSorting() {
        EntityCollectionSorting sorting = model
                .getExternalSorting();
        // Acts only when the model has no order-by fields yet and at least one index exists.
        if (!sorting.hasOrderByFields() && (indexes != null)
                && (indexes.length > 0)) {
            CollectionViewModeSpec spec = (CollectionViewModeSpec) getCurrentModeSpec();
            OrderByField[] orderByFields = spec.getOrderByFields();
            // Without order-by fields in the mode spec, it sorts by the first field of the first
            // index; an index on NAME and CITY gives ordering by NAME.
            if (orderByFields == null) {
                String[] fieldNames = indexes[0].getFieldNames();
                if ((fieldNames != null) && (fieldNames.length > 0))
                    orderByFields = new OrderByField[] { new OrderByField(
                            fieldNames[0]) };
            }
            if (orderByFields != null) {
                for (OrderByField f : orderByFields)
                    sorting.addOrderByField(f);
                // The model's own sorting object is extended and then set back on the model.
                model.setExternalSorting(sorting);
            }
        }
    }

    protected void updateSortingSummary(UITheme theme) {
        // The label is created and added to the title pane on the first call only; later calls
        // just update its text.
        if (this.sortingSummary == null) {
            sortingSummary = new JLabel();
            theme.getStyle(this.getLevel(), "collectionview.filtersummary")
                    .apply(sortingSummary);
            sortingSummary.setOpaque(false);
            sortingSummary.setFocusable(true);
            addToTitlePane(sortingSummary);
        }
        EntityCollectionSorting sorting = model
                .getExternalSorting();
        String sortingSummaryText = sorting
                .getDescription((EntityFieldSpecSource) getCurrentModeSpec());
        // The localized "ordered by" prefix is added only when there is a description, so an
        // unsorted view shows empty text.
        if (!sortingSummaryText.equals(""))
            sortingSummaryText = StringDictionary.getInstance().getString(
                    "Label.sorting.OrderedBy") + ": " + sortingSummaryText;
        sortingSummary.setText(sortingSummaryText);
    }

    protected void updateFilterSummary(UITheme theme) {
        if (this.filterSummary == null) {
            filterSummary = new JLabel();
            theme.getStyle(this.getLevel(), "collectionview.filtersummary")
                    .apply(filterSummary);
            filterSummary.setOpaque(false);
            addToTitlePane(filterSummary);
        }
        // get filter expression text
        filterSummary.setText("");
        CollectionViewFilter filter = model.getExternalFilter();
        if (filter != null) {
            Expression expression = filter.getFilterExpression();
            if (expression != null) {
                StringDictionary stringDictionary = StringDictionary
                        .getInstance();
                // The text starts with " / ", so it reads as a continuation of the sorting summary
                // before it.
                String text = " / "
                        + stringDictionary.getString("Label.filter.where")
                        + ": "
                        + expression
                                .getDescription((EntityFieldSpecSource) getCurrentModeSpec());
                filterSummary.setText(text);
            }
        }
    }

    @Override
    public EntityCollectionIndexSpec[] getIndexes() {
        return indexes;
    }

    protected void createView() {
        super.createView();
        // The table is built only when an info source is bound, so table may stay null here.
        if (getInfoSource() != null)
            createTable();
        InfoViewModeSpec modeSpec = getCurrentModeSpec();
        setPreferredSize(modeSpec.getPreferredSize());
        setMinimumSize(modeSpec.getMinimumSize());
    }

    protected void createTable() {
        UITheme theme = getViewContainer().getClientFrame().getTheme();
        int level = getLevel();
        table = new JCollectionTable(theme, model);
        // The model gets the table header before the filter header is installed and the theme is
        // applied.
        model.setTableHeader(table.getTableHeader());
        table.addMouseListener(this);
        // Listens to both row and column selection; valueChanged tells them apart by comparing the
        // event source.
        table.getSelectionModel().addListSelectionListener(this);
        table.getColumnModel().getSelectionModel()
                .addListSelectionListener(this);
        setViewPane(table);
        table.installFilterHeader();
        addVerticalScrollListener(this);
        theme.applyTableStyle(table, level);
        // Runs a SHOW header update once the table exists, so the title and summaries appear
        // straight away.
        updateHeader(new RefreshEvent(this, RefreshEvent.SHOW));
    }

    @Override
    public Font getBaseFont() {
        // Theme font for this level's "collectionview.table" style; bindInfoSource passes it to
        // the model.
        return getViewContainer().getClientFrame().getTheme()
                .getStyle(getLevel(), "collectionview.table").getFont();
    }

    // MouseListener implementation

    public void mouseClicked(MouseEvent evt) {
        // Only a double-click on the table runs the default action.
        if (evt.getSource() == table) {
            if (evt.getClickCount() == 2)
                performDefaultAction();
        }
    }

    public void mouseEntered(MouseEvent evt) {
    }

    public void mouseExited(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) {
    }

    public void mouseReleased(MouseEvent evt) {
    }

    // RefreshListener implementation

    @Override
    public void onRefresh(RefreshEvent evt) {
        // Only refreshes that come from entity views are passed on to this view's refresh.
        if (evt.getSourceView() instanceof EntityView) {
            refresh(evt);
        }
    }

    @Override
    public void onAction(ActionElement elem) {
    }

    // ListSelectionListener implementation

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        if (table == null)
            return;
        boolean loadEntity = false;
        String openMode = null;
        // Only row selection may open an entity; column selection just updates the actions below.
        if ((evt.getSource() == table.getSelectionModel())
                && table.getRowSelectionAllowed()) {
            loadEntity = true;
            openMode = ((CollectionViewSpec) getSpec())
                    .getSelectionEntityOpenMode();
        }
        else if ((evt.getSource() == table.getColumnModel()
                .getSelectionModel())
                && table.getColumnSelectionAllowed()) {
        }
        // Skips intermediate drag events and acts only once the selection has settled.
        if (!evt.getValueIsAdjusting()) {
            updateActions(new RefreshEvent(this, RefreshEvent.UPDATE));
            // Row selection makes the table load rows without forcing a full reload, unlike the
            // forced load on an UPDATE refresh.
            if (loadEntity)
                table.ensureLoaded(false);
            if ((openMode != null) && (table.getSelectedRowCount() > 0)) {
                NoahContext context = getViewContainer().getClientFrame().getClientContext();
                try {
                    // The entity opens as a dialog when this view is not at container position
                    // zero; with several rows selected, getSelectedEntity alerts and returns null,
                    // which showEntityView ignores.
                    showEntityView(this.getSelectedEntity(), openMode,
                            this.getContainerPos() > 0);
                } catch (Exception e) {
                    // If opening fails, the entity view is hidden so it does not show a stale
                    // entity.
                    hideEntityView();
                    context.logException(e);
                }
            }
        }
    }

    // AdjustmentListener implementation

    @Override
    public void adjustmentValueChanged(AdjustmentEvent evt) {
        // Loads more rows only when a vertical scroll has finished.
        if (isVerticalScrollingEvent(evt) && !evt.getValueIsAdjusting())
            table.ensureLoaded(false);
    }

    protected void onEscape() {
        // Only views with a parent and a container position above one react; the views are then
        // removed with offset -2.
        if ((getParentView() != null) && (getContainerPos() > 1)) {
            InfoViewContainer viewContainer = getViewContainer();
            viewContainer.removeViews(this, -2);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Timer ticks while the view is not showing are ignored, so hidden views do not reload.
        if ((evt.getSource() == refreshTimer) && isShowing()) {
            refresh(new RefreshEvent(this, RefreshEvent.UPDATE));
        }
    }

    public void print() throws NoahException {
        NoahContext context = getViewContainer().getClientFrame().getClientContext();
        try {
            // The info source name is used as the MessageFormat header pattern, and JTable fills
            // {0} in the footer with the page number.
            MessageFormat headerFormat = new MessageFormat(getInfoSource()
                    .getInfoSourceName());
            MessageFormat footerFormat = new MessageFormat("- {0} -");
            table.print(JTable.PrintMode.NORMAL, headerFormat, footerFormat);
        } catch (Exception e) {
            // Unlike most methods here, errors go to handleException rather than only being
            // logged.
            context.handleException(e);
        }
    }

    public void toCSV(File toFile) throws NoahException {
        NoahContext context = getViewContainer().getClientFrame().getClientContext();
        try {
            table.toCSV(toFile);
        } catch (Exception e) {
            context.handleException(e);
        }
    }

    @Override
    public void dispose() {
        // The timer is stopped first so that no tick can call refresh after the model has been
        // disposed.
        if (refreshTimer != null) {
            refreshTimer.removeActionListener(this);
            refreshTimer.stop();
            refreshTimer = null;
        }
        table = null;
        indexes = null;
        sortingSummary = null;
        filterSummary = null;
        if (model != null) {
            model.dispose();
            model = null;
        }
        title = null;
        if (entityViews != null) {
            entityViews.clear();
            entityViews = null;
        }
        // The parent class is disposed only after this view's own table, model and cached entity
        // views are released.
        super.dispose();
    }

}
