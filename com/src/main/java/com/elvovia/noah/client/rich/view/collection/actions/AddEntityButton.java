/*
 * Creates a new entity in the collection shown by a collection view and opens an entity view on
 * it. run finds the entity class from the view spec and the master entity from the parent view,
 * creates the entity and keeps it in the entity field. refreshViews is expected to follow run: it
 * shows that entity in "entityview.AddEntity" mode and then clears the field. refreshElementStatus
 * disables adding under any view-only ancestor, and in detail collections outside select mode it
 * enables adding only for a persistent master.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionView;

public class AddEntityButton extends CollectionTaskButton {
	private static final long serialVersionUID = -159307555740363397L;

	/**
	 * Carries the created entity from run to refreshViews; null means there is nothing to show.
	 */
	Entity entity;

	public void run(ClientTaskExecutionContext context) throws NoahException {
		NoahContext noahCtx = context.getNoahContext(); 
		InfoView view = context.getViewContext();
		EntityCollection entityCollection = ((CollectionView)view).getEntityCollection();

		try {
			// A null class ends the run without creating anything; determineEntityClass returns
			// null after reporting a spec that has no entity specs.
			Class entityClass = determineEntityClass(noahCtx, view);
			if(entityClass == null)
				return;
				
			// Cleared before creation so that, if createEntity throws, refreshViews finds null and
			// opens no view.
			entity = null;

			// getMasterEntity gives null when there is no parent view or the parent's source is
			// not an Entity, so top-level collections create entities without a master.
			entity = AbstractEntity.createEntity(noahCtx, entityCollection, 
							entityClass, getMasterEntity(noahCtx, view));
		} catch (Exception exception) {
			// Failures go to the context's handler instead of being thrown out of run.
			noahCtx.handleException(exception);
		}
	}

	public void refreshViews(ClientTaskExecutionContext context) {
		InfoView infoView = context.getViewContext();
		NoahContext noahCtx = context.getNoahContext(); 
		
		try {
			if (entity != null) {
				// A container position above 0 marks this view as nested, so the entity view is
				// opened nested too.
				boolean nested = infoView.getContainerPos() > 0;
				((CollectionView)infoView).showEntityView(entity, "entityview.AddEntity", nested);
			}
		} catch (Exception exception) {
			noahCtx.logException(exception);
		}
		
		// Cleared after each use, so a later refresh without a new run shows nothing.
		entity = null;
	}

	public void refreshElementStatus(ActionElement element, InfoView view) {
		if (!viewAllowsEditing(view)) {
			element.setEnabled(false);
			return;
		}

		boolean enabled = true;
		if (view.getCurrentModeSpec().getModeName().equals ("collectionview.Select")) {
			// When selecting detail fields (e.g. enums, collections), allow addition also of new entities
			enabled = true; 
		} else {
			Entity entity = null;
			NoahContext noahContext = view.getViewContainer().getClientFrame().getClientContext();
			try {
				entity = getMasterEntity(noahContext, view);
			} catch (Exception exception) {
				noahContext.logException(exception);
			}
			// Only detail collections with a known master are restricted: an unsaved master, for
			// which isPersistent is false, disables the button; if getMasterEntity failed and was
			// only logged, enabled stays true.
			if (entity != null && view.getInfoSource() instanceof EntityCollectionView) {
				enabled = entity.isPersistent();
			}
		}

		element.setEnabled(enabled);
	}
}
