/*
 * Stores the entity being edited in an entity view as a new record, then decides what the
 * surrounding views do next. run validates the form, writes the entity through its own collection
 * and keeps the returned UID in entityUID. refreshViews, called afterwards with the same context,
 * uses that UID to pick one follow-up operation, then refreshes the view, moves the parent
 * collection to the new record and resets entityUID to Long.MAX_VALUE. The protected helpers walk
 * up the view tree: one to the direct parent collection view, one two levels up to a master
 * entity, and one that closes or hides the current view.
 */
package com.elvovia.noah.client.rich.view.entity.actions;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.InfoSource;

import java.lang.reflect.Constructor;

/**
 * Responsibilities of this button:
 * - Validate required fields
 * - Insert object in database
 * - Close Current Entity Form
 * - Edit Current Entity Form
 * - Create new Entity Form in the context of Master Collection View
 * - Notify of refresh needs
 * - Schedule operations for following the entity insert:
 * -- 0 - Close Current Entity View
 * -- 1 - Edit Current Entity View
 * -- 2 - Create new empty Entity View in the context of the parent Collection View
 * -- 3 - Select the new entity in an EntitySelectionDialog
 */
public class InsertButton extends DefaultClientTaskButton {

    private static final long serialVersionUID = 7883959397513458081L;
    // UID of the last stored entity; Long.MAX_VALUE when none
    long entityUID;

    /**
     * Operation codes picked in refreshViews, held there in a local int and dispatched by its
     * switch.
     */
    protected static final int CLOSE_CURRENT = 0;
    protected static final int EDIT_CURRENT = 1;
    protected static final int CREATE_NEW = 2;
    protected static final int SELECT_NEW = 3; //select entity created from EntitySelectionDialog

    public InsertButton() {
        super();
    }

    /**
     * The parent is flagged modified only after putEntity returns; a validation or storage failure
     * throws before any flag changes.
     */
    @Override
    public void run(ClientTaskExecutionContext context) throws NoahException {
        NoahContext nc = context.getNoahContext();
        InfoView infoView = context.getViewContext();
        EntityViewSpec spec = (EntityViewSpec) infoView.getSpec();

        ((EntityView) infoView).getForm().validateRequiredFields();
        // Clearing the marker before the store means that if putEntity throws, refreshViews sees
        // Long.MAX_VALUE rather than a UID from an earlier run, and skips the follow-up
        // operations.
        entityUID = Long.MAX_VALUE;
        Entity entity = ((EntityView) infoView).getEntity();
        // The UID returned by the collection is what refreshViews later uses to reload the stored
        // entity and to seek it in the parent.
        entityUID = entity.getCollection().putEntity(nc, entity, true, spec.getAuditableOperation());
        infoView.setIsModified(false);
        InfoView parentView = infoView.getParentView();
        if (parentView != null) {
            parentView.setIsModified(true);
        }
    }

    /**
     * Reopens the given entity in the parent collection view in the "entityview.EditEntity" mode.
     * The last argument is true only when the collection view sits past container position 0.
     * Nothing happens when the direct parent is not a CollectionView.
     */
    protected void editCurrentEntity(NoahContext nc, InfoView infoView, Entity entity) throws NoahException {
        CollectionView collectionView = getParentCollectionView(infoView);
        if (collectionView != null) {
            collectionView.showEntityView(entity, "entityview.EditEntity", collectionView.getContainerPos() > 0);
            collectionView.setIsModified(true);
        }
    }

    /**
     * Only the direct parent is checked. Null comes back when there is no parent or the parent is
     * some other kind of view, and callers treat null as "nothing to do".
     */
    protected CollectionView getParentCollectionView(InfoView infoView) {
        CollectionView collectionView = null;
        InfoView parentInfoView = infoView.getParentView();
        if (parentInfoView != null) {
            if (parentInfoView instanceof CollectionView)
                collectionView = (CollectionView) parentInfoView;
        }
        return collectionView;
    }


    /**
     * Builds an empty instance of the spec's entity class in the same collection as the current
     * entity. When a master entity exists, it first tries a constructor that also takes the
     * master, so the new record can be tied to it. Any reflective or view failure is passed to
     * nc.handleException instead of being thrown.
     */
    protected void createNewEntity(NoahContext nc, InfoView infoView) throws NoahException {
        CollectionView collectionView = getParentCollectionView(infoView);
        if (collectionView == null)
            return;

        try {
            EntityCollection entityCol = ((EntityView) infoView).getEntity().getCollection();
            Class entityClass = ((EntityViewSpec) infoView.getSpec()).getEntityClass();
            Entity entity = null;

            Entity masterEntity = getMasterEntity(infoView);
            if (masterEntity != null) {
                Constructor constructor = null;
                // A missing three-argument constructor is not an error; the lookup failure is
                // swallowed and the two-argument constructor below is used instead.
                try {
                    constructor = entityClass.getConstructor(new Class[]{NoahContext.class, EntityCollection.class, Entity.class});
                } catch (Exception noConstructorEx) {
                }
                if (constructor != null) {
                    entity = (Entity) constructor.newInstance(new Object[]{nc, entityCol, masterEntity});
                }
            }

            // Still null when there is no master entity or the class lacks the master-taking
            // constructor.
            if (entity == null) {
                entity = (Entity) entityClass
                        .getConstructor(new Class[]{NoahContext.class, EntityCollection.class})
                        .newInstance(new Object[]{nc, entityCol});
            }


            if (collectionView != null) {
                // Show the new entity through the parent collection view when neither view is at the first
                // container position; otherwise rebind this view to the new entity.
                boolean sameView = collectionView.getContainerPos() > 0 && infoView.getContainerPos() != 0;
                // Example: collection view at position 1 and this view at position 2 gives true,
                // so the collection view shows the new entity in "entityview.AddEntity" mode. A
                // collection view at position 0 gives false, so this view is rebound in place.
                if (sameView) {
                    collectionView.showEntityView(entity, "entityview.AddEntity", sameView);
                    collectionView.setIsModified(true);
                } else {
                    ((EntityView) infoView).bindInfoSource(entity);
                }
            }
        } catch (Exception ex) {
            nc.handleException(ex);
        }
    }

    /**
     * Looks two levels up, at the parent of the parent view, and returns its info source only when
     * that source is an Entity. Null when either level is missing or the source is some other
     * InfoSource.
     */
    protected Entity getMasterEntity(InfoView infoView) {
        Entity masterEntity = null;
        InfoSource masterSource = null;

        InfoView parentView = infoView.getParentView();
        if (parentView != null) {
            parentView = parentView.getParentView();
        }
        if (parentView != null) {
            masterSource = parentView.getInfoSource();
        }

        if (masterSource != null) {
            if (masterSource instanceof Entity) {
                masterEntity = (Entity) masterSource;
            }
        }

        return masterEntity;
    }

    /**
     * A dialog closes as a whole only when this view is its first view (position 0). Otherwise a
     * parent CollectionView just hides its entity view. With neither, nothing is closed.
     */
    protected void closeCurrentEntity(InfoView infoView) {
        ClientFrame clientFrame = infoView.getViewContainer().getClientFrame();
        InfoView parentView = infoView.getParentView();
        if (clientFrame instanceof InfoViewDialog && infoView.getContainerPos() == 0) {
            ((InfoViewDialog) clientFrame).closeDialog();
        } else if (parentView != null) {
            if (parentView instanceof CollectionView) {
                ((CollectionView) parentView).hideEntityView();
            }
        }
    }

    /**
     * The insert counts as successful only when the task raised no exception and the view
     * container shows no messages. Both that and a set entityUID are needed before any follow-up
     * operation runs.
     */
    @Override
    public void refreshViews(ClientTaskExecutionContext context) {
        InfoView infoView = context.getViewContext();
        NoahContext nc = context.getNoahContext();
        InfoViewContainer viewContainer = infoView.getViewContainer();
        boolean refreshParent = false;
        InfoView parentView = infoView.getParentView();
        EntityViewSpec spec = (EntityViewSpec) infoView.getSpec();
        Entity entity = ((EntityView) infoView).getEntity();
        try {
            ClientFrame clientFrame = infoView.getViewContainer().getClientFrame();
            boolean insertSuccess = (context.getExecutionException() == null && !infoView.getViewContainer().getMessageView().hasMessages());
            if (entityUID != Long.MAX_VALUE && insertSuccess) {
                int operation = CLOSE_CURRENT;
                // Rules are tried in order and the first match wins. If the parent collection is
                // in "collectionview.Select" mode, the new entity is selected. If the mode has
                // collection details, the view stays open for editing only when it is past
                // position 0 and the spec edits after insert. Otherwise multiple inserts open a
                // blank entity, and if those are not allowed either, editAfterInsert decides.
                // Example: a collection-details view at position 0 with editAfterInsert true still
                // closes.
                if (parentView != null && CollectionView.class.isAssignableFrom(parentView.getClass())
                        && "collectionview.Select".equals(((CollectionView) parentView).getCurrentModeSpec().getModeName())) {
                    operation = SELECT_NEW;
                } else if (((EntityViewModeSpec) infoView.getCurrentModeSpec()).hasCollectionDetails()) {
                    operation = infoView.getContainerPos() > 0 && spec.editAfterInsert() ?
                            EDIT_CURRENT : CLOSE_CURRENT;
                } else if (spec.allowsMultipleInserts()) {
                    operation = CREATE_NEW;
                } else
                    operation = spec.editAfterInsert() ? EDIT_CURRENT : CLOSE_CURRENT;

                EntityCollection entityCol = entity.getCollection();

                switch (operation) {
                    case CLOSE_CURRENT: {
                        closeCurrentEntity(infoView);
                        break;
                    }
                    // Inside a dialog the current view is closed first. The entity is then fetched
                    // again by its new UID and opened for editing in the parent collection view.
                    case EDIT_CURRENT: {
                        if (clientFrame instanceof InfoViewDialog) {
                            closeCurrentEntity(infoView);
                        }
                        Entity updEntity = entityCol.getEntity(nc, entityUID);
                        editCurrentEntity(nc, infoView, updEntity);
                        break;
                    }
                    case CREATE_NEW: {
                        createNewEntity(nc, infoView);
                        break;
                    }
                    case SELECT_NEW: {
                        // Only a selection dialog receives the new entity; for any other frame
                        // this case does nothing.
                        if (EntitySelectionDialog.class.isAssignableFrom(clientFrame.getClass())) {
                            Entity updEntity = entityCol.getEntity(nc, entityUID);
                            EntitySelectionDialog selectionDialog = (EntitySelectionDialog) clientFrame;
                            selectionDialog.setSelectedEntity(updEntity);
                            selectionDialog.closeDialog();
                        }
                    }

                }
                // Set only on the success path, so a failed insert never seeks in the parent.
                refreshParent = (parentView != null && parentView instanceof CollectionView);
            }
        } catch (Exception e) {
            // Errors are logged rather than rethrown, so the refresh, focus and reset below always
            // run.
            nc.logException(e);
        }
        // The spec picks between reloading the entity and only updating the display.
        infoView.refresh(new RefreshEvent(infoView, (spec.reloadEntityOnRefresh() ? RefreshEvent.RELOAD : RefreshEvent.UPDATE)));
        // Positions the parent collection on the newly stored record by its UID.
        if (refreshParent) {
            ((CollectionView) parentView).seek("UID", new Long(entityUID));
        }
        viewContainer.requestViewFocusAt(infoView, 0);
        // Resetting the field means a later refreshViews call without a fresh successful run
        // performs no follow-up.
        entityUID = Long.MAX_VALUE;
    }

    @Override
    public void refreshElementStatus(ActionElement element, InfoView infoView) {
        element.setEnabled(true);
    }
}
