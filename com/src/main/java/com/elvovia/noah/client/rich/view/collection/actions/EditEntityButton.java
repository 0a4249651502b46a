/*
 * Opens an entity view on the row selected in a collection view. run takes the selected entity,
 * sets its master field when the spec is a detail spec, and records an audit entry when the spec
 * asks for auditable viewing. refreshViews, run after it, shows the entity in
 * "entityview.EditEntity" mode, nested when the view's container position is above 0, and then
 * clears the field.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

public class EditEntityButton extends CollectionTaskButton {
	private static final long serialVersionUID = -5614362930489849401L;
	/**
	 * Carries the selected entity from run to refreshViews.
	 */
	Entity entity;

	@Override
	public void run(ClientTaskExecutionContext context) throws NoahException {
		NoahContext noahContext = context.getNoahContext();
		InfoView view = context.getViewContext();
		entity = ((CollectionView)view).getSelectedEntity();
		setMasterEntity(noahContext, view, entity);

		// The audit record is created server side with the entity and its collection's title.
		if(((CollectionViewSpec)view.getSpec()).hasAuditableView()) {
			PtsAuditRecord.createServerSide(noahContext,
				8,
				null,
				entity,
				entity.getCollection().getTitle());
		}
	}

	@Override
	public void refreshViews(ClientTaskExecutionContext context) {
		InfoView infoView = context.getViewContext();
		NoahContext noahCtx = context.getNoahContext(); 
		
		try {
			if (entity != null) {
				boolean nested = infoView.getContainerPos() > 0;
				((CollectionView)infoView).showEntityView(entity, "entityview.EditEntity", nested);
			}
		} catch (Exception exception) {
			noahCtx.logException(exception);
		}
		
		// Cleared after use, so a later refresh without a new run opens nothing.
		entity = null;
	}

	public void refreshElementStatus (ActionElement element, InfoView view) {
		if (!viewAllowsEditing(view)) {
			element.setEnabled(false);
		} else {
			boolean enabled = ((CollectionView)view).isAnyRowSelected(); 
			element.setEnabled(enabled);
		}
	}
}
