/*
 * Shows one entity as an editable form, with an optional header form and an HTML title built from
 * selected field values. When the current mode has details, onShow creates a JDetailSelector,
 * keeps it by mode name and shows it after this view in the container; updateView and
 * updateDetails then pass refreshes and spec changes on to that selector. Marking the view
 * modified refreshes a parent entity view, and binding a source clears the mark. Reloading fetches
 * the entity again by UID from its collection.
 */
package com.elvovia.noah.client.rich.view.entity;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.JInfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.event.ModificationEvent;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.entity.DetailEntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionView;
import com.elvovia.noah.entities.InfoSource;

import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.border.EmptyBorder;

public class JEntityView extends JInfoView implements EntityView {

    private static final long serialVersionUID = 6988829519271847950L;
    JFormPanel headerForm;
    JFormPanel form;
    /**
     * Keyed by mode name; only the selector of the current mode is used, but dispose and
     * clearDetailViews dispose every selector in the map.
     */
    HashMap<String, JDetailSelector> detailViews;

    public JEntityView(InfoViewContainer viewContainer, InfoView parentView, int level) throws NoahException {
        super(viewContainer, parentView, level);
        setAllowHorizontalScroll(false);
        setAllowVerticalScroll(true);
        detailViews = new HashMap<>();
    }

    @Override
    public void bindInfoSource(InfoSource infoSource) {
        super.bindInfoSource(infoSource);
        // A newly bound source is not modified.
        setIsModified(false);
    }

    /**
     * Sets the Modifiystatus of the view. <BR>
     * <code>isModified</code> is true, if the view has been changed for editing.<BR>
     * If the Modifystatus is set to true, the parent view updates its header view.
     *
     * @param isModified True after changes in one of its subviews or fieldrows
     */
    @Override
    public void setIsModified(boolean isModified) {
        // Only a change to true is passed on, and only to a parent that is itself an EntityView.
        super.setIsModified(isModified);

        InfoView parentView = getParentView();
        if (isModified && parentView != null && parentView instanceof EntityView) {
            RefreshEvent event = new RefreshEvent(this, RefreshEvent.MODIFIED);
            parentView.updateView(event);
        }
    }

    /**
     * @return Returns this Views Entity - its Infosource.
     */
    @Override
    public Entity getEntity() {
        return (Entity) getInfoSource();
    }

    @Override
    public void onShow() {
        // The value from before super.onShow() decides whether the existing detail selectors are
        // discarded.
        boolean specHasChanged = specHasChanged();
        super.onShow();
        // Without a form, which happens when no source was bound in createView, no detail selector
        // is shown.
        if (form == null)
            return;
        form.setCurrentFormElement(null);

        InfoViewContainer viewContainer = getViewContainer();
        EntityViewModeSpec entitySpec = (EntityViewModeSpec) getCurrentModeSpec();
        if (entitySpec.hasDetails()) {
            if (specHasChanged) {
                removeDetails();
            }
            String name = entitySpec.getModeName();
            // Each onShow builds a new selector. The previous one for the same mode is disposed
            // only after the new one has taken its place in the container.
            JDetailSelector detailSelector = JDetailSelector.createDetailsSelector(viewContainer, this, entitySpec, getLevel());
            JDetailSelector previousSelector = detailViews.put(name, detailSelector);
            viewContainer.showViewAt(this, 1, detailSelector);
            if (previousSelector != null && previousSelector != detailSelector) {
                previousSelector.dispose();
            }
        }
    }

    @Override
    protected Component getLastFocusedComponent() {
        if (form == null) {
            return null;
        }
        FormElement formElement = form.getCurrentFormElement();
        if (formElement != null) {
            return formElement.getEditorComponent();
        }
        return null;
    }

    /**
     * Returns the headerForm.
     */
    public Form getHeaderForm() {
        return headerForm;
    }

    /**
     * Returns the form.
     */
    public Form getForm() {
        return form;
    }

    /**
     * Creates the view.
     */
    @Override
    protected void createView() {

        super.createView();

        // Don't change unless we have something to work with.
        if (getInfoSource() == null) {
            return;
        }

        NoahContext context = getContext();
        try {
            // If createForm throws, form still refers to the new panel, but setViewPane is
            // skipped.
            form = new JFormPanel(this);
            form.createForm();
            setViewPane(form);
        } catch (Exception e) {
            context.logException(e);
        }

        determineOptimumSize();
    }

    /**
     * A non-empty form fixes the maximum at the preferred size and lets the view shrink to the
     * header height. Without one, all three sizes use the header height. For example, a header 30
     * high with a preferred size of 400x250 gives a maximum of 400x250 and a minimum of 400x30.
     */
    protected void determineOptimumSize() {
        Dimension headerSize = calcHeaderSize();
        int headerHeight = headerSize.height;

        if (form != null && !form.isEmpty()) {
            setMaximumSize(getPreferredSize());
            setMinimumSize(new Dimension(getPreferredSize().width, headerHeight));
            setPreferredSize(getPreferredSize());
        } else { //No Form Viewport.
            setMaximumSize(new Dimension(getPreferredSize().width, headerHeight));
            setMinimumSize(new Dimension(getPreferredSize().width, headerHeight));
            setPreferredSize(new Dimension(getPreferredSize().width, headerHeight));
        }
    }

    @Override
    public void updateView(RefreshEvent event) {
        if (getEntity() != null) {
            if (event.getReason() == RefreshEvent.RELOAD) {
                long uid = getEntity().getUID();
                Entity newEntity;
                NoahContext context = getContext();
                try {
                    // We have to reload the entity
                    newEntity = getEntity().getCollection().getEntity(context, uid);
                    bindInfoSource(newEntity);
                } catch (Exception e) {
                    context.logException(e);
                }
            }

            if (headerForm != null) {
                headerForm.refresh();
            }
            if (form != null) {
                form.refresh();
            }
        }
        updateDetails();
        // Clearing the fixed size lets getPreferredSize come from the layout again before
        // determineOptimumSize fixes new limits.
        setPreferredSize(null);
        determineOptimumSize();
    }

    /**
     * Updates the detailView in the Selector.
     */
    protected void updateDetails() {
        JDetailSelector detailSelector = getCurrentDetailSelector();

        if (detailSelector != null) {
            boolean specHasChanged = specHasChanged();
            if (specHasChanged) {
                detailSelector.removeDetails();
                setSpecHasChanged(false);
            }
            detailSelector.updateDetailView((EntityViewModeSpec) getCurrentModeSpec(), specHasChanged);
        }
    }

    /**
     * Clears the current selector's tabs, then disposes every selector in the map and empties it.
     */
    protected void removeDetails() {
        JDetailSelector detailSelector = getCurrentDetailSelector();

        if (detailSelector != null) {
            detailSelector.removeDetails();
        }
        clearDetailViews();
    }

    public InfoView getDetailView(String name) {
        return getDetailView(name, false);
    }

    protected InfoView getDetailView(String name, boolean isContainerUpdate) {
        InfoView view = null;
        JDetailSelector detailSelector = getCurrentDetailSelector();

        if (detailSelector != null) {
            return detailSelector.getDetailView(name, isContainerUpdate);
        }
        return view;
    }

    /**
     * Asks for each detail with a container update, so views not created yet get created; details
     * that still have no view are left out of the list.
     */
    public ArrayList<InfoView> getDetailViews() {
        ArrayList<DetailInfoViewSpec> details = ((EntityViewModeSpec) getCurrentModeSpec()).getDetails();
        ArrayList<InfoView> detailViews = new ArrayList<InfoView>(details.size());
        for (DetailInfoViewSpec detailSpec : details) {
            InfoView view = getDetailView(detailSpec.getName(), true);
            if (view != null) {
                detailViews.add(view);
            }
        }
        return detailViews;
    }

    protected JDetailSelector getCurrentDetailSelector() {
        JDetailSelector detailSelector = null;
        EntityViewModeSpec entitySpec = (EntityViewModeSpec) getCurrentModeSpec();
        // Returns null whenever the current mode has no details, even if the map holds selectors.
        if (entitySpec.hasDetails() && detailViews != null) {
            String name = entitySpec.getModeName();
            detailSelector = detailViews.get(name);
        }
        return detailSelector;
    }

    @Override
    protected void createHeader() {
        if (getSpec() instanceof DetailEntityViewSpec) {
            // The embedded Entities in DetailEntityViews have no Header.
            return;
        }
        EntityViewModeSpec entitySpec = (EntityViewModeSpec) getCurrentModeSpec();
        if (entitySpec.getEntityTitle() == null) {
            // No header without an entity title.
            return;
        }
        super.createHeader();
        if (entitySpec.getHeaderFields() != null) {
            NoahContext context = getContext();
            try {
                headerForm = new JFormPanel(this, true);
                headerForm.createForm();
                headerForm.setBorder(new EmptyBorder(0, 20, 0, 0));
                Dimension headerPreferredSize = headerForm.getPreferredSize();
                // Separate copies keep the preferred and minimum sizes from sharing one Dimension
                // object, fixing both at the size first computed.
                headerForm.setPreferredSize((Dimension) headerPreferredSize.clone());
                headerForm.setMinimumSize((Dimension) headerPreferredSize.clone());
                setHeaderPane(headerForm);
            } catch (Exception e) {
                context.logException(e);
            }
        }
    }

    @Override
    public void updateHeader(RefreshEvent event) {
        if (getSpec() instanceof DetailEntityViewSpec) {
            // The embedded Entities in DetailEntityViews have no Header.
            return;
        }

        EntityViewModeSpec entitySpec = (EntityViewModeSpec) getCurrentModeSpec();
        // Without a title, the title text is left unchanged.
        if (!hasTitle()) {
            return;
        }
        if (getEntity() == null) {
            setTitleText("");
            return;
        }

        String result = entitySpec.getTitleFormat();
        String[] headerFields = entitySpec.getTitleFields();

        NoahContext context = getContext();
        if (headerFields != null) {
            try {
                int nFields = headerFields.length;
                Object params[] = new Object[nFields];
                for (int i = 0; i < nFields; i++) {
                    params[i] = getFieldValue(headerFields[i]);
                }
                // Each title field value fills its placeholder in order; for example, the format
                // "{0} ({1})" with "Box" and 42 gives "Box (42)". If formatting fails, the
                // unformatted pattern stays in result.
                result = MessageFormat.format(result, params);
            } catch (Exception e) {
                context.logException(e);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML><B>").append(entitySpec.getEntityTitle());
        if (isModified()) {
            sb.append(StringDictionary.getInstance().getString("Label.entity.changed"));
        }

        // This gives, for example, "<HTML><B>Order:</B>&nbsp;Box (42)</HTML>", with the changed
        // label placed before the colon.
        sb.append(":</B>&nbsp;").append(result).append("</HTML>");
        setTitleText(sb.toString());
    }

    /**
     * A field shown in the form gives the form element's value, so text still being edited appears
     * in the title; other fields are read from the entity. Errors and null values become "". form
     * must be set before this is called.
     */
    protected Object getFieldValue(String keyField) {
        Object result;
        NoahContext context = getContext();
        FormElement formElem = form.getFormElement(keyField);
        result = null;
        try {
            if (formElem == null) {
                result = ((Entity) getInfoSource()).getFieldValue(context, keyField);
            } else {
                result = formElem.getFieldValue();
            }
        } catch (Exception x) {
            result = null;
            context.logException(x);
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    @Override
    public void onAction(ActionElement action) throws NoahException {

        // Commit editing
        form.commitCurrentField();

    }

    /**
     * Invoked by the client view system when a modification is done in a child view.
     *
     * @param evt
     */
    @Override
    public void onModified(ModificationEvent evt) {
        InfoSource source = evt.getSourceView().getInfoSource();
        // The flag is true for every source except an EntityCollectionView, so only modifications
        // from collection views are not passed to the superclass.
        boolean isCollection = true;
        if (source instanceof EntityCollection) {
            isCollection = !(source instanceof EntityCollectionView);
        }

        if (isCollection) {
            super.onModified(evt);
        }
    }

    @Override
    protected void onEscape() {
        InfoView parentView = getParentView();
        // Escaping a nested entity view calls removeViews with -2; any other case falls back to
        // the superclass.
        if (parentView != null && parentView instanceof EntityView && getContainerPos() > 1) {
            getViewContainer().removeViews(this, -2);
        } else {
            super.onEscape();
        }
    }

    protected void clearDetailViews() {
        if (detailViews != null) {
            for (JDetailSelector detSelector : detailViews.values()) {
                detSelector.dispose();
            }
            detailViews.clear();
        }
    }

    @Override
    public void dispose() {
        // The forms and the detail selectors are released before super.dispose(), and the map is
        // set to null so that later detail lookups find no selector.
        if (headerForm != null) {
            headerForm.dispose();
            headerForm = null;
        }

        if (form != null) {
            form.dispose();
            form = null;
        }

        clearDetailViews();
        detailViews = null;

        super.dispose();
    }

}
