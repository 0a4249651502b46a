/*
 * Finalizes the warehouse adjustments selected in a collection view after the user confirms them.
 * `run` shows a confirmation dialog, built on the Swing thread, that lists a copy of the
 * selection. On confirmation it marks each adjustment finalized, stamps it with the current date
 * and saves it through its own collection. The confirmation result is kept in `actionConfirmed` so
 * that `refreshViews`, called separately, refreshes the view only when something changed. The
 * button is enabled only for users holding the "SystemAdministrator" or "Secretary" role.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsWarehouseAdjustment;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.services.security.UserProfile;

import java.util.Date;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FinalizeWarehouseAdjustmentButton
         extends DefaultClientJobButton
{
    private static final long serialVersionUID = -2809047085244771855L;

    /**
     * Written by `run` and read by `refreshViews`, so it carries the last confirmation result
     * between those two calls.
     */
    boolean actionConfirmed;

    public FinalizeWarehouseAdjustmentButton() {
        super();
    }

    public void run(ClientJobExecutionContext execCtx)
            throws NoahException
    {
        NoahContext context=execCtx.getNoahContext();
        InfoView view=execCtx.getViewContext();
        // The job assumes a collection view; any other view type fails this cast.
        final CollectionView collectionView = (CollectionView)(view);
        final EntityCollection collection=collectionView.getEntityCollection();
        Entity []entities=collectionView.getSelectedEntities();
        if(entities==null)
           return;

        StringDictionary dict=StringDictionary.getInstance();
        String title = dict.getString("Dialog.FinalizeWherehouseAdjustments.title");
        final ConfirmActionDialog dialog=view.getViewContainer().getClientFrame().getConfirmActionDialog(title);
        try{
            final Entity []fEntities=entities;

            Runnable runnable=
            new Runnable(){
                public void run(){
                    CollectionViewSpec vSpec=(CollectionViewSpec)collectionView.getSpec();
                    // The view's spec is copied before its dynamic filter is cleared, so the live
                    // view keeps its filter while the dialog lists only the selected entities.
                    vSpec=vSpec.copy(vSpec.getName());
                    vSpec.setFilter((CollectionViewSpec.DynamicFilter)null);
                    InfoViewsContents contents=new InfoViewsContents(vSpec, "collectionview.Confirm");
                    contents.setInfoSource(collection.getEntityClass(), fEntities);
                    dialog.open(collectionView, contents);
                }
            };

            // sync with the shared swing thread
            SwingUtilities.invokeAndWait(runnable);

        }catch(Exception e){
            context.logException(e);
        }

        // Read after `invokeAndWait` returns; if opening the dialog threw, the exception is only
        // logged and whatever the dialog reports decides whether to go on.
        actionConfirmed=dialog.isConfirmed();
        if(actionConfirmed){
            // Set finalized date and mark as finalized, then save each entity
            collectionView.getEntityView();
            int len=entities.length;
            for(int i=0; i<len; i++){
               // Every selected entity must be a `PtsWarehouseAdjustment`, or this cast throws
               // partway through, after earlier adjustments in the array have already been saved.
               PtsWarehouseAdjustment adjustment=(PtsWarehouseAdjustment)entities[i];
               adjustment.setFinalized(true);
               // Each adjustment gets its own `new Date()`, so adjustments saved later in the loop
               // can carry slightly later timestamps.
               adjustment.setFinalizedDate(new Date());

               // Each adjustment is saved through the collection it belongs to, one entity per
               // call.
               adjustment.getCollection().putEntity(context, adjustment);
            }

            view.setIsModified(true);
        }
    }

    public String getName(){
        StringDictionary dict=StringDictionary.getInstance();
        return dict.getString("Label.pts.finalize.WherehouseAdjustments");
    }

    public void refreshViews(ClientJobExecutionContext execCtx){
        InfoView view=execCtx.getViewContext();
        // The update refresh runs only after a confirmed finalization, while focus is requested
        // back to the view panel in every case.
        if(actionConfirmed){
            view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
        }
        ((JPanel) view).requestFocusInWindow();
    }

    public void refreshElementStatus(ActionElement actionElement, InfoView view){
        NoahContext clientContext=view.getViewContainer().getClientFrame().getClientContext();
        try{
            UserProfile user=clientContext.getUser();
            // If the user lookup or a role check throws, the button is disabled and the exception
            // is logged.
            actionElement.setEnabled(user.hasRole(clientContext, "SystemAdministrator") ||  user.hasRole(clientContext, "Secretary"));
        }catch(Exception ex){
            actionElement.setEnabled(false);
            clientContext.logException(ex);
        }
    }

 }
