/*
 * Deletes the rows selected in a collection view after the user confirms them in a dialog. run
 * shows the selected entities in "collectionview.Confirm" mode, using an unfiltered copy of the
 * view spec, and waits for the dialog on the event dispatch thread. On confirmation it hides an
 * entity view showing a deleted entity, sets each entity's master field, removes each from the
 * collection and marks the view modified. actionConfirmed carries the outcome to refreshViews,
 * which refreshes the view only when deletion was confirmed and always returns focus to the view.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DeleteEntityButton extends CollectionJobButton {
	private static final long serialVersionUID = -316602871432309736L;
	/**
	 * Outcome of the last confirmation dialog, set in run and read in refreshViews to decide
	 * whether to refresh.
	 */
	boolean actionConfirmed;

	@Override
	public String getName() {
		return "DeleteEntity";
	}

	@Override
	public void run(ClientJobExecutionContext context) throws NoahException {
		NoahContext noahContext = context.getNoahContext();
		InfoView view = context.getViewContext();
		
		final EntityCollection collection = ((CollectionView)view).getEntityCollection();
		final Entity[] entities = ((CollectionView)view).getSelectedEntities();

		// With a null selection no dialog opens, and actionConfirmed keeps the value from the
		// previous run.
		if (entities != null) {
			StringDictionary dict = StringDictionary.getInstance();
			String title =  dict.getString("Dialog.ConfirmDeletion.title");
			final ConfirmActionDialog dialog = view.getViewContainer().
						getClientFrame().getConfirmActionDialog(title);
			try {
				// invokeAndWait builds and opens the dialog on the event dispatch thread and
				// blocks this thread until the runnable returns; any failure is only logged.
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run() {
						CollectionViewSpec dialogSpec = 
							((CollectionViewSpec)view.getSpec()).copy(view.getSpec().getName());
						// Remove the filter, so all and not just the visible/filtered rows are shown
						dialogSpec.setFilter((CollectionViewSpec.DynamicFilter)null);
						InfoViewsContents dataSet = new InfoViewsContents(dialogSpec, "collectionview.Confirm"); 
						dataSet.setInfoSource(collection.getEntityClass(), entities);
						dialog.open(view, dataSet);
					}
				});
			} catch (Exception exception) {
				noahContext.logException(exception);
			}

			// Read after invokeAndWait has returned, so it reflects the dialog's state once the
			// runnable is done.
			actionConfirmed = dialog.isConfirmed();
			if (actionConfirmed) {
				// remove entity detail view, if there still is one displayed
				EntityView entityView = ((CollectionView)view).getEntityView();

				// Each entity is checked against the open entity view by UID, and that view is
				// hidden before its entity is removed.
				for(Entity entity : entities) {
					if(entityView != null && entityView.getEntity().getUID() == entity.getUID()) {
						((CollectionView)view).hideEntityView();
					}
					// setMasterEntity acts only for detail specs with a master field name and a
					// known master; otherwise the entity is left as it is.
					setMasterEntity(noahContext, view, entity);					
					CollectionViewSpec viewSpec = (CollectionViewSpec)view.getSpec();
					// The spec's auditable-delete setting is passed as the last argument of each
					// removal.
					collection.removeEntity(noahContext, entity.getUID(), true, true, viewSpec.hasAuditableDelete());
				}
				// Set once after the loop, so the view is marked modified only when deletion was
				// confirmed.
				view.setIsModified(true);
			}
		}
	}

	@Override
	public boolean isBackgroundJob() {
		return false;
	}

	@Override
	public void refreshViews(ClientJobExecutionContext context) {
		InfoView view = context.getViewContext();
		InfoViewSpec viewSpec = view.getSpec();

		if(actionConfirmed) {
			// Detail collection specs choose RELOAD when reloadEntityOnRefresh is true and UPDATE
			// otherwise; every other spec gets UPDATE.
			if(DetailCollectionViewSpec.class.isAssignableFrom(viewSpec.getClass())) {
				view.refresh(new RefreshEvent(view, ((DetailCollectionViewSpec)viewSpec).reloadEntityOnRefresh() ? 
						RefreshEvent.RELOAD : RefreshEvent.UPDATE));
			} else {
				view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
			}
		}
		
		((JPanel)view).requestFocusInWindow();
	}

	public void refreshElementStatus (ActionElement element, InfoView view) {
		if (!viewAllowsEditing(view)) {
			element.setEnabled(false);
		} else {
			// Enabled only when no ancestor is view-only and at least one row is selected.
			boolean enabled = ((CollectionView)view).isAnyRowSelected(); 
			element.setEnabled(enabled);
		}
	}
}
