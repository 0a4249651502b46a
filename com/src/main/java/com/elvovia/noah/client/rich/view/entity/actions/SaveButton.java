/*
 * Saves changes to the entity being edited in an entity view, then either closes or hides that
 * view or rebinds it to a fresh copy. run validates required fields, stores the entity through its
 * collection and keeps the returned UID in entityUID. refreshViews, called afterwards, uses that
 * UID to reload the entity and to seek it in a parent collection, then resets the field to
 * Long.MAX_VALUE.
 */
package com.elvovia.noah.client.rich.view.entity.actions;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

public class SaveButton extends DefaultClientTaskButton {

    private static final long serialVersionUID = -3973939953995499924L;
    // UID of the last stored entity; Long.MAX_VALUE when none
    long entityUID;

    public SaveButton() {
        super();
    }

    @Override
    public void run(ClientTaskExecutionContext context) throws NoahException {
        NoahContext nc = context.getNoahContext();
        InfoView infoView = context.getViewContext();
        EntityViewSpec spec = (EntityViewSpec) infoView.getSpec();

        ((EntityView) infoView).getForm().validateRequiredFields();

        // Clearing the marker before the store keeps a UID from an earlier save from being used if
        // putEntity throws.
        entityUID = Long.MAX_VALUE;

        Entity entity = ((EntityView) infoView).getEntity();
        entityUID = entity.getCollection().putEntity(nc, entity, true, spec.getAuditableOperation());
        infoView.setIsModified(false);
        InfoView parentView = infoView.getParentView();
        if (parentView != null) {
            parentView.setIsModified(true);
        }
    }

    /**
     * Only the direct parent is checked; null when there is none or it is not a CollectionView.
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
     * Unless the spec allows multiple updates, a successful save closes the view. A dialog is
     * closed when the view is at position 0 and no messages are shown; otherwise a parent
     * CollectionView hides its entity view. In either case the view is not rebound. After any
     * outcome, the view is refreshed, the parent collection seeks entityUID and focus is
     * requested.
     */
    @Override
    public void refreshViews(ClientTaskExecutionContext context) {
        InfoView infoView = context.getViewContext();
        NoahContext nc = context.getNoahContext();
        InfoViewContainer viewContainer = infoView.getViewContainer();
        InfoView parentView = infoView.getParentView();
        EntityViewSpec spec = (EntityViewSpec) infoView.getSpec();
        try {
            ClientFrame clientFrame = infoView.getViewContainer().getClientFrame();

            boolean refresh = true;
            // With allowsMultipleUpdates true, the view stays open and goes on to the rebind below
            // for further edits.
            if (context.getExecutionException() == null && !spec.allowsMultipleUpdates()) {
                if (clientFrame instanceof InfoViewDialog) {
                    if (infoView.getContainerPos() == 0 && !viewContainer.getMessageView().hasMessages()) {
                        ((InfoViewDialog) clientFrame).closeDialog();
                        refresh = false;
                    }
                } else if (parentView != null) {
                    if (parentView instanceof CollectionView) {
                        ((CollectionView) parentView).hideEntityView();
                        refresh = false;
                    }
                }
            }
            // After a successful save, a view that stays open is rebound to a copy reloaded by the
            // stored UID, so it shows the stored values.
            if (refresh && context.getExecutionException() == null) {
                Entity entity = ((EntityView) infoView).getEntity();
                Entity updEntity = entity.getCollection().getEntity(nc, entityUID);
                ((EntityView) infoView).bindInfoSource(updEntity);
            }
        } catch (Exception e) {
            // Logged, not rethrown, so the refresh, seek, focus and reset still run.
            nc.logException(e);
        }
        infoView.refresh(new RefreshEvent(infoView, (spec.reloadEntityOnRefresh() ? RefreshEvent.RELOAD : RefreshEvent.UPDATE)));
        if (parentView != null && parentView instanceof CollectionView) {
            ((CollectionView) parentView).seek("UID", new Long(entityUID));
        }
        viewContainer.requestViewFocusAt(infoView, 0);
        entityUID = Long.MAX_VALUE;

    }
}
